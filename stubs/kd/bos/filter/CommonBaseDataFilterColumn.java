// Stand-in for the platform's common filter column of a base-data field.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    private String constantDefaultValue;

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getConstantDefaultValue() {
        return constantDefaultValue;
    }

    public void setConstantDefaultValue(String constantDefaultValue) {
        this.constantDefaultValue = constantDefaultValue;
    }
}

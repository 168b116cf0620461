// Stand-in for the HR rule engine's single condition: parameter (field path), operator and values.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class ConditionInfo {

    private String param;
    private String operator;
    private List<String> value;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }
}

// Stand-in for the platform's tip shown beside a field.
package kd.bos.form;

public class FieldTip {

    private String fieldKey;
    private boolean success;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

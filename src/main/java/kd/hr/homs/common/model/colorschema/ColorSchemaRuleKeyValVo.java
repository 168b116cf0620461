/*
 * Pairs the key of a rule value with its display text in a serializable bean, which serves as one
 * enum option of a dimension.
 */
package kd.hr.homs.common.model.colorschema;

import java.io.Serializable;

/**
 * 规则可选的一个值：值与显示名称。
 */
public class ColorSchemaRuleKeyValVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    /**
     * The no-argument form leaves both fields null, so the object can be created first and then
     * filled through the setters.
     */
    public ColorSchemaRuleKeyValVo() {
    }

    public ColorSchemaRuleKeyValVo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

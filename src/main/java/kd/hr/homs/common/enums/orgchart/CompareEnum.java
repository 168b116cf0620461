/*
 * Comparison operators for color-scheme rules, each with a stored code and a display label.
 */
package kd.hr.homs.common.enums.orgchart;

/**
 * 配色方案规则的比较方式；值存于规则条件（conditions_tag）中。
 */
public enum CompareEnum {

    BETWEEN("between", "介于"),
    EQUALS("eq", "等于"),
    NOT_EQUALS("ne", "不等于"),
    LESS_THAN("lt", "小于"),
    LESS_EQUALS("le", "小于等于"),
    LARGE_THAN("gt", "大于"),
    LARGE_EQUALS("ge", "大于等于"),
    IN("in", "包含于"),
    NOT_IN("notin", "不包含于");

    /**
     * The code stored in the rule conditions, for example "ne" for not equal.
     */
    private final String value;

    /**
     * A Chinese display label shown to users.
     */
    private final String label;

    CompareEnum(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}

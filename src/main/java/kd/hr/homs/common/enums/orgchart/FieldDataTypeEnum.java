/*
 * Maps card-field data types to the string codes stored in fielddatatype, numbered "1" to "5".
 */
package kd.hr.homs.common.enums.orgchart;

/**
 * 卡片字段的数据类型：homs_cardconfig.fielddatatype 的取值。
 */
public enum FieldDataTypeEnum {

    NUMBER("1"),
    DATE("2"),
    DYNAMIC_OBJECT("3"),
    ENUM("4"),
    STRING("5");

    /**
     * The stored code is a string, so comparisons must use string values.
     */
    private final String code;

    FieldDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

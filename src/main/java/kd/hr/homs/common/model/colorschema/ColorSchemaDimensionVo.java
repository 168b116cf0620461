/*
 * Describes one dimension a color schema can choose, as a serializable bean: its id, display name,
 * data type, and for enum-typed dimensions the key/value pairs that can be selected.
 */
package kd.hr.homs.common.model.colorschema;

import java.io.Serializable;
import java.util.List;

/**
 * 配色方案可选的维度：卡片字段与它的数据类型；枚举类型带可选项。
 */
public class ColorSchemaDimensionVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    /**
     * Each entry is a ColorSchemaRuleKeyValVo pair; the setter keeps the list by reference,
     * exactly as it was passed in.
     */
    private List<ColorSchemaRuleKeyValVo> enums;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ColorSchemaRuleKeyValVo> getEnums() {
        return enums;
    }

    public void setEnums(List<ColorSchemaRuleKeyValVo> enums) {
        this.enums = enums;
    }
}

/*
 * Bundles the data a color schema control starts with: an edit flag, the selectable dimensions,
 * the existing rules, the selected dimension id, and two string lookup maps. It is a serializable
 * bean whose setters store every collection by reference, as passed.
 */
package kd.hr.homs.common.model.colorschema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 配色方案控件的初始化数据。
 */
public class ColorSchemaVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so it reads false unless it is set explicitly.
     */
    private boolean edit;
    private List<ColorSchemaDimensionVo> dimensions;
    private List<ColorSchemaRuleVo> rules;
    /**
     * A flat string-to-string map; this bean neither checks nor constrains its keys or values.
     */
    private Map<String, String> keyValMap;
    private String dimensionId;
    /**
     * A two-level map: each outer string key leads to its own key-to-text map. The bean keeps it
     * as given, without validating its contents.
     */
    private Map<String, Map<String, String>> compareMap;

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public List<ColorSchemaDimensionVo> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<ColorSchemaDimensionVo> dimensions) {
        this.dimensions = dimensions;
    }

    public List<ColorSchemaRuleVo> getRules() {
        return rules;
    }

    public void setRules(List<ColorSchemaRuleVo> rules) {
        this.rules = rules;
    }

    public Map<String, String> getKeyValMap() {
        return keyValMap;
    }

    public void setKeyValMap(Map<String, String> keyValMap) {
        this.keyValMap = keyValMap;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Map<String, Map<String, String>> getCompareMap() {
        return compareMap;
    }

    public void setCompareMap(Map<String, Map<String, String>> compareMap) {
        this.compareMap = compareMap;
    }
}

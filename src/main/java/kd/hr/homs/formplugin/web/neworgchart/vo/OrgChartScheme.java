/*
 * Serializable bean carrying a scheme's id, name, default flag, and a map of field display values;
 * each stays null until its setter runs.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * 过滤表单中显示的默认方案：方案与它的条件显示值。
 */
public class OrgChartScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String schemeName;
    /**
     * Boxed Integer, unlike QueryScheme's primitive flag, so an unset value reads as null rather
     * than 0.
     */
    private Integer isDefault;
    /**
     * The map is stored as passed, so later changes by the caller show through this object.
     */
    private Map<String, Object> schemeField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public Integer getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Integer isDefault) {
        this.isDefault = isDefault;
    }

    public Map<String, Object> getSchemeField() {
        return schemeField;
    }

    public void setSchemeField(Map<String, Object> schemeField) {
        this.schemeField = schemeField;
    }
}

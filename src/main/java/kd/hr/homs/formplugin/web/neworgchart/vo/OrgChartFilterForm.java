/*
 * The filter choices for a chart query: the structure type, the scheme, and a map of any further
 * filter fields.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.Map;

public class OrgChartFilterForm implements Serializable {
    private static final long serialVersionUID = -3193224546796634925L;
    private StructProjectType structProjectType;
    private OrgChartScheme scheme;

    /**
     * Keyed by field name, and null until set.
     */
    private Map<String, Object> filterFields;

    public StructProjectType getStructProjectType() {
        return structProjectType;
    }

    public void setStructProjectType(StructProjectType structProjectType) {
        this.structProjectType = structProjectType;
    }

    public OrgChartScheme getScheme() {
        return scheme;
    }

    public void setScheme(OrgChartScheme scheme) {
        this.scheme = scheme;
    }

    public Map<String, Object> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(Map<String, Object> filterFields) {
        this.filterFields = filterFields;
    }
}

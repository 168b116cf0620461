/*
 * Serializable holder for personal chart style settings: ids and a name as strings, a text field,
 * and a nested SearchChartData carrying the query conditions.
 */
package kd.hr.homs.common.model;

import java.io.Serializable;

/**
 * 新版组织结构图的个性化样式：homs_personalstyle.content_tag 保存的就是它的 JSON。
 */
public class NewPersonalStyleData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All ids here are kept as strings, and nothing checks that they hold numbers.
     */
    private String personalStyleId;
    private String personalName;
    private String chartStyleId;
    private String personalStyleText;
    private String structProjectId;
    /**
     * This field starts null, whereas PersonalStyleData starts with an empty SearchChartData.
     * Callers must check it before reading its conditions.
     */
    private SearchChartData searchChartData;

    public String getPersonalStyleId() {
        return personalStyleId;
    }

    public void setPersonalStyleId(String personalStyleId) {
        this.personalStyleId = personalStyleId;
    }

    public String getPersonalName() {
        return personalName;
    }

    public void setPersonalName(String personalName) {
        this.personalName = personalName;
    }

    public String getChartStyleId() {
        return chartStyleId;
    }

    public void setChartStyleId(String chartStyleId) {
        this.chartStyleId = chartStyleId;
    }

    public String getPersonalStyleText() {
        return personalStyleText;
    }

    public void setPersonalStyleText(String personalStyleText) {
        this.personalStyleText = personalStyleText;
    }

    public String getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(String structProjectId) {
        this.structProjectId = structProjectId;
    }

    public SearchChartData getSearchChartData() {
        return searchChartData;
    }

    public void setSearchChartData(SearchChartData searchChartData) {
        this.searchChartData = searchChartData;
    }
}

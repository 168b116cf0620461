/*
 * Pairs a card style id with the organization chart data to render, as a serializable bean whose
 * two fields are set and read back unchanged.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;

public class QueryChartData implements Serializable {

    private static final long serialVersionUID = 8272009072383653513L;
    /**
     * 卡片id
     */
    private String chartstyleId;

    private OrgChartData chartData;

    public String getChartstyleId() {
        return chartstyleId;
    }

    public void setChartstyleId(String chartstyleId) {
        this.chartstyleId = chartstyleId;
    }

    public OrgChartData getChartData() {
        return chartData;
    }

    public void setChartData(OrgChartData chartData) {
        this.chartData = chartData;
    }
}

/*
 * Pairs a chart tree root with a maximum level value.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;

public class OrgChartDataWrap implements Serializable {
   private static final long serialVersionUID = -2175927019268027863L;
   private OrgChartData orgChartData;
   /**
    * An Integer, so it may be null when it has not been set.
    */
   private Integer maxLevel;

    public OrgChartData getOrgChartData() {
        return orgChartData;
    }

    public void setOrgChartData(OrgChartData orgChartData) {
        this.orgChartData = orgChartData;
    }

    public Integer getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(Integer maxLevel) {
        this.maxLevel = maxLevel;
    }
}

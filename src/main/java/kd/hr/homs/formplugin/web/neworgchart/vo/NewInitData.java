/*
 * A serializable bundle of everything a chart page is first set up with: enum lists, filter form,
 * permissions, rules, chart data, error tips, legend and organization colours.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.Map;

public class NewInitData implements Serializable {
   private static final long serialVersionUID = 2262396657010069725L;
   private OrgChartEnumList enumList;
   private OrgChartFilterForm filterForms;
   /**
    * This is the only field created with the object, so it is non-null until a setter replaces it.
    * Its export permission starts at 0.
    */
   private OrgChartAuthentication authentication = new OrgChartAuthentication();
   private OrgChartRules chartRules;
   private OrgChartData chartData;
   private ErrorTips errTips;
   /**
    * The legend is keyed by name here. OrgChartEnumList holds a separate legend as a plain list.
    */
   private Map<String,Object> legendList;
   private Map<String,String> orgColor;

    public Map<String, String> getOrgColor() {
        return orgColor;
    }

    public void setOrgColor(Map<String, String> orgColor) {
        this.orgColor = orgColor;
    }

    public Map<String, Object> getLegendList() {
        return legendList;
    }

    public void setLegendList(Map<String, Object> legendList) {
        this.legendList = legendList;
    }

    public ErrorTips getErrTips() {
        return errTips;
    }

    public void setErrTips(ErrorTips errTips) {
        this.errTips = errTips;
    }

    public OrgChartEnumList getEnumList() {
        return enumList;
    }

    public void setEnumList(OrgChartEnumList enumList) {
        this.enumList = enumList;
    }

    public OrgChartFilterForm getFilterForms() {
        return filterForms;
    }

    public void setFilterForms(OrgChartFilterForm filterForms) {
        this.filterForms = filterForms;
    }

    public OrgChartAuthentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(OrgChartAuthentication authentication) {
        this.authentication = authentication;
    }

    public OrgChartRules getChartRules() {
        return chartRules;
    }

    public void setChartRules(OrgChartRules chartRules) {
        this.chartRules = chartRules;
    }

    public OrgChartData getChartData() {
        return chartData;
    }

    public void setChartData(OrgChartData chartData) {
        this.chartData = chartData;
    }
}

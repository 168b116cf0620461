/*
 * Pairs the list of card styles offered with the style that is currently chosen.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrgChartCardStyleWrap implements Serializable {
   private static final long serialVersionUID = 3097308967526459962L;
   /**
    * Starts as an empty list. Nothing here checks that the selected style appears in this list.
    */
   private List<OrgChartCardStyle> orgChartCardStyles = new ArrayList<>();
   /**
    * Null until a style is set.
    */
   private OrgChartCardStyle selectedOrgChartCardStyle;

    public List<OrgChartCardStyle> getOrgChartCardStyles() {
        return orgChartCardStyles;
    }

    public void setOrgChartCardStyles(List<OrgChartCardStyle> orgChartCardStyles) {
        this.orgChartCardStyles = orgChartCardStyles;
    }

    public OrgChartCardStyle getSelectedOrgChartCardStyle() {
        return selectedOrgChartCardStyle;
    }

    public void setSelectedOrgChartCardStyle(OrgChartCardStyle selectedOrgChartCardStyle) {
        this.selectedOrgChartCardStyle = selectedOrgChartCardStyle;
    }
}

/*
 * The page state of the chart, held as strings: page status, layout, chart style, personal style,
 * expand level, style status and the selected fields. It is built either from fixed defaults or
 * from a stored data object.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgChartPageStatus implements Serializable {
   private static final long serialVersionUID = 414421483876869126L;
   private String pageStatus;
   private String layout;
   private String chartStyle;
   private String personalStyle;
   private String unfoldLevel;
   private String styleStatus;
   private List<String> selectedField;

   /**
    * Both factory methods assign this one list instance, not a copy. A change made through any
    * status's getSelectedField is therefore seen by every status built by them, and by later ones.
    */
   public static List<String> DEFAULT_SELECTED_FIELDS = new ArrayList<>(Arrays.asList("name", "personname", "personavtor", "positionname", "personcount", "positioncount"));
   public static String DEFAULT_STYLE_STATUS = "1";

    /**
     * Builds the defaults: chart style "1011", page status "1", layout "1", expand level "2" and
     * style status "1". The personal style is an empty string, not null.
     */
    public static OrgChartPageStatus getDefaultSelf() {
        OrgChartPageStatus orgChartPageStatus = new OrgChartPageStatus();
        orgChartPageStatus.setChartStyle("1011");
        orgChartPageStatus.setPageStatus("1");
        orgChartPageStatus.setLayout("1");
        orgChartPageStatus.setUnfoldLevel("2");
        orgChartPageStatus.setPersonalStyle("");
        orgChartPageStatus.setStyleStatus("1");
        orgChartPageStatus.setSelectedField(DEFAULT_SELECTED_FIELDS);
        return orgChartPageStatus;
    }

    /**
     * Reads each value as a string. The chart style and the personal style are read as the ids of
     * the referenced records through dotted paths. The selected fields are not read from the
     * object and always take the default list. The style status comes from the property named
     * "stylestaus".
     */
    public static OrgChartPageStatus fromDynamicObject(DynamicObject dynamicObject) {
        OrgChartPageStatus orgChartPageStatus = new OrgChartPageStatus();
        orgChartPageStatus.setChartStyle(dynamicObject.getString("chartstyle.id"));
        orgChartPageStatus.setPageStatus(dynamicObject.getString("pagestatus"));
        orgChartPageStatus.setLayout(dynamicObject.getString("layout"));
        orgChartPageStatus.setUnfoldLevel(dynamicObject.getString("unfoldlevel"));
        orgChartPageStatus.setPersonalStyle(dynamicObject.getString("personalstyle.id"));
        orgChartPageStatus.setStyleStatus(dynamicObject.getString("stylestaus"));
        orgChartPageStatus.setSelectedField(DEFAULT_SELECTED_FIELDS);
        return orgChartPageStatus;
    }

    public String getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(String pageStatus) {
        this.pageStatus = pageStatus;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getChartStyle() {
        return chartStyle;
    }

    public void setChartStyle(String chartStyle) {
        this.chartStyle = chartStyle;
    }

    public String getPersonalStyle() {
        return personalStyle;
    }

    public void setPersonalStyle(String personalStyle) {
        this.personalStyle = personalStyle;
    }

    public String getUnfoldLevel() {
        return unfoldLevel;
    }

    public void setUnfoldLevel(String unfoldLevel) {
        this.unfoldLevel = unfoldLevel;
    }

    public List<String> getSelectedField() {
        return selectedField;
    }

    public void setSelectedField(List<String> selectedField) {
        this.selectedField = selectedField;
    }

    public String getStyleStatus() {
        return styleStatus;
    }

    public void setStyleStatus(String styleStatus) {
        this.styleStatus = styleStatus;
    }
}

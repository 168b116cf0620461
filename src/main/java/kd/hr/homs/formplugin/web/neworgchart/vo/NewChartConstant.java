/*
 * Shared keys and values for the new org chart pages, such as page cache keys, control keys, event
 * names and chart mode codes.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.util.HashMap;
import java.util.Map;

public interface NewChartConstant {
    /**
     * Maps operation keys to the event names sent to the chart control. For example, "export_pdf"
     * maps to "downPDF".
     */
    Map<String, String> OPERATION_TO_EVENT_NAME = new HashMap<String, String>() {
    {
        put("edit_donothing", "edit");
        put("export_png", "downPNG");
        put("export_pdf", "downPDF");
        put("export_ppt", "downPPT");
        put("save_donothing", "save");
        put("saveother_donothing", "saveas");
        put("exit_donothing", "exit");
    }};
    String HOMS_ORG_CHART_NEW = "homs_orgchart_new";
    String HOMS_ADMINORGCHART_NEW = "homs_adminorgchart_new";
    String QUERY_ADMINORG_TYPES = "queryAdminOrgTypes";
    String QUERY_COOPREL_TYPES = "queryCooprelTypes";
    String UPDATE = "update";
    String ORG_LEVEL = "orgLevel";
    String CHAR_DATA = "chartData";
    String SCHEME_FIELD = "schemeField";
    /**
     * The key of the custom control that NewPersonalStylePlugin replies to.
     */
    String CUSTOM_CONTROL_LAP = "customcontrolap";
    String OPEN_F7 = "openF7";
    String HAOS_ODC_CONFIG_PARAM = "haos_odcconfigparam";
    /**
     * The page cache key read when setting toolbar buttons after a save. The value "0" below is
     * the one that selects the personal chart branch there.
     */
    String CHART_MODE = "chart_mode";
    String NORMAL_CHART_MODE = "1";
    String PERSONAL_CHART_MODE = "0";
    String SHOW_LEVEL = "showLevel";
    String DEFAULT_SHOW_LEVEL = "2";
    String CACHE_PERSONAL_ID = "cachPersonalId";
}

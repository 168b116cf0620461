/*
 * Builds the response maps that the organization chart page sends to its front end, and shows or
 * hides the page's loading mask. Every builder fills the same keys (code, success, info, error,
 * timeStamp, data, eventName, eventStatus) in a fresh HashMap. The init and success builders first
 * check the payload, attach a localized NoData tip when its chart data is null, and then add
 * today's date and the user's date format. The error builders report failure in two ways: code 500
 * with null data, or code 200 with a no-data tip inside data.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * @Description：前端结果处理helper类
 */
public class ResultDataHelper {

    /**
     * 初始化
     * @param data
     * @return
     */
    public static Map<String, Object> buildInitSuccessData(Object data) {
        //构建
        wrapInitData(data);
        // wrapInitData has already run, so a NewInitData with no chart data now carries its NoData
        // tip inside the data put below.
        Map<String, Object> resultData = new HashMap<String, Object>();
        resultData.put("code", 200);
        resultData.put("success", true);
        resultData.put("info", "");
        resultData.put("error", "");
        // Epoch milliseconds as a String, taken when this map is built, not when the data was
        // produced.
        resultData.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        resultData.put("data", data);
        resultData.put("eventName", "initOrgChart");
        resultData.put("eventStatus", "init");
        // Init responses carry today and dateFormat; buildCommonSuccessData returns the same
        // envelope without these two keys.
        wrapTodayAndDateFormat(resultData);
        return resultData;
    }

    /**
     * 构建今日日期和日期格式
     * @param resultData
     */
    private static void wrapTodayAndDateFormat(Map<String, Object> resultData) {
        DateFormat dateFormat = KDDateFormatUtils.getUserZoneDateFormat();
        // Formatted in the current user's time zone, so near midnight "today" can differ from the
        // server's local date.
        resultData.put("today", dateFormat.format(new Date()));
        resultData.put("dateFormat", InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
    }

    /**
     * 包装init数据
     * @param data
     */
    private static void wrapInitData(Object data) {
        // Only NewInitData is changed; any other type, null included, passes through untouched,
        // and present chart data leaves the error tips as they were.
        if (data instanceof NewInitData){
            NewInitData initData = (NewInitData) data;
            OrgChartData chartData = initData.getChartData();
            if (chartData == null){
                ErrorTips errorTips = new ErrorTips();
                errorTips.setCode("NoData");
                // Same resource key and text as in wrapDataErrTips, so both paths show one
                // localized message.
                errorTips.setInfo(ResManager.loadKDString("暂无数据，可能原因： ①左树选中的节点为非组织的节点；②您点击的组织不在过滤条件范围内，请在左树点击其他组织切换过滤条件。",
                        "ResultDataHelper_0", "odc-homs-formplugin", new Object[0]));
                initData.setErrTips(errorTips);
            }
        }
    }

    /**
     * 构建自义定的结果数据
     * @return
     */
    public static Map<String, Object> buildCommonSuccessData(Object data, String eventName){
        Map<String, Object> resultData = new HashMap<String, Object>();
        resultData.put("code", 200);
        resultData.put("success", true);
        resultData.put("info", "");
        resultData.put("error", "");
        resultData.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        resultData.put("data", data);
        resultData.put("eventName", eventName);
        // Always "update", even when the caller's eventName is an init event.
        resultData.put("eventStatus", "update");
        return resultData;
    }

    /**
     * 异常数据包装
     * @param errorInfo
     * @param eventName
     * @return
     */
    public static Map<String, Object> buildErrorResultData(String errorInfo, String eventName, String eventStatus) {
        Map<String, Object> resultData = new HashMap<String, Object>();
        // Code 500 with success false marks a failure; data is null here, so the front end has no
        // chart data to read.
        resultData.put("code", 500);
        resultData.put("success", false);
        resultData.put("info", "");
        resultData.put("error", errorInfo);
        resultData.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        resultData.put("data", null);
        resultData.put("eventName", eventName);
        resultData.put("eventStatus", eventStatus);
        return resultData;
    }

    /**
     * 构成一个有实际意义的异常信息
     * @param errorInfo
     * @param eventName
     * @param eventStatus
     * @return
     */
    public static Map<String, Object> buildErrorInfoResultData(String errorInfo, String eventName, String eventStatus){
        Map<String, Object> resultData = new HashMap<String, Object>();
        // Reports success with code 200 while carrying a problem, so the front end shows errorInfo
        // as a NoData tip in data, not as an error. The data shape, chartData null plus errTips,
        // mirrors what wrapDataErrTips puts into a map payload.
        resultData.put("code", 200);
        resultData.put("success", true);
        resultData.put("info", "");
        resultData.put("error", "");
        //包装data
        Map<String, Object> charData = new HashMap<>();
        charData.put("chartData", null);
        Map<String, String> errTips = new HashMap<>();
        errTips.put("code", "NoData");
        errTips.put("info", errorInfo);
        charData.put("errTips", errTips);
        resultData.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        resultData.put("data", charData);
        resultData.put("eventName", eventName);
        resultData.put("eventStatus", eventStatus);
        return resultData;
    }

    /**
     * 构建正确结果数据
     * @param data
     * @param eventName
     * @return
     */
    public static Map<String, Object> buildSuccessResultData(Object data, String eventName){
        //构建
        wrapDataErrTips(data);
        // The tips are written into data first, so the map returned below already contains them.
        return buildSuccessCommonResultData(data, eventName);
    }

    /**
     * 通用成功结果包装
     * @param data
     * @param eventName
     * @return
     */
    public static Map<String, Object> buildSuccessCommonResultData(Object data, String eventName) {
        Map<String, Object> resultData = new HashMap<String, Object>();
        resultData.put("code", 200);
        resultData.put("success", true);
        resultData.put("info", "");
        resultData.put("error", "");
        resultData.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        resultData.put("data", data);
        resultData.put("eventName", eventName);
        resultData.put("eventStatus", "update");
        wrapTodayAndDateFormat(resultData);
        return resultData;
    }

    /**
     * 构建空数据提示
     * @param data
     */
    private static void wrapDataErrTips(Object data) {
        // Only Map payloads are handled; a map with no chartData key counts the same as a null
        // value, and the tip is put into the caller's own map.
        if (data instanceof Map){
            Map map = (Map) data;
            Object chartData = map.get("chartData");
            if (chartData == null){
                ErrorTips errorTips = new ErrorTips();
                errorTips.setCode("NoData");
                errorTips.setInfo(ResManager.loadKDString("暂无数据，可能原因： ①左树选中的节点为非组织的节点；②您点击的组织不在过滤条件范围内，请在左树点击其他组织切换过滤条件。",
                        "ResultDataHelper_0", "odc-homs-formplugin", new Object[0]));
                map.put("errTips", errorTips);
            }
        }
    }


    /**
     * 显示加载效果
     * @param view
     */
    public static void showLoading(IFormView view) {
        // The prompt text is localized through ResManager and wrapped in a LocaleString for the
        // view.
        view.showLoading(new LocaleString(ResManager.loadKDString("正在加载中", "ResultDataHelper_1", "odc-homs-formplugin", new Object[0])));
    }

    /**
     * 隐藏加载效果
     * @param view
     */
    public static void hideLoading(IFormView view) {
        // Counterpart of showLoading; callers pair the two around slow work so the mask does not
        // stay up.
        view.hideLoading();
    }
}

/*
 * Shared services for the organization chart pages. They look up an organization's version valid
 * on a given day, report the license's remaining days, compare a query date with a date, and write
 * export operation logs. They also handle filter schemes: setting the default, deleting, and
 * validating and saving, with each change ending with a refresh of the scheme list. Scheme changes
 * go through OrgChartServiceHelper's filter container, and results are sent to the custom control
 * customcontrolap1. When the page cache holds STRUCT_PROJECT_KEY, new schemes are linked to that
 * structure project, and the list sent back is narrowed to it.
 */
package kd.hr.homs.business.service.orgchart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.list.query.SchemeQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 各组织结构图共用的服务：组织的历史版本、许可剩余期限的提示、方案的保存、默认与删除、导出日志。
 */
public class CommonOrgChartServiceHelper {

    private static final String APP_ID = "homs";

    private CommonOrgChartServiceHelper() {
    }

    /** 行政组织在该日期的版本；不存在时为 null */
    public static DynamicObject getHisOrgTeam(Date date, Long boid) {
        // Combines the filter for versions valid on that date with the organization's boid, so at
        // most the version in effect that day matches.
        QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(date).and(new QFilter("boid", "=", boid));
        return new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalOne("id,boid,name,number", filter.toArray());
    }

    /**
     * 首次打开或刷新（标记为 1）时带上许可的剩余期限：没有有效许可时剩余 0 天
     */
    public static void setTermRemaning(Map<String, Object> params, String flag) {
        // Any flag other than "1" leaves params unchanged.
        if (!"1".equals(flag)) {
            return;
        }
        Map<String, Object> term = new HashMap<>();
        boolean licensed = LicenseServiceHelper.checkLicense(APP_ID);
        // The expiry date is read only when the license check passes.
        Date expireDate = licensed ? LicenseServiceHelper.getLicenseExpireDate(APP_ID) : null;
        long remainDays = expireDate == null ? 0L
                : Math.max(0L, TimeUnit.MILLISECONDS.toDays(expireDate.getTime() - System.currentTimeMillis()));
        // hasLicense is true only when the check passed and an expiry date was found.
        term.put("hasLicense", licensed && expireDate != null);
        term.put("remainDays", remainDays);
        params.put("termRemain", term);
    }

    /**
     * 查询日期（yyyy-MM-dd）是否是该日期的同一天
     */
    public static boolean isSameDay(String queryDate, Date date) {
        if (queryDate == null || date == null) {
            return false;
        }
        // Formats the date with the default time zone; any queryDate that starts with that day
        // matches, so "2020-01-05 12:00" matches a date on 2020-01-05.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
        return queryDate.startsWith(day);
    }

    /**
     * 记录结构图导出的操作日志
     */
    public static void addChartExportOperateLog(String formId, String operateName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_operationlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("formid", formId);
        log.set("opname", operateName);
        // The log row records the current user and the current time.
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        helper.save(new DynamicObject[] {log});
    }

    /**
     * 设为默认方案或取消：{schemeId, isDefault}；不是用户自己的方案时不允许
     */
    public static void setDefaultScheme(String eventArgs, IFormView view, String formId) {
        JSONObject args = JSONObject.parseObject(eventArgs);
        String schemeId = args.getString("schemeId");
        FilterScheme scheme = new SchemeQuery().getScheme(schemeId);
        // A scheme the query does not return is treated as one the user has no right to change,
        // and the method stops before touching the filter container.
        if (scheme == null) {
            view.showErrorNotification(ResManager.loadKDString("无方案权限，不允许操作。", "CommonOrgChartServiceHelper_10",
                    "odc-homs-business"));
            return;
        }
        OrgChartServiceHelper.getFilterContainer(view, formId).setDefaultScheme(schemeId,
                Boolean.TRUE.equals(args.getBoolean("isDefault")));
        Map<String, Object> result = new HashMap<>();
        // The refreshed scheme list and the scheme just changed are sent back to the search
        // control.
        result.put("schemes", getSchemes(view, formId));
        result.put("showScheme", new SchemeQuery().getScheme(schemeId));
        sendToSearchControl(view, "setDefaultScheme", result);
    }

    /**
     * 删除方案：{schemeId}；不是用户自己的方案时不允许
     */
    public static void deleteScheme(String eventArgs, IFormView view, String formId) {
        // The same access check as setDefaultScheme: the scheme must be returned by SchemeQuery.
        String schemeId = JSONObject.parseObject(eventArgs).getString("schemeId");
        if (new SchemeQuery().getScheme(schemeId) == null) {
            view.showErrorNotification(ResManager.loadKDString("无方案权限，不允许操作。", "CommonOrgChartServiceHelper_10",
                    "odc-homs-business"));
            return;
        }
        OrgChartServiceHelper.getFilterContainer(view, formId).deleteScheme(schemeId);
        Map<String, Object> result = new HashMap<>();
        result.put("schemes", getSchemes(view, formId));
        sendToSearchControl(view, "deleteScheme", result);
    }

    /**
     * 保存方案：必填项已检查过（hasError 为真时不再保存）；名称不能为“常用条件过滤”、不超过 100 字、
     * 不与用户的其它方案重名（不分大小写）。新方案记在页面的架构方案下。
     */
    public static void checkSchemeAndSendMessage(JSONObject args, Map<String, Object> schemeMap, boolean hasError,
            IFormView view, String formId) {
        // Errors found earlier already stopped the save, so nothing is shown or saved here.
        if (hasError) {
            return;
        }
        String schemeName = (String) schemeMap.get("schemeName");
        // The messages are appended, so one notification can report the reserved name, the length
        // and a duplicate together.
        StringBuilder error = new StringBuilder();
        if (ResManager.loadKDString("常用条件过滤", "CommonOrgChartServiceHelper_1", "odc-homs-business")
                .equals(schemeName)) {
            error.append(ResManager.loadKDString("方案名称不能为“常用条件过滤”，请修改。", "CommonOrgChartServiceHelper_2",
                    "odc-homs-business"));
        }
        if (schemeName.length() > 100) {
            error.append(ResManager.loadKDString("字段“方案名称”输入长度超出限定范围[0，100]", "CommonOrgChartServiceHelper_3",
                    "odc-homs-business"));
        }
        Object id = schemeMap.get("id");
        // Names are compared ignoring case. When editing a scheme, its own id is skipped so saving
        // it under its old name is not a duplicate; a new scheme (no id) clashes with any scheme
        // of the same name.
        for (FilterScheme scheme : OrgChartServiceHelper.getScheme(formId, RequestContext.get().getUserId(), true)) {
            if (scheme.getSchemeName().equalsIgnoreCase(schemeName) && (id == null || !id.toString().equals(scheme.getId()))) {
                error.append(ResManager.loadKDString("方案名称重复，请检查。", "CommonOrgChartServiceHelper_4",
                        "odc-homs-business"));
                // One duplicate message is enough, so the search stops at the first clash.
                break;
            }
        }
        if (error.length() > 0) {
            view.showErrorNotification(error.toString());
            return;
        }
        OrgChartServiceHelper.getFilterContainer(view, formId).saveScheme(schemeMap);
        // The id is read before saving, so only a scheme that arrived without an id gets a link
        // row, and only when the page has a structure project.
        String structProjectId = view.getPageCache().get("STRUCT_PROJECT_KEY");
        if (id == null && structProjectId != null) {
            HRBaseServiceHelper links = new HRBaseServiceHelper("homs_strprotofilter");
            DynamicObject link = links.generateEmptyDynamicObject();
            link.set("scheme", schemeMap.get("id"));
            // The cached structure project id must be numeric for parseLong.
            link.set("structproject", Long.parseLong(structProjectId));
            link.set("user", RequestContext.get().getCurrUserId());
            links.save(new DynamicObject[] {link});
        }
        Map<String, Object> result = new HashMap<>();
        result.put("schemes", getSchemes(view, formId));
        result.put("showScheme", new SchemeQuery().getScheme((String) schemeMap.get("id")));
        sendToSearchControl(view, "saveOrUpdateScheme", result);
    }

    /** 用户在表单上的方案；页面有架构方案时只取该架构方案的 */
    private static List<FilterScheme> getSchemes(IFormView view, String formId) {
        String structProjectId = view.getPageCache().get("STRUCT_PROJECT_KEY");
        // With a structure project in the page cache, only schemes filtered by that project are
        // returned.
        return structProjectId == null ? OrgChartServiceHelper.getScheme(formId, RequestContext.get().getUserId(), true)
                : OrgChartServiceHelper.getSchemeWithFilter(formId, RequestContext.get().getUserId(), true, structProjectId);
    }

    private static void sendToSearchControl(IFormView view, String dataFlag, Map<String, Object> data) {
        // All scheme results are pushed to the same custom control.
        CustomControl control = view.getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl(dataFlag, data, control);
    }
}

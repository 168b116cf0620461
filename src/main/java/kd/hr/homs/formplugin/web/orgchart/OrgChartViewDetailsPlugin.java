/*
 * Handles front-end events from two custom controls on the org chart page: customcontrolap, which
 * receives chart data such as card edits, and customcontrolap1, which receives search-bar data
 * such as selected orgs, types and styles. customEvent dispatches on the event name, and most
 * branches open an F7 list or a detail or edit form. Many of those forms carry a CloseCallBack
 * whose action id closedCallBack matches; the handler reads the chosen rows, builds id/name/number
 * maps and pushes them back to a control through OrgChartServiceHelper. The page cache carries
 * state between calls: the personal-style panel flag "0", "cardEditType", "newOrgId" and
 * "queryOrgId", and "currentChartStyleId". List filters are narrowed to the user's permitted orgs
 * unless the user holds all-org permission.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.CommonOrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.PersonalStyleData;

/**
 * Relies on inherited helpers (getPermOrgResultWithSub, getPermOrgs, getDate,
 * getDefaultPersonalStyle) for permission and personal-style lookups, since none are declared
 * here.
 */
public class OrgChartViewDetailsPlugin extends OrgChartBase {

    private static final Log LOG = LogFactory.getLog(OrgChartViewDetailsPlugin.class);
    private static final String VIEWDETAILS = "viewdetails";
    /**
     * Chart style id that openOrgChartStyleF7 drops from the style choices the user may pick.
     */
    private static final Long VIRTUAL_ORG_CHART_TYPE_ID = 1004L;

    /**
     * 处理前端自定义控件事件
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        // Parsed once for all events, but only the admin org type and org F7 branches read it; the
        // other handlers re-parse eventArgs themselves.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        // Event names not listed here fall through with no action.
        switch (operateName) {
            case VIEWDETAILS:
                openOrgDetail(eventArgs);
                break;
            case "cardedit":
                openCardEditView(eventArgs);
                break;
            case "openPersonalStyle":
                openPersonalStyle(eventArgs);
                break;
            case "closePersonalStyle":
                // Clearing the flag set by openPersonalStyle makes afterSelectChartStyle report
                // the panel as closed.
                getPageCache().remove("0");
                break;
            case "openPersonalStyleF7":
                openPersonalF7(eventArgs);
                break;
            case "openOrgChartStyleF7":
                openOrgChartStyleF7();
                break;
            case "openAdminOrgTypeF7":
                JSONArray adminorgTypes = jsonObject.getJSONArray("showAdminOrgTypes");
                // 打开行政组织类型F7
                openAdminOrgTypeF7(adminorgTypes);
                break;
            case "openTeamCooprelTypeF7":
                // 打开团队合作关系类型F7
                openTeamCoopRelTypeF7(Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
                break;
            case "openOrgTeamF7":
                openOrgTeamF7();
                break;
            case "dataRouteKey":
                dataRoute(eventArgs);
                break;
            case "orgChartPermQuery":
                permQuery();
                break;
            case "closeOrgChart":
                getView().close();
                break;
            case "openOrgF7":
                JSONArray orgList = jsonObject.getJSONArray("orgs");
                openOrgF7(orgList);
                break;
            case "addChartExportOperateLog":
                // Records an export log entry against homs_orgchart, using the event name as the
                // operation.
                CommonOrgChartServiceHelper.addChartExportOperateLog("homs_orgchart", operateName);
                break;
        }
    }

    /**
     * Offers enabled bos_org rows limited to the default org set, with the orgs the front end
     * already holds pre-ticked; the multi-selection returns through the "openOrgF7" callback to
     * afterOrgF7Select.
     */
    private void openOrgF7(JSONArray orgList) {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter qFilter = new QFilter("id", "in", OrgChartServiceHelper.getDefaultOrg());
        // and() folds the id restriction into enableFilter, so this single filter carries both
        // conditions.
        enableFilter.and(qFilter);
        kd.bos.list.ListShowParameter showParameter = OrgChartServiceHelper.getListShowParameter("bos_org", "bos_listf7", enableFilter, "number asc");
        showParameter.setListSelectedRowCollection(OrgChartServiceHelper.getListSelectedRowCollection(orgList));
        showParameter.setMultiSelect(true);
        // 标题
        showParameter.setCaption(ResManager.loadKDString("组织体系管理组织", "OrgChartPlugin_24", "odc-homs-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "openOrgF7"));
        // 有权限
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    private void permQuery() {
        // The same map goes to both controls under "orgChartPermQuery", so the search bar and the
        // chart receive identical permission data.
        Map<String, Object> result = new HashMap<>(16);
        // 权限
        OrgChartServiceHelper.orgChartPermQuery(result);
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl("orgChartPermQuery", result, (CustomControl) this.getView().getControl("customcontrolap1"));
        OrgChartServiceHelper.setSimpleDataForCustomControl("orgChartPermQuery", result, (CustomControl) this.getView().getControl("customcontrolap"));

    }

    /**
     * Relays a string payload between the controls, always under the key "dataRouteKey" and
     * wrapped as {"data": ...}.
     */
    private void dataRoute(String eventArgs) {
        JSONObject parseObject = JSONObject.parseObject(eventArgs);
        Integer routeTarget = parseObject.getInteger("routeTarget");
        String data = parseObject.getString("data");
        Map<String, Object> dataInfo = new HashMap<>();
        dataInfo.put("data", data);
        // Example: {"routeTarget":2,"data":"x"} sends {"data":"x"} only to customcontrolap1; any
        // value other than 1 or 2, such as 0 or 3, reaches both controls.
        switch (routeTarget) {
            case 1:
                OrgChartServiceHelper.setSimpleDataForCustomControl("dataRouteKey", dataInfo, (CustomControl) this.getView().getControl("customcontrolap"));
                break;
            case 2:
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("dataRouteKey", dataInfo, (CustomControl) this.getView().getControl("customcontrolap1"));
                break;
            default:
                // 两个控件都传值
                OrgChartServiceHelper.setSimpleDataForCustomControl("dataRouteKey", dataInfo, (CustomControl) this.getView().getControl("customcontrolap"));
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("dataRouteKey", dataInfo, (CustomControl) this.getView().getControl("customcontrolap1"));
        }
    }

    private void openOrgTeamF7() {
        QFilter enableFilter = new QFilter("enable", "=", "1"); // 有效的数据
        // Users with all-org permission see every enabled team; everyone else gets an extra id-in
        // filter over their permitted orgs.
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            QFilter permFilter = new QFilter("id", "in", getPermOrgs(this));
            enableFilter.and(permFilter);
        }
        kd.bos.list.ListShowParameter orgteamShowParameter = OrgChartServiceHelper.getListShowParameter("haos_adminorgteam",
                "haos_orgteamf7", enableFilter, "number asc");
        // Passes the chart's query date so the team list matches the date the chart shows.
        orgteamShowParameter.setCustomParam("searchdate", getDate());
        orgteamShowParameter.setCloseCallBack(new CloseCallBack(this, "openOrgTeamF7"));
        // 有权限
        orgteamShowParameter.setHasRight(true);
        getView().showForm(orgteamShowParameter);
    }

    /**
     * Single-select list: multi-select is never switched on here, and afterSelectTeamCoopRelType
     * reads only the first returned row.
     */
    private void openTeamCoopRelTypeF7(Collection<Long> otclassifyIds) {
        QFilter filter = OrgChartServiceHelper.getTeamCoopRelTypeFilters(otclassifyIds);
        kd.bos.list.ListShowParameter teamCoopRelTypeShowParameter = OrgChartServiceHelper.getListShowParameter("haos_teamcoopreltype", "bos_listf7", filter, "number asc");
        // This action id's letter case must match the string tested in closedCallBack exactly, or
        // the selection is never delivered.
        teamCoopRelTypeShowParameter.setCloseCallBack(new CloseCallBack(this, "openTeamCooprelTypeF7"));
        // 有权限
        teamCoopRelTypeShowParameter.setHasRight(true);
        getView().showForm(teamCoopRelTypeShowParameter);
    }

    /**
     * Multi-select list of admin org types; rows the front end already shows are pre-ticked, and
     * the result comes back to afterSelectAdminOrgType.
     */
    private void openAdminOrgTypeF7(JSONArray adminorgTypes) {
        QFilter filter = OrgChartServiceHelper.getAdminOrgTypeFilter();
        kd.bos.list.ListShowParameter adminOrgShowParameter = OrgChartServiceHelper.getListShowParameter("haos_adminorgtype", "bos_listf7", filter, "number asc");
        adminOrgShowParameter.setCloseCallBack(new CloseCallBack(this, "openAdminOrgTypeF7"));
        // 勾选
        adminOrgShowParameter.setListSelectedRowCollection(OrgChartServiceHelper.getListSelectedRowCollection(adminorgTypes));
        adminOrgShowParameter.setMultiSelect(true);
        // 有权限
        adminOrgShowParameter.setHasRight(true);
        getView().showForm(adminOrgShowParameter);
    }

    private void openPersonalStyle(String eventArgs) {
        // 标记个性化样式面板已打开
        getPageCache().put("0", "1");
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String chartStyleId  = jsonObject.getString("chartStyleId");
        // "orgs" holds org ids as strings; together with the chart style id they select the
        // default personal style record.
        List<String> orgIds = jsonObject.getJSONArray("orgs").toJavaList(String.class);
        DynamicObject personalStyle = getDefaultPersonalStyle(chartStyleId, orgIds);
        // 存在就返回前端
        if (personalStyle != null) {
            String content = personalStyle.getString("content_tag");
            // content_tag holds the style as JSON; the record id is stamped onto the parsed object
            // so the front end can refer back to the saved row.
            PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
            personalStyleData.setId(personalStyle.getString("id"));
            Map<String, Object> data = new HashMap<>();
            data.put("data", personalStyleData);
            // 前端接收个性化样式
            OrgChartServiceHelper.setSimpleDataForSearchCustomControl("personalStyleData", data, (CustomControl) this.getView().getControl("customcontrolap1"));
        }
    }

    private void openOrgChartStyleF7() {
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        // Collects the chart style ids the user may use under the card permission item, based on
        // the user's org permission result.
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, OrgChartConstants.ORG_CARDDISSION);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<Long> chartStyleIdList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(chartStyleIds)) {
            // Example: permitted ids {"1001","1004"} become [1001], because 1004 is the constant
            // excluded above. Each id must be numeric, or Long.parseLong throws
            // NumberFormatException.
            chartStyleIdList = chartStyleIds.stream().map(Long::parseLong).filter(id -> !id.equals(VIRTUAL_ORG_CHART_TYPE_ID)).collect(Collectors.toList());
        }
        // When no ids are permitted, the in-filter receives an empty list.
        QFilter idFilter = new QFilter("id", "in", chartStyleIdList);
        enableFilter.and(idFilter);
        kd.bos.list.ListShowParameter chartStyleShowParameter = OrgChartServiceHelper.getListShowParameter("homs_chartstyle", "bos_listf7", enableFilter, "number asc");
        chartStyleShowParameter.setCloseCallBack(new CloseCallBack(this, "openOrgChartStyleF7"));
        // 有权限
        chartStyleShowParameter.setHasRight(true);
        getView().showForm(chartStyleShowParameter);
    }

    private void openPersonalF7(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String chartStyleId  = jsonObject.getString("chartStyleId");
        // 展示个性化数据的F7
        QFilter idFilter = new QFilter("chartstyle", "=", Long.parseLong(chartStyleId));
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        // Without all-org permission, two conditions must both hold: the root org's boid is among
        // the permitted orgs, and the root org's org is among the HR-permitted orgs for
        // homs_orgchart.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            // 没有所有组织的权限
            QFilter rootIdFilter = new QFilter("rootorg.boid", "in", getPermOrgs(this));
            idFilter.and(rootIdFilter);
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg("homs_orgchart");
            QFilter rootOrgOrgFilter = new QFilter("rootorg.org.id", "in", hrPermOrg.getHasPermOrgs());
            idFilter.and(rootOrgOrgFilter);
        }
        // 根组织有效
        QFilter enableFilter = new QFilter("rootorg.enable", "=", '1');
        idFilter.and(enableFilter);
        // Personal styles are listed oldest first by creation time, and the pick returns to
        // afterSelectPersonalStyle.
        kd.bos.list.ListShowParameter personalStyleShowParameter = OrgChartServiceHelper.getListShowParameter("homs_personalstyle", "bos_listf7", idFilter, "createtime asc");
        personalStyleShowParameter.setCloseCallBack(new CloseCallBack(this, "openPersonalStyleF7"));
        getView().showForm(personalStyleShowParameter);
    }

    private void openOrgDetail(String eventArgs) {
        // The app id is resolved from the form number so the permission check runs in the app that
        // owns homs_orgchart.
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_orgchart");
        // 有行政组织详情的查询权限才可以查看详情
        boolean hasAdminOrgDetailsPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
                "11", appId, "homs_orgchart", "2IGF5UN0V4EG");
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        Long nodeId = jsonObject.getLong("boid");
        Date date = jsonObject.getDate("date");
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        // There are three outcomes: without the specific permission an error is shown; with
        // all-org permission or a permitted node the details open; otherwise a tip names the org.
        if (!hasAdminOrgDetailsPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“行政组织详情”的“查询”权限，如有需要，请联系管理员。", "OrgChartViewDetailsPlugin_1", "odc-homs-formplugin", new Object[0]));
        } else if (permOrgResultWithSub.isHasAllOrgPerm() || getPermOrgs(this).contains(nodeId)) {
            openOrgDetailsView(eventArgs);
        } else {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // The date filter fetches the name of the org version that was valid on the clicked
            // date, so the tip shows the name the chart displayed.
            DynamicObject queryResult = serviceHelper.queryOne("name", new QFilter[]{new QFilter("boid", "=", nodeId).and(OrgChartServiceHelper.getBaseCommonFilterWithDate(date))});
            String tipMsg = String.format(Locale.ROOT, ResManager.loadKDString("您没有“%s”的数据权限，暂不支持查看详情，如有需要，请联系管理员。", "OrgChartViewDetailsPlugin_2", "odc-homs-formplugin", new Object[0]), queryResult.getString("name"));
            this.getView().showTipNotification(tipMsg);
        }

    }

    private void openOrgDetailsView(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        Long boid = jsonObject.getLong("boid");
        Date date = jsonObject.getDate("date");
        String isvirtualorg = jsonObject.getString("isvirtualorg");
        // The struct project id is read from the page cache and forwarded to the detail forms of
        // both org kinds.
        String structprojectId = getView().getPageCache().get("STRUCT_PROJECT_KEY");
        LOG.info("OrgChartViewDetailsPlugin boid:{},date:{}", boid, date);
        // Both a non-zero boid and a date are required; otherwise nothing opens.
        if (boid != 0 && !HRObjectUtils.isEmpty(date)) {
            BaseShowParameter showParameter = new BaseShowParameter();
            // 打开模式
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Looks up the admin org version valid on the date; its row id, not the boid, becomes
            // the detail page's primary key.
            DynamicObject info = getAdminOrgInfo(boid, date);
            LOG.info("OrgChartViewDetailsPlugin info:{}", info);
            // Front-end flags: "否" marks a normal admin org, which also needs a matching version,
            // and "是" marks a virtual org.
            if ("否".equals(isvirtualorg) && !HRObjectUtils.isEmpty(info)) {
                showParameter.setFormId("haos_adminorgdetail");
                // 隐藏安全信息
                showParameter.setCustomParam("hideSafeInfo", "1");
                // Both currentObjectPKId and boid carry the business object id as a string, while
                // setPkId below uses the version row id.
                showParameter.setCustomParam("currentObjectPKId", boid.toString());
                showParameter.setCustomParam("boid", boid.toString());
                showParameter.setCustomParam("searchdate", date);
                showParameter.setCustomParam("structProjectId", structprojectId);
                showParameter.setCustomParam("searchdate", date);
                showParameter.setCustomParam("ue_param", "true");
                // 直接查看数据
                showParameter.setPkId(info.getLong("id"));
                // 标题
                String prefix = ResManager.loadKDString("行政组织", "OrgChartViewDetailsPlugin_0", "odc-homs-formplugin", new Object[0]);
                showParameter.setCaption(prefix + "-" + info.getString("name"));
                // 有权限
                showParameter.setHasRight(true);
            } else if ("是".equals(isvirtualorg)) { // 虚拟组织
                showParameter.setFormId("haos_virtualorgdetail");
                if (this.getView().getMainView() != null) {
                    // 虚拟组织有多层父窗口,这里保证每次点击打开的详情时都是不同的窗口
                    showParameter.setPageId(boid.toString() + "_" + this.getView().getMainView().getPageId());
                }
                showParameter.setCustomParam("structproject", structprojectId);
                showParameter.setCustomParam("soucce", "1");
                showParameter.setStatus(OperationStatus.VIEW);
                // For virtual orgs the boid itself is the primary key, opened read-only in view
                // status.
                showParameter.setPkId(boid);
            }
            this.getView().showForm(showParameter);
        }

    }

    // 行政组织
    private DynamicObject getAdminOrgInfo(Long boid, Date date) {
        // Returns at most one haos_adminorgdetail row holding id and name for the boid, whose
        // bsed-to-bsled range contains the date, with both ends inclusive.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter boidFilter = new QFilter("boid", "=", boid);
        // Besides the date range, the row must have iscurrentversion "0", datastatus "1" or "2",
        // and an initstatus that is neither "0" nor "1".
        QFilter isCurrentVersion = new QFilter("iscurrentversion", "=", "0");
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[]{"0", "1"});
        QFilter beginFilter = new QFilter("bsed", "<=", date);
        QFilter endFilter = new QFilter("bsled", ">=", date);
        return helper.queryOne("id,name", new QFilter[]{boidFilter, isCurrentVersion, datastatusFilter, initStatusFilter, beginFilter, endFilter});
    }

    /**
     * 打开卡片编辑
     */
    private void openCardEditView(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        Map<String, Object> showFieldMap = jsonObject.getJSONObject("needShowFields");
        // The edit type is cached because the close callback only gets the form's return data;
        // afterCardEdit reads it back. A missing "cardEditType" makes toString throw
        // NullPointerException.
        getPageCache().put("cardEditType", jsonObject.get("cardEditType").toString());
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("homs_cardedit");
        // 模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "cardedit"));
        // The field map is sent to the modal as a JSON string in a custom parameter.
        showParameter.setCustomParam("needShowFields", JSONObject.toJSONString(showFieldMap));
        // Only type "add" gets the add caption; any other value, or none, gets the edit caption,
        // and both open in edit status.
        if ("add".equals(jsonObject.getString("type"))) {
            showParameter.setCaption(ResManager.loadKDString("卡片新增", "OrgChartPlugin_6", "odc-homs-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("卡片编辑", "OrgChartPlugin_7", "odc-homs-formplugin", new Object[0]));
        }
        showParameter.setStatus(OperationStatus.EDIT);
        getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes by the action id set on each form's CloseCallBack; action ids not listed here are
        // ignored.
        String actionId = closedCallBackEvent.getActionId();
        if ("cardedit".equals(actionId)) {
            afterCardEdit(closedCallBackEvent);
        } else if ("openPersonalStyleF7".equals(actionId)) {
            afterSelectPersonalStyle(closedCallBackEvent);
        } else if ("openOrgChartStyleF7".equals(actionId)) {
            afterSelectChartStyle(closedCallBackEvent);
        } else if ("openAdminOrgTypeF7".equals(actionId)) {
            afterSelectAdminOrgType(closedCallBackEvent);
        } else if ("openTeamCooprelTypeF7".equals(actionId)) {
            afterSelectTeamCoopRelType(closedCallBackEvent);
        } else if ("openOrgF7".equals(actionId)) {
            afterOrgF7Select(closedCallBackEvent);
        }
    }

    /**
     * A cancelled or empty selection sends nothing and leaves the cached org ids unchanged.
     */
    private void afterOrgF7Select(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            List<JSONObject> orgTeamInfos = Lists.newArrayListWithExpectedSize(selectedRows.size());
            List<String> orgIds = Lists.newArrayListWithExpectedSize(selectedRows.size());
            selectedRows.forEach(org -> {
                JSONObject orgTeamInfo = new JSONObject();
                // Ids are sent as strings, so the front end receives the same form it sends in
                // "orgs".
                orgTeamInfo.put("id", String.valueOf(org.getPrimaryKeyValue()));
                orgTeamInfo.put("name", org.getName());
                orgTeamInfo.put("number", org.getNumber());
                orgIds.add(org.getPrimaryKeyValue().toString());
                orgTeamInfos.add(orgTeamInfo);
            });
            Map<String, Object> result = new HashMap<>();
            result.put("orgs", orgTeamInfos);
            // 保留最新的组织ID
            getPageCache().put("newOrgId", JSONObject.toJSONString(orgIds));
            // 设置搜索框里的组织信息
            CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
            OrgChartServiceHelper.setSimpleDataForSearchCustomControl("openOrgF7", result, customcontrol);
        }
    }

    private void afterSelectTeamCoopRelType(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_teamcoopreltype");
            // Only the first selected row is used, and it is re-read from the database to get its
            // id, name and number.
            DynamicObject teamCoopRelTypeObj = serviceHelper.queryOne("id,name,number", selectedRows.get(0).getPrimaryKeyValue());
            if (teamCoopRelTypeObj != null) {
                JSONObject teamCoopRelType = new JSONObject();
                teamCoopRelType.put("id", teamCoopRelTypeObj.getString("id"));
                teamCoopRelType.put("name", teamCoopRelTypeObj.getString("name"));
                teamCoopRelType.put("number", teamCoopRelTypeObj.getString("number"));
                Map<String, Object> data = new HashMap<>();
                data.put("data", teamCoopRelType);
                // 设置搜索框里的团队合作关系类型信息
                CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("openTeamCooprelTypeF7", data, customcontrol);
            }
        }
    }

    private void afterSelectAdminOrgType(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            List<JSONObject> adminOrgTypes = Lists.newArrayListWithExpectedSize(selectedRows.size());
            // Unlike the team cooperation relation type handler, this one takes name and number
            // straight from the selected rows without querying again.
            selectedRows.forEach(dy -> {
                JSONObject adminOrgType = new JSONObject();
                adminOrgType.put("id", dy.getPrimaryKeyValue().toString());
                adminOrgType.put("name", dy.getName());
                adminOrgType.put("number", dy.getNumber());
                adminOrgTypes.add(adminOrgType);
            });
            Map<String, Object> result = new HashMap<>();
            // The key mirrors the "showAdminOrgTypes" array the front end sends when opening this
            // list, so the selection replaces it.
            result.put("showAdminOrgTypes", adminOrgTypes);
            CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
            OrgChartServiceHelper.setSimpleDataForSearchCustomControl("openAdminOrgTypeF7", result, customcontrol);
        }
    }

    private void afterSelectChartStyle(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            Map<String, Object> data = new HashMap<>();
            // Only the first selected style is used; it is cached as the current chart style.
            String chartStyleId = selectedRows.get(0).getPrimaryKeyValue().toString();
            // 选中的文化墙样式
            getPageCache().put("currentChartStyleId", chartStyleId);
            // 如果机构发生了变化, 个性化数据是变化的
            String queryOrgIds = getPageCache().get("newOrgId");
            if (StringUtils.isEmpty(queryOrgIds)) {
                queryOrgIds = getPageCache().get("queryOrgId");
            }
            List<String> orgIds = JSONObject.parseArray(queryOrgIds, String.class);
            // 文化墙个性化微调controlID=customcontrolap1
            DynamicObject personalStyle = getDefaultPersonalStyle(chartStyleId, orgIds);
            if (personalStyle != null) {
                String content = personalStyle.getString("content_tag");
                PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
                personalStyleData.setId(personalStyle.getString("id"));
                data.put("personalStyle", personalStyleData);
                String isOpenPersonalStyle = getPageCache().get("0");
                // The panel is reported open only when a personal style exists and the cache flag
                // equals "1".
                if (HRStringUtils.isNotEmpty(isOpenPersonalStyle) && HRStringUtils.equals("1", isOpenPersonalStyle)) {
                    data.put("isOpenPersonalStyle", true);
                } else {
                    data.put("isOpenPersonalStyle", false);
                }
            } else {
                data.put("personalStyle", null);
                data.put("isOpenPersonalStyle", false);
                // With no personal style the panel flag is cleared, so a later style switch also
                // reports the panel closed.
                getPageCache().remove("0");
            }
            // Example: when no personal style is found, the payload has personalStyle null,
            // isOpenPersonalStyle false and hasPersonalStyle 0.
            data.put("hasPersonalStyle", personalStyle == null ? 0 : 1);
            // 查询出最新的数据
            List<String> chartStyleIds = new ArrayList<>();
            chartStyleIds.add(chartStyleId);
            // Reloads the chosen style by id so the front end gets current data; data holds null
            // if the id is missing from the returned map.
            Map<String, ChartStyle> chartStyles = OrgChartServiceHelper.getChartStyles(chartStyleIds);
            // 重新设置文化墙样式
            data.put("data", chartStyles.get(chartStyleId));
            // 设置搜索框里的个性化信息
            CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
            OrgChartServiceHelper.setSimpleDataForSearchCustomControl("openOrgChartStyleF7", data, customcontrol);
        }

    }

    private void afterSelectPersonalStyle(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_personalstyle");
            // Re-reads the first selected personal style by primary key; a null result sends
            // nothing.
            DynamicObject personalStyle = serviceHelper.queryOne("id,name,content,content_tag", selectedRows.get(0).getPrimaryKeyValue());
            if (personalStyle != null) {
                String content = personalStyle.getString("content_tag");
                PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
                personalStyleData.setId(personalStyle.getString("id"));
                Map<String, Object> data = new HashMap<>();
                data.put("data", personalStyleData);
                // 设置搜索框里的个性化信息
                CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
                // Uses the same key and payload shape as openPersonalStyle, so the front end
                // handles both paths alike.
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("personalStyleData", data, customcontrol);
            }
        }
    }

    private void afterCardEdit(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast to a map unchecked; it is forwarded whole under "data".
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        String cardEditType = getPageCache().get("cardEditType");
        Map<String, Object> data = new HashMap<>();
        data.put("data", returnData);
        // Pairs the result with the edit type cached by openCardEditView, then sends it to the
        // chart control rather than the search bar.
        data.put("cardEditType", cardEditType);
        // 卡片编辑
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl("cardedit", data, customcontrol);
    }

    // 多个组织下只返回一个行政组织的信息
    public static JSONObject getAdminOrgBaseInfo(String currentOrgId, Date queryDate, List<String> orgIds) {
        // Converts each org id string to Long (NumberFormatException on non-numeric ids), then
        // queries one admin org detail row whose boid is currentOrgId, whose org is in the list,
        // and which passes the date filter. Example: currentOrgId "123" with orgIds ["1","2"]
        // matches only a version of org 123 that belongs to org 1 or 2. Returns null when no row
        // matches.
        QFilter baseCommonFilterWithDate = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
        List<Long> orgIdList = Lists.newArrayListWithExpectedSize(orgIds.size());
        orgIds.forEach(orgId -> orgIdList.add(Long.parseLong(orgId)));
        QFilter orgIdFilter = new QFilter("org", "in", orgIdList);
        QFilter boIdFilter = new QFilter("boid", "=", Long.parseLong(currentOrgId));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter[] filters = new QFilter[]{baseCommonFilterWithDate, orgIdFilter, boIdFilter};
        DynamicObject currentOrgTeam = serviceHelper.queryOne("id,name,number,boid", filters);
        if (currentOrgTeam != null) {
            JSONObject currentOrgTeamInfo = new JSONObject();
            // "id" carries the boid, not the version row id, matching the boid the detail handlers
            // use.
            currentOrgTeamInfo.put("id", currentOrgTeam.getString("boid"));
            currentOrgTeamInfo.put("name", currentOrgTeam.getString("name"));
            currentOrgTeamInfo.put("number", currentOrgTeam.getString("number"));
            return currentOrgTeamInfo;
        }
        return null;
    }


}

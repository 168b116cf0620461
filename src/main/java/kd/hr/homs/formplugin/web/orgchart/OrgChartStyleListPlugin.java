/*
 * Customizes a list of chart styles. setFilter adds a permission filter only when the list is
 * shown as the plain bos_list, always excludes one fixed id, and keeps only styles whose
 * card-style entries point at card styles matching the current chart mode. beforeCreateListColumns
 * drops the operation column in new-chart mode. After a successful viewdetails operation, the
 * plugin opens a new-tab list of personal styles for the first selected style, limited to root
 * organizations the user may access. The new-chart mode check is made separately by the filter
 * hook and by the column hook.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.homs.business.service.orgchart.OrgChartNewServiceHelper;

/**
 * hr-homs-formplugin
 * 架构图样式列表
 *
 */
public class OrgChartStyleListPlugin extends HRDataBaseList {

    /**
     * HRMP application and service names passed to HRMServiceHelper when asking for the user's
     * authorized administrative organizations.
     */
    private static final String HRCS = "hrcs";
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";

    /**
     * Bill form that viewDetails lists in the new tab.
     */
    public static final String HOMS_PERSONALSTYLE= "homs_personalstyle";
    /**
     * Style id that setFilter removes from every listing, whatever the chart mode.
     */
    private static final Long VIRTUAL_ORG_CHART_TYPE_ID = 1004L;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> filters = setFilterEvent.getQFilters();
        super.setFilter(setFilterEvent);
        // 添加权限过滤
        if (HRStringUtils.equals("bos_list", this.getView().getFormShowParameter().getFormId())) {
            // Forms shown with any other form id skip this filter. The helper builds it from the
            // show parameter and the carddimensionid and orgteam fields, and an empty result adds
            // nothing.
            QFilter permissionFilter = ChartHelper.buildPermissionFilter(this.getView().getFormShowParameter(),
                    "carddimensionid", "orgteam");
            if (!HRObjectUtils.isEmpty(permissionFilter)) {
                filters.add(permissionFilter);
            }
        }
        // 排除虚拟组织架构
        QFilter vgftypeFilter = new QFilter("id", "!=", VIRTUAL_ORG_CHART_TYPE_ID);
        filters.add(vgftypeFilter);
        // Both branches look up card-style ids and restrict the style's chartstyleentry.cardstyle
        // to them: new mode keeps card styles flagged 1 or 2, old mode keeps every one not flagged
        // 1. If the lookup returns no ids, no card-style filter is added, so the list is not
        // narrowed by card style at all rather than shown empty.
        if (OrgChartNewServiceHelper.isUseNewStructureChart()) {
            //新架构图只要新架构图相关的卡片样式
            QFilter cardIdFilter = new QFilter("cardstyleflag","in", Arrays.asList("1","2"));
            DynamicObject[] query = OrgChartNewServiceHelper.getCardStyleNewHelper().query("id", new QFilter[]{cardIdFilter});
            List<Long> idList = Arrays.stream(query).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            if (!idList.isEmpty()) {
                filters.add(new QFilter("chartstyleentry.cardstyle","in",idList));
            }
        } else {
            //旧架构图只要非新架构图的卡片样式
            QFilter cardIdFilter = new QFilter("cardstyleflag","!=","1");
            DynamicObject[] query = OrgChartNewServiceHelper.getCardStyleNewHelper().query("id", new QFilter[]{cardIdFilter});
            List<Long> idList = Arrays.stream(query).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            if (!idList.isEmpty()) {
                filters.add(new QFilter("chartstyleentry.cardstyle","in",idList));
            }
        }
    }

    /**
     * Asks the hrcs permission service which administrative organizations the current user may see
     * for the given entity and permission item. The entity key and the permission app id are
     * resolved first, the app id from this view's show parameter.
     */
    private AuthorizedOrgResult getAuthorizedOrgResult() {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String permEntityId = "haos_adminorgdetail";
        String permItemId = "47150e89000000ac";
        // The resolved entity number, not the literal key, is what both the app-id lookup and the
        // service call receive.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        // 获取权限应用Id
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityId);
        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
                "getAuthorizedAdminOrgSet",
                new Object[] {userId, appId, permEntityId, permItemId, "boid"});
        return permResult;
    }

    /**
     * Returns the explicitly permitted org ids, or, when the result reports permission on all
     * orgs, the full list from getAllAdminOrgs called with false. viewDetails uses this list for
     * its rootorg filter.
     */
    private List<Long> getPermOrgs() {
        AuthorizedOrgResult orgResult = getAuthorizedOrgResult();
        List<Long> orgIds;
        if (!orgResult.isHasAllOrgPerm()) {
            orgIds = orgResult.getHasPermOrgs();
        } else {
            orgIds = (List)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAllAdminOrgs", new Object[] {Boolean.FALSE});
        }
        return orgIds;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Operations without a result or without successful ids are ignored; only "viewdetails" opens anything.
        if (operationResult != null && operationResult.getSuccessPkIds() != null
                && !operationResult.getSuccessPkIds().isEmpty()) {
            // viewDetails reads only pkIds.get(0), so when several rows succeed only the first
            // one's personal styles are opened.
            List<Object> pkIds = operationResult.getSuccessPkIds();
            if (HRStringUtils.equals("viewdetails",operateKey)) {
                viewDetails(pkIds);
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 使用新架构图时移除操作列
        List<IListColumn> listColumns = args.getListColumns();
        // The mode check runs for each operation column, and only the column keyed
        // listoperationcolumnap is removed; in old-chart mode every column stays.
        listColumns.removeIf(listColumn -> {
            if (listColumn instanceof ListOperationColumn && OrgChartNewServiceHelper.isUseNewStructureChart()
                    && "listoperationcolumnap".equals(((ListOperationColumn) listColumn).getKey())) {
                return true;
            } else {
                return false;
            }
        });
    }
    /**
     * Opens bos_list over personal styles in a new main tab, filtered to records whose chartstyle
     * is the first id and whose rootorg is in the permitted org list. The caption joins the
     * style's name and the localized list title with a dash, e.g. a style named StyleA gives
     * "StyleA-个性化样式列表".
     */
    private void viewDetails(List<Object> pkIds) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(HOMS_PERSONALSTYLE);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("chartstyle","=",pkIds.get(0))
                .and(new QFilter("rootorg", "in", getPermOrgs())));
        lsp.setListFilterParameter(listFilterParameter);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption = ResManager.loadKDString("个性化样式列表", "OrgChartStyleListPlugin_1", "odc-homs-formplugin");
        lsp.setCaption(getChartStyleName(pkIds.get(0)) + "-" + caption);
        this.getView().showForm(lsp);
    }

    /**
     * Loads only the name field of the chart style record with the given primary key.
     */
    private String getChartStyleName(Object pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_chartstyle");
        DynamicObject dy = helper.queryOne("name", pkId);
        return dy.getString("name");
    }
}

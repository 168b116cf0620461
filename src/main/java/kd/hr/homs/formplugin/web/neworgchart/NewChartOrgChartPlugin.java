/*
 * Drives an organisation chart page: a lazily loaded tree of admin org structures on the left and
 * a chart drawn by the custom control "customcontrolap" on the right. Client events reach
 * customEvent and the F7 closed callbacks. Each one rebuilds a SearchChartData from page cache
 * keys: queryOrgId, queryAdminOrgTypes, queryCooprelTypes, datefield, CURRENT_NODE_ID,
 * STRUCT_PROJECT_KEY and one key per extended filter number. queryChart then either redraws only
 * the chart or, when the core conditions changed, rebuilds the whole tree through refreshTreeData.
 * Tree clicks, searches and "up one level" requests go through nodeClick. Permission results from
 * the hrcs service are cached in the page cache and cleared together by removePermPageCache.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.orgchart.OrgChartNewServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.business.service.proxy.ProxyUtils;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.ChartFilterConfig;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.NewPersonalStyleData;
import kd.hr.homs.common.model.OrgChartColorMatchBo;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;
import kd.hr.homs.formplugin.web.newcardstyle.service.ColorSchemaServiceHelper;
import kd.hr.homs.formplugin.web.neworgchart.vo.ErrorTips;
import kd.hr.homs.formplugin.web.neworgchart.vo.NewChartConstant;
import kd.hr.homs.formplugin.web.neworgchart.vo.NewChartHelper;
import kd.hr.homs.formplugin.web.neworgchart.vo.OrgChartData;
import kd.hr.homs.formplugin.web.neworgchart.vo.OrgChartDataWrap;
import kd.hr.homs.formplugin.web.neworgchart.vo.OrgChartDetailData;
import kd.hr.homs.formplugin.web.neworgchart.vo.QueryChartData;
import kd.hr.homs.formplugin.web.neworgchart.vo.ResultDataHelper;
import kd.hr.homs.formplugin.web.neworgchart.DefaultNewChartUpHoleQueryService;
import kd.hr.homs.formplugin.web.neworgchart.INewChartUpHoleQueryService;
import kd.sdk.odc.homs.service.INewOrgChartQueryDetailService;

/**
 * The plugin is both the tree list plugin and the listener for tree node queries and clicks. State
 * that must survive between client events is written to the page cache under string keys rather
 * than kept in fields. The one instance field, permOrg, is only passed on to the scheme check in
 * initDataQuery.
 */
public class NewChartOrgChartPlugin extends AbstractTreeListPlugin implements TreeNodeQueryListener, TreeNodeClickListener {
    private static final Log LOG = LogFactory.getLog(NewChartOrgChartPlugin.class);
    /**
     * Permission result for the form "homs_orgchart_new", computed when the plugin object is
     * created; it is only handed to OrgChartServiceHelper.checkSchemeNew.
     */
    private HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_orgchart_new");

    /**
     * Service name and app passed to HRMServiceHelper.invokeHRMPService for every permission
     * lookup below.
     */
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
    private static final String HRCS = "hrcs";
    /**
     * These four page cache keys hold permission data and are removed together by
     * removePermPageCache, so the next lookup goes back to the service.
     */
    private static final String PERMORGIDS = "permorgids";
    private static final String CACHE_PERM_ORG_RESULT = "perm_org_result";
    private static final String CACHE_PERM_ORG_RESULT_WITHSUB = "perm_org_result_withsub";
    private static final String CACHE_SHOW_COOP_ORG = "show_coop_org";
    /**
     * Holds the query date (yyyy-MM-dd) that belongs with the cached
     * "real_rootorg_structlongnumber"; both must match before getRealRootOrgStructLongNumber
     * reuses the cached value.
     */
    private static final String CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER_DATE = "root_structlongnumber_date";
    private static final String PROP_KEY_BO_ID = "boid";

    @Override
    public void initializeTree(EventObject e) {
        // Sends the client action "u" to the "treeview" control with labelShowType 1, the same
        // value refreshTreeData and setNoDateRootNode set on a root node that carries a date
        // label.
        super.initializeTree(e);
        IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("key", "treeview");
        hashMap.put("labelShowType", 1);
        service.addAction("u", hashMap);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering this plugin as the query listener is what makes expanding a tree node call
        // queryTreeNodeChildren for lazy loading.
        getTreeListView().getTreeView().addTreeNodeQueryListener(this);
    }

    /**
     * On a new page, the save buttons are hidden and normal mode is set first, then the first
     * query runs with the flag "init", which nodeClick checks to pick the permission result it
     * passes on.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        init();
        initDataQuery("init");
    }

    private void init() {
        // chart_mode "1" is normal mode; queryByPersonalStyle switches it to "0", and the
        // personalToNormalQuery event sets it back to "1".
        this.getPageCache().put("chart_mode","1");
        this.getView().setVisible(false, new String[]{"save"});
        this.getView().setVisible(false, new String[]{"saveother"});
        this.getView().setVisible(false, new String[]{"exit"});
    }

    @Override
    public void beforeBindData(EventObject e){
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("行政组织结构图", "NewChartOrgChartPlugin_1", "odc-homs-formplugin", new Object[0])));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The app id is resolved from the form number so PermissionServiceHelper.checkPermission
        // can check the export and edit permissions below for the current user.
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_orgchart_new");
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only operations mapped in OPERATION_TO_EVENT_NAME are handled; others pass through with
        // only the superclass behaviour.
        if (NewChartConstant.OPERATION_TO_EVENT_NAME.containsKey(operateKey)) {
            // All three export operations share one permission check; when it fails, the error is
            // shown and the method returns before the control is told anything.
            if ("export_png".equals(operateKey) || "export_pdf".equals(operateKey) || "export_ppt".equals(operateKey)){
                boolean hasChartExportPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "11", appId, "homs_orgchart_new", "4730fc9f000004ae");
                if (!hasChartExportPerm){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“行政组织结构图查询”的“导出”权限，请联系管理员。", "NewChartOrgChartPlugin_7", "odc-homs-formplugin", new Object[0]));
                    return;
                }
            }
            // Editing needs its own permission; only when it is granted does
            // NewChartHelper.editDoNothing switch the page into edit state.
            if ("edit_donothing".equals(operateKey)){
                boolean hasCardEditPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "11", appId, "homs_orgchart_new", "0AQ3YJ2LET+U");
                if (!hasCardEditPerm){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“行政组织结构图查询”的“编辑”权限，请联系管理员。", "NewChartOrgChartPlugin_6", "odc-homs-formplugin", new Object[0]));
                    return;
                }
                NewChartHelper.editDoNothing(this.getView());
            }
            if ("exit_donothing".equals(operateKey) || "saveother_donothing".equals(operateKey)){
                // "Save as" also leaves the flag "saveother_donothing" in the page cache before
                // leaving edit state the same way a plain exit does.
                if ("saveother_donothing".equals(operateKey)){
                    this.getPageCache().put("saveother_donothing","1");
                }
                NewChartHelper.exitDoNothing(this.getView());
            }
            // Every handled operation that got this far ends by sending the mapped client event
            // name to the chart control with the tag "communication".
            CustomControl customcontrolap = (CustomControl)this.getView().getControl("customcontrolap");
            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(NewChartConstant.OPERATION_TO_EVENT_NAME.get(operateKey), "communication"));
        }
    }


    @Override
    public void customEvent(CustomEventArgs args) {
        // Event args are raw strings: a node id, a form number or a date for some events, and JSON
        // for the rest. Event names without a case are ignored.
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        switch (operateName) {
            case "openF7":
                openF7(eventArgs);
                break;
            case "changeStructProject":
                changeStructProject(operateName,eventArgs);
                break;
            case "changeQueryDate":
                changeQueryDate(eventArgs);
                break;
            case "changeSchemeQuery":
                changeSchemeQuery(eventArgs);
                break;
            case "nodeUpholeQuery":
                upholeQuery(operateName,eventArgs);
                break;
            case "changeTopNodeQuery":
                changeTopNodeQuery(operateName,eventArgs);
                break;
            case "queryByPersonalStyle":
                queryByPersonalStyle(operateName,eventArgs);
                break;
            case "saveShowLevel":
                saveShowLevel(operateName,eventArgs);
                break;
            case "personalToNormalQuery":{
                // Returning from a personal style: the mode goes back to "1", the page status to
                // "1", and the stored layout picks the export button. Layout "1" shows "export";
                // any other layout shows "exportnoppt".
                ResultDataHelper.showLoading(this.getView());
                this.getPageCache().put("chart_mode","1");
                NewChartHelper.changePageStatus("1");
                DynamicObject chartPageStatus = NewChartHelper.getChartPageStatus();
                String layout = chartPageStatus.getString("layout");
                if ("1".equals(layout)){
                    this.getView().setVisible(true, new String[]{"export"});
                    this.getView().setVisible(false, new String[]{"exportnoppt"});
                }else {
                    this.getView().setVisible(false, new String[]{"export"});
                    this.getView().setVisible(true, new String[]{"exportnoppt"});
                }
                // The whole initial query runs again, as on page creation, and the left tree panel
                // hidden by queryByPersonalStyle is shown again.
                initDataQuery("personalToNormalQuery");
                SplitContainer splitContainer = (SplitContainer)this.getView().getControl("splitcontainerap");
                splitContainer.hidePanel(SplitDirection.left, false);
                ResultDataHelper.hideLoading(this.getView());
                break;
            }
            case "queryOrgDetailData":
                queryOrgDetailData(eventArgs, operateName);
                break;
            case "changeChartStyle":
                ResultDataHelper.showLoading(this.getView());
                changeChartStyle(eventArgs, operateName);
                ResultDataHelper.hideLoading(this.getView());
                break;
        }
    }

    /**
     * Stores the chosen chart style, then sends the control a colour map for the orgs in the
     * current chart data (keyed by the card style linked to that chart style) and the legend list
     * for the style.
     */
    private void changeChartStyle(String eventArgs, String operateName) {
        QueryChartData queryChartData = JSONObject.parseObject(eventArgs, QueryChartData.class);
        Map<String,Object> result = new HashMap<>();
        NewChartHelper.changeChartStyle(queryChartData.getChartstyleId());
        OrgChartColorMatchBo orgChartColorMatchBo = new OrgChartColorMatchBo();
        orgChartColorMatchBo.setAdminOrgIdList(NewChartHelper.getOrgIdsFromOrgChartData(queryChartData.getChartData()));
        orgChartColorMatchBo.setCardStyleId(NewChartHelper.getCardIdByChartId(queryChartData.getChartstyleId()));
        result.put("orgColor", ColorSchemaServiceHelper.getOrgChartColorMap(queryChartData.getChartData(), orgChartColorMatchBo.getCardStyleId()));
        result.put("legendList", NewChartHelper.queryLegendByChartId(queryChartData.getChartstyleId()));
        CustomControl customcontrolap = (CustomControl) this.getView().getControl("customcontrolap");
        customcontrolap.setData(ResultDataHelper.buildCommonSuccessData(result, operateName));
    }

    /**
     * Builds the detail panel of one org. The payload is the chart node JSON; its id must parse as
     * a long, and its showFields supply the name, number and company name.
     */
    private void queryOrgDetailData(String eventArgs, String operateName) {
        OrgChartData orgChartData = JSONObject.parseObject(eventArgs,OrgChartData.class);
        String orgChartDataId = orgChartData.getId();
        Map<String, Object> showFields = orgChartData.getShowFields();
        List<Long> permOrgs = getPermOrgs(this);
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        // Without permission on all orgs, the clicked org id must be in the cached permission
        // list; otherwise a tip naming the org is shown and nothing is sent to the control.
        if (!permOrgResultWithSub.isHasAllOrgPerm() && !permOrgs.contains(Long.parseLong(orgChartDataId))) {
            Object orgName = showFields != null ? showFields.get("name") : null;
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有“%s”的数据权限，请点击其他组织。", "OrgChartPlugin_8", "odc-homs-formplugin", new Object[0]), orgName != null ? orgName : ""));
            return;
        }
        OrgChartDetailData orgChartDetailData = new OrgChartDetailData();
        orgChartDetailData.setTitle((String) showFields.get("name"));
        orgChartDetailData.setSubTitle((String) showFields.get("number"));

        // One IdCreator hands out the ids of every icon, number and list entry in this panel, so
        // they are distinct within one response.
        IdCreator idCreator = new IdCreator();
        orgChartDetailData.getIconInfos().add(new OrgChartDetailData.IconInfo(String.valueOf(idCreator.getId()),
                "kdfont-zuzhi12", (String) showFields.get("belongcompany.name"), ResManager.loadKDString("所属公司", "NewChartOrgChartPlugin_5", "odc-homs-formplugin", new Object[0])));

        // Counts of subordinate companies and departments are read from the returned map under
        // "companyCount" and "departmentCount", using the current struct project, the cached query
        // date and the permission list.
        Map<String, Integer> downCompany = NewChartHelper.getDownCompany(getStructProjectId(), orgChartDataId, getDate(), permOrgs);
        orgChartDetailData.getNumInfos().add(new OrgChartDetailData.NumInfo(String.valueOf(idCreator.getId()), downCompany.get("companyCount"),
                ResManager.loadKDString("下属公司", "NewChartOrgChartPlugin_2", "odc-homs-formplugin", new Object[0])));
        orgChartDetailData.getNumInfos().add(new OrgChartDetailData.NumInfo(String.valueOf(idCreator.getId()), downCompany.get("departmentCount"),
                ResManager.loadKDString("下属部门", "NewChartOrgChartPlugin_3", "odc-homs-formplugin", new Object[0])));

        OrgChartDetailData.ListInfo listInfo = new OrgChartDetailData.ListInfo();
        listInfo.setId(String.valueOf(idCreator.getId()));
        // Direct employees of this single org at the query date; their count goes into the list
        // title, so three employees give a title ending in "（3）".
        List<OrgChartDetailData.InfoList> personalData = NewChartHelper.getPersonalData(Collections.singletonList(Long.parseLong(orgChartDataId)), idCreator,getDate());
        listInfo.setName(String.format(ResManager.loadKDString("直属员工 （%s）", "NewChartOrgChartPlugin_4", "odc-homs-formplugin", new Object[0]),personalData.size()));
        listInfo.getList().addAll(personalData);
        orgChartDetailData.getListInfos().add(listInfo);
        Map<String,Object> result = new HashMap<>();
        // showType "1" together with detailData is the payload the control receives under this
        // event name.
        result.put("showType", "1");
        result.put("detailData",orgChartDetailData);
        // Extensions registered for INewOrgChartQueryDetailService may edit the result map in
        // place; callReplace runs only when at least one plugin is registered, and the proxy has
        // no default implementation.
        PluginProxy<INewOrgChartQueryDetailService> pluginProxy = PluginProxy.create(null, INewOrgChartQueryDetailService.class,
                INewOrgChartQueryDetailService.class.getName());
        List<INewOrgChartQueryDetailService> plugins = pluginProxy.getPlugins();
        if (!CollectionUtils.isEmpty(plugins)) {
            pluginProxy.callReplace(plugin -> {
                plugin.afterQueryDetailForExtend(result);
                return null;
            });
        }
        CustomControl customcontrolap = (CustomControl)this.getView().getControl("customcontrolap");
        customcontrolap.setData(ResultDataHelper.buildCommonSuccessData(result, operateName));
    }

    private void saveShowLevel(String operateName, String eventArgs) {
        // The level string is only stored and echoed back; initDataQuery resets it to "2".
        this.getPageCache().put("showLevel", eventArgs);
        CustomControl customcontrolap = (CustomControl)this.getView().getControl("customcontrolap");
        customcontrolap.setData(ResultDataHelper.buildSuccessResultData(eventArgs, operateName));
    }

    /**
     * Shows a saved personal style: the mode becomes "0", export buttons are switched and the left
     * tree is hidden. The saved JSON in content_tag provides the search data, struct project and
     * chart style. The optional "queryDate" in the event overrides the saved date.
     */
    private void queryByPersonalStyle(String operateName,String eventArgs) {
        ResultDataHelper.showLoading(this.getView());
        NewChartHelper.showOrHideExport(this.getView(),true);
        this.getPageCache().put("chart_mode","0");
        SplitContainer splitContainer = (SplitContainer)this.getView().getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.left, true);
        OrgChartTreeNode currentNode = null;
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        DynamicObject personalStyle = NewChartHelper.getPersonalStyleById(jsonObject.getString("personalStyleId"));
        // The personal style id is kept under "cachPersonalId" and also saved as the page's
        // personal style near the end.
        this.getPageCache().put("cachPersonalId",jsonObject.getString("personalStyleId"));
        String content = personalStyle.getString("content_tag");
        NewPersonalStyleData personalStyleData = JSONObject.parseObject(content, NewPersonalStyleData.class);
        // The page's own struct project is captured before the saved one replaces it in
        // STRUCT_PROJECT_KEY, so it can be restored once the chart is built.
        String structProjectId = getStructProjectId();
        if (personalStyleData.getStructProjectId() != null){
            this.getView().getPageCache().put("STRUCT_PROJECT_KEY",personalStyleData.getStructProjectId());
        }
        SearchChartData searchChartData = personalStyleData.getSearchChartData();
        // A date that fails to parse is swallowed, so the saved search data gets a null date
        // instead of its stored one.
        if (jsonObject.getString("queryDate") != null && !"".equals(jsonObject.getString("queryDate"))){
            Date queryDate = null;
            try {
                queryDate = HRDateTimeUtils.parseDate(jsonObject.getString("queryDate"));
            } catch (ParseException ignored) {
            }
            searchChartData.setDateField(queryDate);
        }
        // The chart is built from the saved root node id: first the root subtree, then the node
        // for the current root id inside it with uphole flags set.
        TreeNode rootOrgChartData = queryRootOrgChartData(searchChartData);
        currentNode = queryCurrentOrgChartData(rootOrgChartData, searchChartData);
        Map<String,Object> result = new HashMap<>();
        OrgChartData orgChartData = NewChartHelper.buildChartDataFromNode(currentNode);
        result.put("chartData", orgChartData);
        DynamicObject chartPageStatus = NewChartHelper.getChartPageStatus();
        result.put("level", chartPageStatus.getString("unfoldlevel"));
        result.put("personalStyleText",content);
        result.put("chartStyleId",personalStyleData.getChartStyleId());
        String chartStyleId = personalStyleData.getChartStyleId();
        // The chart style id from the saved style must parse as a long; only the card style of the
        // first chart style entry is read, and its cardstyle_tag text is sent as "cardStyleText".
        DynamicObject[] chartstyleentries = NewChartHelper.getHomsChratStyle().query("chartstyleentry,chartstyleentry.cardstyle", new QFilter[]{new QFilter("id", "=", Long.parseLong(chartStyleId))});
        if (chartstyleentries != null && chartstyleentries.length > 0){
            DynamicObjectCollection chartstyleentry = chartstyleentries[0].getDynamicObjectCollection("chartstyleentry");
            if (!chartstyleentry.isEmpty()){
                long cardStyleId = chartstyleentry.get(0).getLong("cardstyle.id");
                DynamicObject dynamicObject = NewChartHelper.getHomsCardStyleNew().queryOne("cardstyle_tag", cardStyleId);
                result.put("cardStyleText", dynamicObject.getString("cardstyle_tag"));
            }
        }
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        // Without permission on all orgs, a saved root org that is not in the permission list
        // blanks "chartData", so the front end receives no chart.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            List<Long> permOrgIds = getPermOrgs(this);
            String currentOrgChartRootNodeId = searchChartData.getCurrentOrgChartRootNodeId();
            if (currentOrgChartRootNodeId != null && !permOrgIds.contains(Long.parseLong(currentOrgChartRootNodeId))) {
                result.put("chartData", null);
            }
        }
        Map<String, Object> map = ResultDataHelper.buildSuccessResultData(result, operateName);
        // When the chart was blanked but the built chart had a name, an ErrorTips with code
        // "NoData" and the permission message is placed in the "data" map of the response.
        if (result.get("chartData") == null && orgChartData != null && orgChartData.getShowFields() != null) {
            Map<String, Object> showFields = orgChartData.getShowFields();
            Object name = showFields.get("name");
            if (name != null) {
                ErrorTips errorTips = new ErrorTips();
                errorTips.setCode("NoData");
                errorTips.setInfo(String.format(ResManager.loadKDString("您没有“%s”的数据权限，请点击其他组织。", "OrgChartPlugin_8", "odc-homs-formplugin", new Object[0]), name));
                ((Map)map.get("data")).put("errTips", errorTips);
            }
        }
        // Page status "2" and the chosen personal style are saved through NewChartHelper before
        // the data is sent.
        NewChartHelper.changePageStatus("2");
        NewChartHelper.changePersonalStyle(jsonObject.getString("personalStyleId"));
        CustomControl customcontrolap = (CustomControl)this.getView().getControl("customcontrolap");
        customcontrolap.setData(map);
        // Restores the struct project captured at the start, so later events query the page's own
        // project and not the one from the personal style.
        this.getView().getPageCache().put("STRUCT_PROJECT_KEY",structProjectId);
        ResultDataHelper.hideLoading(this.getView());
    }

    /**
     * Makes the given node the top of the chart. The event args are the node id. checkNodePerm
     * shows its own tip and returns false when the user lacks permission; an empty id also ends
     * the call. Only a node already loaded in the left tree is handled.
     */
    public void changeTopNodeQuery(String operateName,String eventArgs) {
        ResultDataHelper.showLoading(this.getView());
       String currentNodeId = eventArgs;
        boolean hasOrgPerm = checkNodePerm(currentNodeId);
        if (StringUtils.isEmpty(currentNodeId) || !hasOrgPerm) {
            ResultDataHelper.hideLoading(this.getView());
            return;
        }
        SearchChartData searchChartData = getSearchChartData(getStructProjectId());
        TreeNode treeNode = getTreeListView().getTreeModel().getRoot().getTreeNode(currentNodeId);
        if (treeNode != null) {
            // When the coop rel types do not include "1010", only the chart is redrawn through
            // queryChart and the tree node is focused. Otherwise nodeClick also reloads the node's
            // branch in the tree.
            if (!searchChartData.getCoopRelTypes().contains("1010")) {
                searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
                queryChart(searchChartData,operateName);
                focusNode(getTreeListView().getTreeView(), treeListView.getTreeModel().getRoot(), treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId));
            } else {
                searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
                nodeClick(currentNodeId, getTreeListView().getTreeView(), searchChartData, operateName, null);
            }
        }
        ResultDataHelper.hideLoading(this.getView());
    }

    /**
     * Moves the chart up one level. The JSON carries parentNodeId and currentNodeId; the latter is
     * kept as preCurrentNode so the upHoleQuery extension in queryChart knows where the user came
     * from.
     */
    private void upholeQuery(String operateName,String eventArgs) {
        ResultDataHelper.showLoading(this.getView());
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String parentNodeId = jsonObject.getString("parentNodeId");
        String preCurrentNodeId = jsonObject.getString("currentNodeId");
        SearchChartData searchChartData = getSearchChartData(getStructProjectId());
        searchChartData.setPreCurrentNode(preCurrentNodeId);
        // When the coop rel types do not include "1010", the parent comes from the cooperation
        // relation (OrgChartServiceHelper.getOrgTeamCoopOregTeamId) rather than from the event. A
        // null result leaves the chart as it is. This is the only path that reaches queryChart
        // with "nodeUpholeQuery".
        if (!searchChartData.getCoopRelTypes().contains("1010")) {
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
            Long orgTeamCoopOregTeamId = OrgChartServiceHelper.getOrgTeamCoopOregTeamId(Long.parseLong(searchChartData.getCurrentOrgChartRootNodeId()), permOrgResultWithSub,
                    permOrgResultWithSub.isHasAllOrgPerm() ? new ArrayList<>() : getPermOrgs(this), searchChartData);
            if (orgTeamCoopOregTeamId != null) {
                searchChartData.setCurrentOrgChartRootNodeId(String.valueOf(orgTeamCoopOregTeamId));
                queryChart(searchChartData,operateName);
                buildTreeAndFocusNode(searchChartData, String.valueOf(orgTeamCoopOregTeamId));
            }
        } else {
            // Otherwise the parent from the event is checked for permission, must exist in the
            // left tree, and is opened through nodeClick.
            boolean hasOrgPerm = checkNodePerm(parentNodeId);
            if (StringUtils.isEmpty(parentNodeId) || !hasOrgPerm) {
                ResultDataHelper.hideLoading(this.getView());
                return;
            }
            TreeNode treeNode = getTreeListView().getTreeModel().getRoot().getTreeNode(parentNodeId);
            if (treeNode != null) {
                searchChartData.setCurrentOrgChartRootNodeId(parentNodeId);
                nodeClick(parentNodeId, getTreeListView().getTreeView(), searchChartData, operateName, null);
            }
        }
        ResultDataHelper.hideLoading(this.getView());
    }

    /**
     * Returns true for an empty id, for a user with permission on all orgs, or for an id in the
     * permission list. In any other case the org's name is looked up at the cached date and org
     * filter for the tip, and the result is false. A non-empty id must parse as a long.
     */
    private boolean checkNodePerm(String nodeId) {
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        if (!StringUtils.isEmpty(nodeId) && !permOrgResultWithSub.isHasAllOrgPerm()) {
            List<Long> permOrgIds = getPermOrgs(this);
            if (!permOrgIds.contains(Long.parseLong(nodeId))) {
                SearchChartData searchChartData = getSearchChartData(getStructProjectId());
                QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
                defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
                DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(nodeId));
                String showErrorInfo=  String.format(ResManager.loadKDString("您无“%s”的权限，不可设置为图形顶点。", "OrgChartPlugin_27", "odc-homs-formplugin", new Object[0]),rootDyn.getString("name"));
                this.getView().showTipNotification(showErrorInfo);
                return false;
            }
        }
        return true;
    }

    public void buildTreeAndFocusNode(SearchChartData searchChartData, String currentNodeId) {
        // Field list shared with searchBuildTree, which reads structlongnumber, level,
        // parentorgteam and orgteam.boid from these rows.
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper structureServiceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        if (rootDyn != null) {
            // load the branch down to the node into the left tree before focusing it
            searchBuildTree(selectFields, structureServiceHelper, rootDyn, searchChartData.getOrgs(), searchChartData.getDateField());
            focusNode(getTreeListView().getTreeView(), getTreeModel().getRoot(), getTreeModel().getRoot().getTreeNode(currentNodeId));
        }
    }

    private void changeSchemeQuery(String eventArgs) {
        // The event args are the scheme id; when no scheme is found, a tip is shown before any
        // loading indicator appears.
        FilterScheme scheme = new SchemeQuery().getScheme(eventArgs);
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("方案不存在，请切换其它方案进行查询。", "OrgChartPlugin_28", "odc-homs-formplugin", new Object[0]));
            return;
        }
        ResultDataHelper.showLoading(this.getView());
        OrgChartQueryParam schemeOrgChartQueryParam = OrgChartServiceHelper.analyzeScheme(scheme);
        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam);
        // The scheme's admin org types, coop rel types and orgs replace the cached ones before the
        // query, so later events start from the scheme.
        this.getPageCache().put("queryAdminOrgTypes", JSONObject.toJSONString(schemeSearchChartData.getAdminOrgTypes()));
        this.getPageCache().put("queryCooprelTypes", JSONObject.toJSONString(schemeSearchChartData.getCoopRelTypes()));
        this.getPageCache().put("queryOrgId", JSONObject.toJSONString(schemeSearchChartData.getOrgs()));
        // The date is taken from the page's current query date, not from the scheme.
        schemeSearchChartData.setDateField(getDate());
        List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
        schemeSearchChartData.setChartFilterConfigs(chartFilterConfigList);
        schemeOrgChartQueryParam.setChartFilterConfigs(chartFilterConfigList);
        schemeSearchChartData.setDateField(getDate());
        queryOrgChartByScheme(schemeOrgChartQueryParam, schemeSearchChartData, scheme, "changeSchemeQuery");
        ResultDataHelper.hideLoading(this.getView());
    }

    /**
     * A date that fails to parse is logged and leaves the date null. Every other condition comes
     * from the page cache, and queryChart compares the new date with the cached one to decide
     * whether the tree must be rebuilt.
     */
    private void changeQueryDate(String eventArgs) {
        ResultDataHelper.showLoading(this.getView());
        Date date = null;
        try {
            date = HRDateTimeUtils.parseDate(eventArgs);
        } catch (ParseException ex) {
            LOG.error("changeQueryDate parse date error");
        }
        SearchChartData searchChartData = new SearchChartData();
        searchChartData.setDateField(date);
        searchChartData.setAdminOrgTypes(JSONObject.parseArray(this.getPageCache().get("queryAdminOrgTypes"), String.class));
        searchChartData.setOrgs(JSONObject.parseArray(this.getPageCache().get("queryOrgId"), String.class));
        searchChartData.setCurrentOrgChartRootNodeId(this.getPageCache().get("CURRENT_NODE_ID"));
        searchChartData.setCoopRelTypes(JSONObject.parseArray(this.getPageCache().get("queryCooprelTypes"), String.class));

        List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
        searchChartData.setChartFilterConfigs(chartFilterConfigList);
        // Each extended filter (every config whose number is not in DEFAULT_FILTER_NUMBERS) takes
        // its selected ids from the page cache key equal to the config number.
        searchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                .forEach(config -> searchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(this.getPageCache().get(config.getNumber()), String.class)));

        queryChart(searchChartData,"changeQueryDate");
        ResultDataHelper.hideLoading(this.getView());
    }

    /**
     * The event args are the new struct project id. The cached real root struct long number is
     * dropped so getRealRootOrgStructLongNumber queries it again for the new project.
     */
    private void changeStructProject(String operateName,String eventArgs) {
        ResultDataHelper.showLoading(this.getView());
        Date date = null;
        try {
            date = HRDateTimeUtils.parseDate(this.getPageCache().get("datefield"));
        } catch (ParseException ex) {
            LOG.error("changeStructProject parse date error");
        }
        this.getView().getPageCache().remove("real_rootorg_structlongnumber");
        SearchChartData searchChartData = new SearchChartData();
        searchChartData.setDateField(date);
        searchChartData.setAdminOrgTypes(JSONObject.parseArray(this.getPageCache().get("queryAdminOrgTypes"), String.class));
        searchChartData.setOrgs(JSONObject.parseArray(this.getPageCache().get("queryOrgId"), String.class));
        searchChartData.setCurrentOrgChartRootNodeId(this.getPageCache().get("CURRENT_NODE_ID"));

        List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
        searchChartData.setChartFilterConfigs(chartFilterConfigList);
        searchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                .forEach(config -> {
                    searchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(this.getPageCache().get(config.getNumber()), String.class));
                });

        // For any project other than "1010", coop rel types are forced to the single value "1010"
        // and cached; for "1010" the cached types are kept. A switch to "2001", for example,
        // yields ["1010"].
        if (!"1010".equals(eventArgs)){
            List<String> coopTypes = new ArrayList<>(1);
            coopTypes.add("1010");
            searchChartData.setCoopRelTypes(coopTypes);
            this.getPageCache().put("queryCooprelTypes", JSONObject.toJSONString(searchChartData.getCoopRelTypes()));
        }else {
            searchChartData.setCoopRelTypes(JSONObject.parseArray(this.getPageCache().get("queryCooprelTypes"), String.class));
        }
        // STRUCT_PROJECT_CHANGE_KEY forces queryChart into its full rebuild branch, which removes
        // the flag again. STRUCT_PROJECT_KEY is set before the query so every struct project
        // filter uses the new id.
        this.getPageCache().put("STRUCT_PROJECT_CHANGE_KEY","true");
        this.getPageCache().put("STRUCT_PROJECT_KEY",eventArgs);
        queryChart(searchChartData,operateName);
        ResultDataHelper.hideLoading(this.getView());
    }

    /**
     * The event args are the form number of the F7 to open. Each case opens a modal list; the
     * selection comes back through closedCallBack, not through this call.
     */
    private void openF7(String eventArgs) {
        ResultDataHelper.showLoading(this.getView());
        switch (eventArgs) {
            case "haos_adminorgtype":
                openAdminOrgType();
                break;
            case "haos_teamcoopreltype":
                openCooprelType();
                break;
            case "bos_org":
                openOrgF7();
                break;
            default:
                openOtherF7(eventArgs);
                break;
        }
        ResultDataHelper.hideLoading(this.getView());
    }

    /**
     * Opens the list F7 of an extended filter field.
     *
     * @param eventArgs form number of the F7 list
     */
    private void openOtherF7(String eventArgs) {
        // Returns at once when no extended filter config has this metadata number, so only
        // configured filter forms can be opened here.
        if (NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION).stream().noneMatch(config -> HRStringUtils.equals(config.getMetaDataNumber(), eventArgs))) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(eventArgs);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        showParameter.getOpenStyle().setInlineStyleCss(cssValue);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The list shows rows with status "C" and enable "1" or "0", ordered by number.
        QFilter filter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        filter.and(enableFilter);

        // controlled base data is limited to the orgs the user has permission on
        if (BaseDataServiceHelper.checkBaseDataCtrl(eventArgs)) {
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "21", "homs", eventArgs, "47150e89000000ac", false);
            if (!allPermOrgs.hasAllOrgPerm()) {
                filter.and(BaseDataServiceHelper.getBaseDataFilter(eventArgs, allPermOrgs.getHasPermOrgs(), true));
            }
        }

        showParameter.setListFilterParameter(listFilterParameter);
        listFilterParameter.setFilter(filter);
        listFilterParameter.setOrderBy("number asc");

        // For the matching config, the ids cached under its number are preselected in the list
        // (they must parse as longs), and mustInput "1" makes a selection required.
        List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
        showParameter.setMultiSelect(true);
        chartFilterConfigList.forEach(config -> {
            if (HRStringUtils.equals(config.getMetaDataNumber(), eventArgs)) {
                List<String> ids;
                List<Long> idLongs;
                String cache = this.getPageCache().get(config.getNumber());
                if (cache != null) {
                    ids = JSONObject.parseArray(cache, String.class);
                    idLongs = ids.stream().map(id -> Long.parseLong(id)).collect(Collectors.toList());
                    DynamicObjectCollection orgCollection = QueryServiceHelper.query(eventArgs, "id,name", new QFilter[]{
                            new QFilter("id", "in", idLongs)
                    });
                    ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
                    for (DynamicObject dyn : orgCollection) {
                        ListSelectedRow row = new ListSelectedRow();
                        row.setPrimaryKeyValue(Long.parseLong(dyn.getString("id")));
                        row.setName(dyn.getString("name"));
                        listSelectedRows.add(row);
                    }
                    // preselect the values chosen before
                    showParameter.setListSelectedRowCollection(listSelectedRows);
                }

                if ("1".equals(config.getMustInput())) {
                    showParameter.setMustInput(true);
                } else {
                    showParameter.setMustInput(false);
                }
            }
        });

        showParameter.setCustomParam("skipCheckSelectRows", true);
        showParameter.setHasRight(true);
        // The callback id is "openOther_" plus the form number; "openOther_" is ten characters,
        // which is why afterOpenOtherF7 uses substring(10) to get the form number back.
        showParameter.setCloseCallBack(new CloseCallBack(this, "openOther_" + eventArgs));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the org list limited to enabled orgs whose ids are in
     * OrgChartServiceHelper.getDefaultOrg, with the orgs cached under queryOrgId preselected. That
     * cache entry must hold a JSON array of numeric ids.
     */
    private void openOrgF7() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter qFilter = new QFilter("id", "in", OrgChartServiceHelper.getDefaultOrg());
        enableFilter.and(qFilter);

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("bos_org");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        showParameter.getOpenStyle().setInlineStyleCss(cssValue);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setListFilterParameter(listFilterParameter);
        listFilterParameter.setFilter(enableFilter);
        listFilterParameter.setOrderBy("number asc");
        List<String> orgIdStrings = JSONObject.parseArray(this.getPageCache().get("queryOrgId"), String.class);
        List<Long> orgIds = orgIdStrings.stream().map(id -> Long.parseLong(id)).collect(Collectors.toList());
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{
                new QFilter("id", "in", orgIds)
        });
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        for (DynamicObject dyn : orgCollection) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(Long.parseLong(dyn.getString("id")));
            row.setName(dyn.getString("name"));
            listSelectedRows.add(row);
        }
        showParameter.setListSelectedRowCollection(listSelectedRows);
        showParameter.setCaption(ResManager.loadKDString("组织体系管理组织", "OrgChartPlugin_24", "odc-homs-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "openOrgF7"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Multi-select list of admin org types filtered by
     * OrgChartServiceHelper.getAdminOrgTypeFilter; the cached types are preselected with their
     * number and name, so queryAdminOrgTypes must already be cached.
     */
    private void openAdminOrgType() {
        QFilter filter = OrgChartServiceHelper.getAdminOrgTypeFilter();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("haos_adminorgtype");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        showParameter.getOpenStyle().setInlineStyleCss(cssValue);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setListFilterParameter(listFilterParameter);
        listFilterParameter.setFilter(filter);
        listFilterParameter.setOrderBy("number asc");
        showParameter.setCloseCallBack(new CloseCallBack(this, "openAdminOrgTypeF7"));
        List<String> adminOrgTypeIds = JSONObject.parseArray(this.getPageCache().get("queryAdminOrgTypes"), String.class);
        List<Long> adminTypeIds = adminOrgTypeIds.stream().map(id -> Long.parseLong(id)).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
        DynamicObject[] adminOrgTypeDynamicObjects = helper.query("id,number,name", new QFilter[]{
                new QFilter("id", "in", adminTypeIds)
        });
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        for (DynamicObject dyn : adminOrgTypeDynamicObjects) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(Long.parseLong(dyn.getString("id")));
            row.setNumber(dyn.getString("number"));
            row.setName(dyn.getString("name"));
            listSelectedRows.add(row);
        }
        showParameter.setListSelectedRowCollection(listSelectedRows);
        showParameter.setMultiSelect(true);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Single-select list of team coop rel types, built by passing 1010L to
     * OrgChartServiceHelper.getTeamCoopRelTypeFilters; nothing is preselected.
     */
    private void openCooprelType() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("haos_teamcoopreltype");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        showParameter.getOpenStyle().setInlineStyleCss(cssValue);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setListFilterParameter(listFilterParameter);
        listFilterParameter.setFilter(OrgChartServiceHelper.getTeamCoopRelTypeFilters(Collections.singleton(1010L)));
        listFilterParameter.setOrderBy("number asc");
        showParameter.setMultiSelect(false);
        showParameter.setHasRight(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "openTeamCooprelTypeF7"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes by the action id set on each CloseCallBack; the prefix test for extended filters
        // comes last because the other ids are exact matches.
        String actionId = closedCallBackEvent.getActionId();
        if ("openTeamCooprelTypeF7".equals(actionId)) {
            afterSelectTeamCoopRelType(closedCallBackEvent);
        } else if ("openAdminOrgTypeF7".equals(actionId)) {
            afterSelectAdminOrgType(closedCallBackEvent);
        } else if ("openOrgF7".equals(actionId)) {
            afterOrgF7Select(closedCallBackEvent);
        } else if (actionId.startsWith("openOther_")) {
            afterOpenOtherF7(closedCallBackEvent);
        }
    }

    /**
     * Applies or clears one extended filter. The form number is the action id after "openOther_",
     * so "openOther_xyz" gives "xyz". Every other condition is rebuilt from the page cache.
     */
    private void afterOpenOtherF7(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
        // With a selection, configs with this metadata number get the chosen ids both in the
        // search data and in the page cache under their number; other configs keep their cached
        // ids.
        if (!CollectionUtils.isEmpty(selectedRows)) {
            String actionId = closedCallBackEvent.getActionId();
            String metaNumber = actionId.substring(10);
            List<String> ids = Lists.newArrayListWithExpectedSize(selectedRows.size());
            selectedRows.forEach(dy->ids.add(dy.getPrimaryKeyValue().toString()));
            Date date = null;
            try {
                date = HRDateTimeUtils.parseDate(this.getPageCache().get("datefield"));
            } catch (ParseException ex) {
                LOG.error("afterOrgF7Select parse date error");
            }
            SearchChartData searchChartData = new SearchChartData();
            searchChartData.setDateField(date);
            searchChartData.setAdminOrgTypes(JSONObject.parseArray(this.getPageCache().get("queryAdminOrgTypes"), String.class));
            searchChartData.setOrgs(JSONObject.parseArray(this.getPageCache().get("queryOrgId"), String.class));
            searchChartData.setCurrentOrgChartRootNodeId(this.getPageCache().get("CURRENT_NODE_ID"));
            searchChartData.setCoopRelTypes(JSONObject.parseArray(this.getPageCache().get("queryCooprelTypes"), String.class));
            searchChartData.setChartFilterConfigs(chartFilterConfigList);
            searchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                    .forEach(config ->


                    {
                        if (HRStringUtils.equals(metaNumber, config.getMetaDataNumber())) {
                            searchChartData.getExtSearchData().put(config.getNumber(), ids);
                            this.getPageCache().put(config.getNumber(), JSONObject.toJSONString(ids));
                        } else {
                            searchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(this.getPageCache().get(config.getNumber()), String.class));
                        }
                    }
                    );
            queryChart(searchChartData,actionId);
        } else {
            String actionId = closedCallBackEvent.getActionId();
            String metaNumber = actionId.substring(10);
            Date date = null;
            try {
                date = HRDateTimeUtils.parseDate(this.getPageCache().get("datefield"));
            } catch (ParseException ex) {
                LOG.error("afterOrgF7Select parse date error");
            }
            SearchChartData searchChartData = new SearchChartData();
            searchChartData.setDateField(date);
            searchChartData.setAdminOrgTypes(JSONObject.parseArray(this.getPageCache().get("queryAdminOrgTypes"), String.class));
            searchChartData.setOrgs(JSONObject.parseArray(this.getPageCache().get("queryOrgId"), String.class));
            searchChartData.setCurrentOrgChartRootNodeId(this.getPageCache().get("CURRENT_NODE_ID"));
            searchChartData.setCoopRelTypes(JSONObject.parseArray(this.getPageCache().get("queryCooprelTypes"), String.class));
            searchChartData.setChartFilterConfigs(chartFilterConfigList);
            searchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                    .forEach(config -> {
                        if (HRStringUtils.equals(metaNumber, config.getMetaDataNumber())) {
                            searchChartData.getExtSearchData().put(config.getNumber(), null);
                            this.getPageCache().remove(config.getNumber());
                        } else {
                            searchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(this.getPageCache().get(config.getNumber()), String.class));
                        }
                    });
            // The action id is passed as the event name; queryChart reports any "openOther_" event
            // to the control as "openF7".
            queryChart(searchChartData,actionId);
        }
    }

    /**
     * Only a non-empty selection changes anything; it replaces the org list, which is one of the
     * values queryChart compares to decide on a full tree rebuild.
     */
    private void afterOrgF7Select(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            List<String> orgIds = Lists.newArrayListWithExpectedSize(selectedRows.size());
            selectedRows.forEach(dy->orgIds.add(dy.getPrimaryKeyValue().toString()));
            Date date = null;
            try {
                date = HRDateTimeUtils.parseDate(this.getPageCache().get("datefield"));
            } catch (ParseException ex) {
                LOG.error("afterOrgF7Select parse date error");
            }
            SearchChartData searchChartData = new SearchChartData();
            searchChartData.setDateField(date);
            searchChartData.setAdminOrgTypes(JSONObject.parseArray(this.getPageCache().get("queryAdminOrgTypes"), String.class));
            searchChartData.setOrgs(orgIds);
            searchChartData.setCurrentOrgChartRootNodeId(this.getPageCache().get("CURRENT_NODE_ID"));
            searchChartData.setCoopRelTypes(JSONObject.parseArray(this.getPageCache().get("queryCooprelTypes"), String.class));
            List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
            searchChartData.setChartFilterConfigs(chartFilterConfigList);
            searchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                    .forEach(config -> searchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(this.getPageCache().get(config.getNumber()), String.class)));
            queryChart(searchChartData,"openF7");
        }
    }

    /**
     * The selected admin org types replace the cached ones. Date and orgs are copied from the
     * cache, so queryChart's change check sees them unchanged and, unless a struct project change
     * is pending, only the chart is redrawn.
     */
    private void afterSelectAdminOrgType(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            List<String> adminOrgTypes = Lists.newArrayListWithExpectedSize(selectedRows.size());
            selectedRows.forEach(dy->adminOrgTypes.add(dy.getPrimaryKeyValue().toString()));
            Date date = null;
            try {
                date = HRDateTimeUtils.parseDate(this.getPageCache().get("datefield"));
            } catch (ParseException ignored) {
            }
            SearchChartData searchChartData = new SearchChartData();
            searchChartData.setDateField(date);
            searchChartData.setAdminOrgTypes(adminOrgTypes);
            searchChartData.setOrgs(JSONObject.parseArray(this.getPageCache().get("queryOrgId"), String.class));
            searchChartData.setCurrentOrgChartRootNodeId(this.getPageCache().get("CURRENT_NODE_ID"));
            searchChartData.setCoopRelTypes(JSONObject.parseArray(this.getPageCache().get("queryCooprelTypes"), String.class));
            List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
            searchChartData.setChartFilterConfigs(chartFilterConfigList);
            searchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                    .forEach(config -> searchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(this.getPageCache().get(config.getNumber()), String.class)));
            queryChart(searchChartData,"openF7");
        }
    }

    /**
     * The list is single-select, so only the first returned row is read; its primary key must be a
     * Long, and it becomes the only coop rel type.
     */
    private void afterSelectTeamCoopRelType(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            Date date = null;
            try {
                date = HRDateTimeUtils.parseDate(this.getPageCache().get("datefield"));
            } catch (ParseException ignored) {
            }
            SearchChartData searchChartData = new SearchChartData();
            searchChartData.setDateField(date);
            searchChartData.setAdminOrgTypes(JSONObject.parseArray(this.getPageCache().get("queryAdminOrgTypes"), String.class));
            searchChartData.setOrgs(JSONObject.parseArray(this.getPageCache().get("queryOrgId"), String.class));
            searchChartData.setCurrentOrgChartRootNodeId(this.getPageCache().get("CURRENT_NODE_ID"));
            searchChartData.setCoopRelTypes(Collections.singletonList(String.valueOf((Long) primaryKeyValue)));
            List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
            searchChartData.setChartFilterConfigs(chartFilterConfigList);
            searchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                    .forEach(config -> searchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(this.getPageCache().get(config.getNumber()), String.class)));
            queryChart(searchChartData,"openF7");
        }
    }

    private void initDataQuery(String dataFlag) {
        // Each initial query resets the stored show level to "2".
        this.getPageCache().put("showLevel","2");
        String structProjectId = getStructProjectId();
        // Loads the current user's default filter scheme for "homs_adminorgchart_new"; without
        // one, the built-in defaults are used.
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_adminorgchart_new", RequestContext.get().getUserId());
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(new Date());
        if (defaultScheme != null) {
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            SearchChartData searchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
            List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
            searchChartData.setChartFilterConfigs(chartFilterConfigList);
            orgChartQueryParam.setChartFilterConfigs(chartFilterConfigList);
            // The scheme's struct project is put in STRUCT_PROJECT_KEY while the permission result
            // is fetched, so that result is computed and cached for the scheme's project; the
            // page's project is restored straight after.
            if (!HRStringUtils.isEmpty(orgChartQueryParam.getStructProjectId())) {
                this.getView().getPageCache().put("STRUCT_PROJECT_KEY", orgChartQueryParam.getStructProjectId());
            }
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
            this.getView().getPageCache().put("STRUCT_PROJECT_KEY", structProjectId);
            // checkSchemeNew returns a non-empty text naming the scheme conditions whose values no
            // longer hold; the last character is cut off before it goes into the tip, and the page
            // falls back to the defaults.
            String error = OrgChartServiceHelper.checkSchemeNew(searchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId(), permOrgResultWithSub, this.permOrg, orgChartQueryParam.getStructProjectId() != null ? orgChartQueryParam.getStructProjectId() : structProjectId);
            if (StringUtils.isNotEmpty(error)) {
                error = error.substring(0, error.length() - 1);
                this.getView().showTipNotification(ResManager.loadKDString("当前查询条件中，“%s”选定的值发生变动，无法正常显示，已为您自动切换到常用条件过滤默认的值进行查看。", "OrgChartPlugin_18", "odc-homs-formplugin", new Object[]{error}));
                refreshTreeByDefaultSearchChartData(defaultFilter, dataFlag);
            } else {
                if (!HRStringUtils.isEmpty(orgChartQueryParam.getStructProjectId())) {
                    this.getView().getPageCache().put("STRUCT_PROJECT_KEY", orgChartQueryParam.getStructProjectId());
                }
                // A valid scheme is run with today's date and the scheme's struct project, if it
                // has one.
                searchChartData.setDateField(new Date());
                queryOrgChartByScheme(orgChartQueryParam, searchChartData, defaultScheme, dataFlag);
            }
        } else {
            refreshTreeByDefaultSearchChartData(defaultFilter, dataFlag);
        }
    }

    /**
     * Two default search data objects are built for today: the first carries the filter configs
     * and drives the tree refresh, the second only supplies the orgs, types, coop types and date
     * written to the page cache.
     */
    private void refreshTreeByDefaultSearchChartData(QFilter defaultFilter, String dataFlag) {
        List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
        SearchChartData newDefaultSearchChartData = OrgChartServiceHelper.getNewDefaultSearchChartData(new Date(),chartFilterConfigList);
        newDefaultSearchChartData.setChartFilterConfigs(chartFilterConfigList);
        SearchChartData searchChartData = OrgChartServiceHelper.getNewDefaultSearchChartData(new Date(), chartFilterConfigList);
        this.getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
        this.getPageCache().put("queryAdminOrgTypes", JSONObject.toJSONString(searchChartData.getAdminOrgTypes()));
        this.getPageCache().put("queryCooprelTypes", JSONObject.toJSONString(searchChartData.getCoopRelTypes()));
        this.getPageCache().put("datefield", HRDateTimeUtils.format(searchChartData.getDateField(), "yyyy-MM-dd"));
        // Extended filters with default values are cached under their config number; filters
        // without values have their keys removed, so no stale selection is left behind.
        newDefaultSearchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                .forEach(config -> {
                    List<String> strings = (List) newDefaultSearchChartData.getExtSearchData().get(config.getNumber());
                    if (strings != null && !strings.isEmpty()){
                        this.getPageCache().put(config.getNumber(), JSONObject.toJSONString(newDefaultSearchChartData.getExtSearchData().get(config.getNumber())));
                    } else {
                        this.getPageCache().remove(config.getNumber());
                    }
                });
        refreshTreeData(defaultFilter, dataFlag, newDefaultSearchChartData);
    }

    /**
     * Writes the scheme's conditions into the page cache, then builds the left tree and opens the
     * scheme's root node. Extended filter values come from the query param, not from the search
     * data.
     */
    private void queryOrgChartByScheme(OrgChartQueryParam schemeOrgChartQueryParam, SearchChartData schemeSearchChartData, FilterScheme scheme, String dataFlag) {
        this.getPageCache().put("queryOrgId", JSONObject.toJSONString(schemeSearchChartData.getOrgs()));
        this.getPageCache().put("datefield", HRDateTimeUtils.format(schemeSearchChartData.getDateField(), "yyyy-MM-dd"));
        this.getPageCache().put("queryAdminOrgTypes", JSONObject.toJSONString(schemeSearchChartData.getAdminOrgTypes()));
        this.getPageCache().put("queryCooprelTypes", JSONObject.toJSONString(schemeSearchChartData.getCoopRelTypes()));
        schemeOrgChartQueryParam.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                .forEach(config -> {
                    List<String> strings = (List) schemeOrgChartQueryParam.getExtSearchData().get(config.getNumber());
                    if (strings != null && !strings.isEmpty()){
                        this.getPageCache().put(config.getNumber(), JSONObject.toJSONString(schemeOrgChartQueryParam.getExtSearchData().get(config.getNumber())));
                    } else {
                        this.getPageCache().remove(config.getNumber());
                    }
                });
        QFilter defaultFilter = OrgChartServiceHelper.getSchemeFilter(schemeOrgChartQueryParam, HRDateTimeUtils.truncateDate(schemeSearchChartData.getDateField()));
        // Nodes outside the main tree are collected before the org and struct project conditions
        // are added to defaultFilter.
        OrgChartTreeNode virtualNode = getAllOrgNoParentVirtualNodes(defaultFilter, schemeSearchChartData.getOrgs(), schemeSearchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(schemeOrgChartQueryParam.getOrgs()));
        defaultFilter.and(buildStructProjectFilter());
        // The scheme's current root node id must parse as a long; the lookup uses date, orgs and
        // the struct project.
        DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(schemeSearchChartData.getCurrentOrgChartRootNodeId()));
        // The left tree is rebuilt from a fresh scheme filter, and the tree root is also used as
        // the current node when it is put into the view.
        OrgChartTreeNode rootNode = (OrgChartTreeNode)this.getLeftTreeRootNode(OrgChartServiceHelper.getSchemeFilter(schemeOrgChartQueryParam, HRDateTimeUtils.truncateDate(schemeSearchChartData.getDateField())), schemeSearchChartData.getOrgs(), schemeSearchChartData.getDateField());
        this.setVirtualNode(virtualNode, rootNode);
        this.setRootNodeToTreeView(rootNode, rootNode);
        // When the scheme's root org is not found, the tree only gets the placeholder node, with a
        // grey yyyy-MM-dd date label when the query date is not today.
        if (rootDyn == null) {
            List<TreeNodeLabel> labelParaList = new ArrayList(10);
            LocalDate searchDate = TreeTemplateHelper.date2LocalDate(schemeSearchChartData.getDateField());
            LocalDate today = TreeTemplateHelper.date2LocalDate(new Date());
            if (!searchDate.isEqual(today)) {
                TreeNodeLabel searchDateLabel = new TreeNodeLabel(searchDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "#666666");
                labelParaList.add(searchDateLabel);
            }
            if (rootNode != null && !CollectionUtils.isEmpty(labelParaList)) {
                rootNode.setLabelShowType(1);
                rootNode.setLabelPara(labelParaList);
            }
            this.setNoDateRootNode(labelParaList);
        } else {
            String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            this.searchBuildTree(selectFields, serviceHelper, rootDyn, schemeSearchChartData.getOrgs(), schemeSearchChartData.getDateField());
            // When the root org is found, its branch is loaded into the tree and nodeClick draws
            // the chart for it by its boid, passing on the caller's data flag.
            this.nodeClick(rootDyn.getString("orgteam.boid"), this.getTreeListView().getTreeView(), schemeSearchChartData, dataFlag, null);
        }
    }

    /**
     * Full rebuild of the left tree and the chart. The permission caches are cleared first because
     * permission lookups depend on the current struct project through
     * getStructProjectCustomInParam.
     */
    public void refreshTreeData(QFilter qFilter, String dataFlag, SearchChartData searchChartData) {
        this.removePermPageCache(this);
        OrgChartTreeNode rootNode = (OrgChartTreeNode) getLeftTreeRootNode(qFilter, searchChartData.getOrgs(), searchChartData.getDateField());
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        // The first node the user has permission on becomes the current tree node; with permission
        // on all orgs, no permission list is passed.
        OrgChartTreeNode firstPermOrgNode = OrgChartServiceHelper.findFirstPermOrgNode(rootNode, permOrgResultWithSub.isHasAllOrgPerm() ? null : this.getPermOrgs(this), searchChartData.getOrgs(), permOrgResultWithSub.isHasAllOrgPerm());
        OrgChartTreeNode virtualNode = getAllOrgNoParentVirtualNodes(qFilter, searchChartData.getOrgs(), searchChartData.getDateField());
        // When there is no main tree but some orgs lie outside it, the virtual node becomes the
        // tree root and its first child is the focus; otherwise the virtual node is hung under the
        // real root.
        if (rootNode == null && virtualNode != null && virtualNode.getChildren().size() > 0) {
            rootNode = virtualNode;
            firstPermOrgNode = (OrgChartTreeNode) rootNode.getChildren().get(0);
        } else {
            this.setVirtualNode(virtualNode, rootNode);
        }
        List<TreeNodeLabel> labelParaList = new ArrayList(10);
        LocalDate searchDate = TreeTemplateHelper.date2LocalDate(searchChartData.getDateField());
        LocalDate today = TreeTemplateHelper.date2LocalDate(new Date());
        // A query date other than today is shown as a grey yyyy-MM-dd label on the root node.
        if (!searchDate.isEqual(today)) {
            TreeNodeLabel searchDateLabel = new TreeNodeLabel(searchDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "#666666");
            labelParaList.add(searchDateLabel);
        }

        if (rootNode != null && !CollectionUtils.isEmpty(labelParaList)) {
            rootNode.setLabelShowType(1);
            rootNode.setLabelPara(labelParaList);
        }
        this.setRootNodeToTreeView(rootNode, firstPermOrgNode);
        // With no chart root chosen yet, the chart starts at the first node the user has
        // permission on, by its boid.
        if (StringUtils.isEmpty(searchChartData.getCurrentOrgChartRootNodeId()) && firstPermOrgNode != null) {
            searchChartData.setCurrentOrgChartRootNodeId(firstPermOrgNode.getBoid());
        }
        if (rootNode == null) {
            this.setNoDateRootNode(labelParaList);
        }
        OrgChartTreeNode orgChartRootNode = getRightOrgChartRootNode(qFilter, searchChartData, searchChartData.getCurrentOrgChartRootNodeId());
        // A chart root that fails the current conditions
        // (OrgChartNewServiceHelper.isMatchConditionNew) is dropped, so no chart is drawn.
        if (!OrgChartNewServiceHelper.isMatchConditionNew(orgChartRootNode, searchChartData)) {
            orgChartRootNode = null;
        }
        if (orgChartRootNode != null) {
            // The chart tree is filtered by the search data, and each node's uphole flag is set
            // from the permission data and the org of the root's parent.
            OrgChartServiceHelper.findTreeNode(orgChartRootNode, searchChartData, true);
            String currentRootParentOrg = OrgChartServiceHelper.getAdminOrgOrg(qFilter, orgChartRootNode.getParentid());
            OrgChartServiceHelper.setNodeIsUphole(orgChartRootNode, permOrgResultWithSub, permOrgResultWithSub.isHasAllOrgPerm() ? new ArrayList<>() : this.getPermOrgs(this), currentRootParentOrg, searchChartData);
            this.focusNode(this.getTreeListView().getTreeView(), treeListView.getTreeModel().getRoot(), this.treeListView.getTreeModel().getRoot().getTreeNode(orgChartRootNode.getId()));
        }
        CustomControl customcontrolap = (CustomControl)this.getView().getControl("customcontrolap");
        // NewChartHelper.setDataRefreshTree sends the result to the control with the data flag as
        // the event name.
        NewChartHelper.setDataRefreshTree(this.getView(), dataFlag, searchChartData, orgChartRootNode, customcontrolap,getStructProjectId(),permOrgResultWithSub);
    }

    /**
     * The placeholder root uses the id "notInit100000", which queryTreeNodeChildren,
     * queryRootOrgChartData and nodeClick all skip, and it is also cached as the current node.
     */
    private void setNoDateRootNode(List<TreeNodeLabel> labelParaList) {
        OrgChartTreeNode rootNode = new OrgChartTreeNode();
        rootNode.setParentid("");
        rootNode.setId("notInit100000");
        rootNode.setLabelShowType(1);
        rootNode.setLabelPara(labelParaList);
        rootNode.setText(ResManager.loadKDString("当前日期无数据节点。", "NewChartOrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));
        TreeView treeview = this.getTreeListView().getTreeView();
        treeview.addNode(rootNode);
        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setCurrentNodeId(rootNode.getId());
        this.getPageCache().put("CURRENT_NODE_ID", rootNode.getId());
    }

    /**
     * The date and the orgs are compared with the cached ones. When both are unchanged and no
     * struct project change is pending, only the chart is redrawn. Otherwise the tree and chart
     * are rebuilt.
     */
    public void queryChart(SearchChartData searchChartData,String eventName) {
        String queryOrgIds = this.getPageCache().get("queryOrgId");
        List<String> orgIds = JSONObject.parseArray(queryOrgIds, String.class);
        boolean isChange = OrgChartServiceHelper.coreQueryConditionIsChange(searchChartData.getDateField(), getDate(), searchChartData.getOrgs(), orgIds);
        // The double negative means the struct project change flag is absent.
        if (!isChange && !HRStringUtils.isNotEmpty(this.getView().getPageCache().get("STRUCT_PROJECT_CHANGE_KEY"))) {
            this.getPageCache().put("queryAdminOrgTypes", JSONObject.toJSONString(searchChartData.getAdminOrgTypes()));
            this.getPageCache().put("queryCooprelTypes", JSONObject.toJSONString(searchChartData.getCoopRelTypes()));
            this.getPageCache().put("CURRENT_NODE_ID", searchChartData.getCurrentOrgChartRootNodeId());
            TreeNode rootOrgChartData = queryRootOrgChartData(searchChartData);
            OrgChartTreeNode currentNode = queryCurrentOrgChartData(rootOrgChartData, searchChartData);
            OrgChartDataWrap orgChartDataWrap = NewChartHelper.buildChartDataWrapFromNode(currentNode);
            Map<String,Object> result = new HashMap<>();
            if ("nodeUpholeQuery".equals(eventName)){
                // Up-one-level results can be changed by INewChartUpHoleQueryService extensions;
                // DefaultNewChartUpHoleQueryService is the default, and callReplace runs only when
                // at least one extension plugin is registered.
                PluginProxy<INewChartUpHoleQueryService> iNewChartUpHoleQueryServicePluginProxys = PluginProxy.create(new DefaultNewChartUpHoleQueryService(), INewChartUpHoleQueryService.class,
                        "kd.hr.homs.formplugin.web.neworgchart.ext.INewChartUpHoleQueryService");
                boolean hasExtendPlugins = iNewChartUpHoleQueryServicePluginProxys.getPlugins().size() != 0;
                if (hasExtendPlugins){
                    // searchChartData is reassigned in the else branch, so it is not effectively
                    // final; the lambda needs this final copy.
                    SearchChartData finalSearchChartData = searchChartData;
                    iNewChartUpHoleQueryServicePluginProxys.callReplace(plugin -> {
                        plugin.upHoleQuery(finalSearchChartData.getPreCurrentNode(), orgChartDataWrap.getOrgChartData());
                        return null;
                    });
                }
            }
            result.put("chartData",orgChartDataWrap.getOrgChartData());
            NewChartHelper.wrapF7Value(this.getView(), eventName, result, searchChartData);
            CustomControl customcontrolap = (CustomControl)this.getView().getControl("customcontrolap");
            // Results of extended filter F7s ("openOther_…") are reported to the control as
            // "openF7".
            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(result, eventName.startsWith("openOther_") ? "openF7" : eventName));
        } else {
            // In the rebuild branch, the new date (today when null), the orgs and the current node
            // are cached first.
            this.getPageCache().put("datefield", HRDateTimeUtils.format(searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField(), "yyyy-MM-dd"));
            this.getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
            this.getPageCache().put("CURRENT_NODE_ID", searchChartData.getCurrentOrgChartRootNodeId());
            FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultSchemeWithFilter( "homs_adminorgchart_new",  RequestContext.get().getUserId(), getStructProjectId());
            // The chart root is cleared so refreshTreeData picks the first node with permission.
            // When a default scheme exists for the struct project, its search data replaces the
            // one built from the event.
            searchChartData.setCurrentOrgChartRootNodeId(null);
            if(defaultScheme!=null){
                OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
                 searchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
            }
            refreshTreeData(OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField()), eventName,searchChartData);
            // The struct project change flag is removed only after the rebuild, so one switch
            // causes exactly one full rebuild.
            this.getView().getPageCache().remove("STRUCT_PROJECT_CHANGE_KEY");
        }
    }

    /**
     * Finds the node for the current chart root id inside the given subtree and returns it only if
     * it meets the search conditions, with uphole flags set; returns null for a null subtree, a
     * missing node or a node that fails the conditions.
     */
    private OrgChartTreeNode queryCurrentOrgChartData(TreeNode rootNode, SearchChartData searchChartData) {
        if (rootNode == null) {
            return null;
        }
        OrgChartTreeNode currentNode = (OrgChartTreeNode) rootNode.getTreeNode(searchChartData.getCurrentOrgChartRootNodeId());
        if (!OrgChartNewServiceHelper.isMatchConditionNew(currentNode, searchChartData)) {
            currentNode = null;
        }
        if (currentNode != null) {
            OrgChartServiceHelper.findTreeNode(currentNode, searchChartData, true);
            QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
            String currentRootParentOrg = OrgChartServiceHelper.getAdminOrgOrg(defaultFilter, currentNode.getParentid());
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
            OrgChartServiceHelper.setNodeIsUphole(currentNode, permOrgResultWithSub, permOrgResultWithSub.isHasAllOrgPerm() ? new ArrayList<>() : this.getPermOrgs(this), currentRootParentOrg, searchChartData);
        }
        return currentNode;
    }

    private TreeNode queryRootOrgChartData(SearchChartData searchChartData) {
        String currentNodeId = searchChartData.getCurrentOrgChartRootNodeId();
        // Empty ids, the placeholder "notInit100000" and the fixed id also skipped in
        // queryTreeNodeChildren and nodeClick yield no chart.
        if (StringUtils.isEmpty(currentNodeId) || "notInit100000".equals(currentNodeId) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(currentNodeId)) {
            return null;
        }
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        defaultFilter.and(this.buildStructProjectFilter());
        DynamicObject rootDyn = this.getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        if (rootDyn == null) {
            return null;
        }
        OrgChartTreeNode rootNode;
        // When the coop rel types do not include "1010", the chart is the cooperation graph around
        // the node; otherwise it is the structure subtree built as a chart tree with show fields.
        if (!searchChartData.getCoopRelTypes().contains("1010")) {
            rootNode = getOtherCoopRelOrgChartNode(searchChartData, currentNodeId);
        }else {
            rootNode = getOrgChartTreeNode(searchChartData, rootDyn, false);
        }
        return rootNode;
    }

    protected void removePermPageCache(AbstractFormPlugin plugin) {
        plugin.getPageCache().remove(PERMORGIDS);
        plugin.getPageCache().remove(CACHE_PERM_ORG_RESULT);
        plugin.getPageCache().remove(CACHE_PERM_ORG_RESULT_WITHSUB);
        plugin.getPageCache().remove(CACHE_SHOW_COOP_ORG);
    }

    /**
     * Clears the tree view. A root and a current node are both needed to show a tree: the root's
     * parent id is set to "" so expandParents stops there, and the current node id is cached.
     * Without both, only the helper's placeholder node is added, when there is one.
     */
    private void setRootNodeToTreeView(OrgChartTreeNode rootNode, OrgChartTreeNode firstPermOrgNode) {
        TreeView treeview = this.getTreeListView().getTreeView();
        treeview.deleteAllNodes();
        if (rootNode != null && firstPermOrgNode != null) {
            rootNode.setParentid("");
            treeview.addNode(rootNode);
            this.getTreeModel().setRoot(rootNode);
            this.getTreeModel().setCurrentNodeId(firstPermOrgNode.getId());
            this.getPageCache().put("CURRENT_NODE_ID", firstPermOrgNode.getId());
        } else {
            OrgChartTreeNode notInitOrgNode = OrgChartServiceHelper.getNotInitOrgNode();
            if (notInitOrgNode != null) {
                treeview.addNode(notInitOrgNode);
            }
        }
    }

    /**
     * Hangs the node for orgs outside the main tree under the root. A root without children gets a
     * fresh virtual node from the helper, whose children load when it is expanded. Otherwise the
     * given virtual node is added unless a child with id "virtual100000" exists, and it is taken
     * out again when it has no children.
     */
    private void setVirtualNode(OrgChartTreeNode virtualNode, TreeNode rootNode) {
        if (virtualNode != null && rootNode != null) {
            List<TreeNode> children = rootNode.getChildren();
            if (children == null || children.isEmpty()) {
                OrgChartTreeNode lastNode = OrgChartServiceHelper.getVirtualNode();
                lastNode.setParentid(rootNode.getId());
                rootNode.addChild(lastNode);
                return;
            }

            Set<String> nodeIds = children.stream().map(node -> node.getId()).collect(Collectors.toSet());
            if (!nodeIds.contains("virtual100000")) {
                OrgChartTreeNode lastNode = virtualNode;
                lastNode.setParentid(rootNode.getId());
                rootNode.addChild(lastNode);
                if (lastNode.getChildren().size() == 0) {
                    rootNode.deleteChildNode(lastNode.getId());
                }
            }

        }
    }

    /**
     * Collects orgs of the current struct project whose struct long numbers are not under the real
     * root: with real root "100", rows under "100!…" are excluded. Top-level rows (parent "0") are
     * reparented to "virtual100000" and everything is hung under one virtual root.
     */
    public OrgChartTreeNode getAllOrgNoParentVirtualNodes(QFilter qFilter, List<String> orgIds, Date queryDate) {
        String realRootOrgStructLongNumber = getRealRootOrgStructLongNumber(this, queryDate);
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("structproject", "=", Long.parseLong(getStructProjectId())));
        filters.add(qFilter);
        filters.add(new QFilter("structlongnumber", "not like", realRootOrgStructLongNumber + "%"));
        if (!CollectionUtils.isEmpty(orgIds)) {
            filters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        }

        // Without permission on all orgs, only permitted orgs whose OrgSubInfo is not marked as
        // containing sub orgs are kept; if there are none, the result is null.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            List<OrgSubInfo> hasPermOrgsWithSub = permOrgResultWithSub.getHasPermOrgsWithSub();
            List<Long> adminOrgs = new ArrayList<>(hasPermOrgsWithSub.size());
            hasPermOrgsWithSub.forEach(orgSubInfo -> {
                if (!orgSubInfo.isContainsSub()) {
                    adminOrgs.add(orgSubInfo.getOrgId());
                }
            });

            if (adminOrgs.isEmpty()) {
                return null;
            }
            filters.add(new QFilter("orgteam.boid", "in", adminOrgs));
        }
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        DynamicObjectCollection treeViewCollection = structInstance.queryColl(selectFields, filters.toArray(new QFilter[0]), "index asc,orgteam.number asc");
        if (treeViewCollection != null && !treeViewCollection.isEmpty()) {
            Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, getDate());
            List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(qFilter, treeViewCollection, orgTeamIdOrgTypeMap, queryDate);
            chartTreeNodeList.forEach(orgChartTreeNode -> {
                if ("0".equals(orgChartTreeNode.getParentid())) {
                    orgChartTreeNode.setParentid("virtual100000");
                }
            });
            OrgChartTreeNode rootNode = OrgChartServiceHelper.getVirtualNode();
            OrgChartServiceHelper.addChildNodes(rootNode, chartTreeNodeList);
            return rootNode;
        } else {
            return null;
        }
    }

    /**
     * With permission on all orgs for the entity, returns every org in bos_org_structure whose
     * view number is "21"; otherwise returns the permitted org ids.
     */
    public static List<Long> getDefaultOrg(String entityName) {
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(entityName);
        if (permOrg.hasAllOrgPerm()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            QFilter viewFilter = new QFilter("view.number", "=", "21");
            DynamicObject[] orgStructures = helper.query("org.id", new QFilter[]{viewFilter});
            if (!ArrayUtils.isEmpty(orgStructures)) {
                Stream.of(orgStructures).forEach(dy->orgIds.add(dy.getLong("org.id")));
            }
        } else {
            orgIds.addAll(permOrg.getHasPermOrgs());
        }

        return orgIds;
    }

    protected TreeNode getLeftTreeRootNode(QFilter qFilter, List<String> orgIds, Date queryDate) {
        // The struct project condition and any custom filter from ProxyUtils are added to the
        // caller's filter, so the caller sees them too.
        qFilter.and(this.buildStructProjectFilter());
        QFilter customFilter = ProxyUtils.getCustomFilter(getStructProjectId());
        if (customFilter != null) {
            qFilter.and(customFilter);
        }
        DynamicObject rootNodeDynamicObj = getRootNodeDynamicObj(qFilter, orgIds, queryDate);
        if (rootNodeDynamicObj == null) {
            return null;
        }
        return this.getLeftTreeNodes(qFilter, rootNodeDynamicObj, orgIds, queryDate);
    }

    /**
     * getOrgChartChildTreeNode appends the root node last, which is why the last list element is
     * taken as the root before the children are linked to it.
     */
    private OrgChartTreeNode getLeftTreeNodes(QFilter qFilter, DynamicObject rootNodeDynamicObj, List<String> orgIds, Date queryDate) {
        DynamicObjectCollection treeViewCollection = this.getTreeViewCollection(qFilter, rootNodeDynamicObj.getInt("level"), rootNodeDynamicObj.getString("structlongnumber"), true, orgIds, queryDate);
        List<OrgChartTreeNode> treeNodes = this.getOrgChartChildTreeNode(qFilter, rootNodeDynamicObj, treeViewCollection);
        OrgChartTreeNode rootNode = treeNodes.get(treeNodes.size() - 1);
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        return rootNode;
    }

    /**
     * Falls back to the current time when the cached date is missing or unparsable.
     */
    protected Date getDate() {
        String queryDateStr = this.getPageCache().get("datefield");
        Date datefield = new Date();
        if (!StringUtils.isEmpty(queryDateStr)) {
            try {
                datefield = HRDateTimeUtils.parseDate(queryDateStr, "yyyy-MM-dd");
            } catch (ParseException ignored) {
            }
        }
        return datefield;
    }

    /**
     * Reads the "company_name_visible" custom param as a JSON boolean; a missing or unparsable
     * value gives null.
     */
    private Boolean getCompanyNameVisibleCustomParam() {
        Boolean flag = null;
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("company_name_visible");
        if (customParam != null) {
            try {
                flag = (Boolean) SerializationUtils.fromJsonString(customParam, Boolean.class);
            } catch (Exception ignored) {
            }
        }
        return flag;
    }

    private boolean isShowCompanyName() {
        Boolean companyNameVisibleCustomParam = getCompanyNameVisibleCustomParam();
        // Company names are shown unless the param is present and false.
        return companyNameVisibleCustomParam != null ? companyNameVisibleCustomParam : true;
    }

    /**
     * Permission org ids cached per page. With permission on all orgs, the list is every admin org
     * from the hrcs service; otherwise it is the permitted list. Both are stored as JSON until
     * removePermPageCache clears them.
     */
    protected List<Long> getPermOrgs(AbstractFormPlugin plugin) {
        String orgIdsString = plugin.getPageCache().get(PERMORGIDS);
        if (!HRStringUtils.isEmpty(orgIdsString)) {
            List<Long> orgIds = (List)SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
            return orgIds;
        } else {
            List<Long> orgIds;
            AuthorizedOrgResult orgResult = this.getPermOrgResult(plugin);
            if (!orgResult.isHasAllOrgPerm()) {
                orgIds = orgResult.getHasPermOrgs();
            } else {
                orgIds = (List)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAllAdminOrgs", new Object[]{this.isAdminOrgFilterEnable()});
            }

            plugin.getPageCache().put(PERMORGIDS, SerializationUtils.toJsonString(orgIds));
            return orgIds;
        }
    }

    /**
     * Passed to the hrcs "getAllAdminOrgs" call; false here, and a subclass may override it.
     */
    protected boolean isAdminOrgFilterEnable() {
        return false;
    }

    /**
     * Asks hrcs "getUserAdminOrgs" for the current user, app, entity and permission item, keyed by
     * "boid" and the current struct project, and caches the answer per page.
     */
    protected AuthorizedOrgResult getPermOrgResult(AbstractFormPlugin plugin) {
        String orgResultString = plugin.getPageCache().get(CACHE_PERM_ORG_RESULT);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return (AuthorizedOrgResult) SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResult.class);
        } else {
            FormShowParameter formShowParameter = plugin.getView().getFormShowParameter();
            String formId = "homs_orgchart_new";
            String permItemId = "47150e89000000ac";
            String permEntityId = QueryEntityServiceHelper.getDataEntityNumber(formId);
            String appId = getAppIdWithDealThirdApp(formShowParameter, formId);
            Long userId = RequestContext.get().getCurrUserId();
            AuthorizedOrgResult permResult = (AuthorizedOrgResult)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getUserAdminOrgs", new Object[]{userId, appId, permEntityId, permItemId, "boid", this.getStructProjectCustomInParam()});
            plugin.getPageCache().put(CACHE_PERM_ORG_RESULT, SerializationUtils.toJsonString(permResult));
            return permResult;
        }
    }

    /**
     * Wraps each row as a tree node and names it. One extra query then finds which of these orgs
     * have children, filtered by permission when the user lacks all-org permission.
     */
    private List<OrgChartTreeNode> getOrgChartTreeNodes(QFilter qFilter, DynamicObjectCollection treeViewCollection, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap, Date queryDate) {
        List<Long> orgTeamIds = new ArrayList<>();
        Map<Long, OrgChartTreeNode> orgTeamIdNodeMap = new HashMap<>();

        List<OrgChartTreeNode> chartTreeNodeList = (List)treeViewCollection.stream().map(dy -> {
            OrgChartTreeNode orgChartTreeNode = OrgChartServiceHelper.wrapTreeNode(dy, orgTeamIdOrgTypeMap);
            long orgTeamId = Long.parseLong(orgChartTreeNode.getId());
            orgTeamIds.add(orgTeamId);
            orgTeamIdNodeMap.put(orgTeamId, orgChartTreeNode);
            return orgChartTreeNode;
        }).collect(Collectors.toList());
        String structProjectId = getStructProjectId();
        OrgChartServiceHelper.calculateName(chartTreeNodeList, queryDate, structProjectId, this.isShowCompanyName());
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        List<Long> permOrgIds = new ArrayList<>();
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            permOrgIds = this.getPermOrgs(this);
        }

        if (!CollectionUtils.isEmpty(orgTeamIds)) {
            IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
            QFilter parentOrgTeamIdFilter = new QFilter("parentorgteam.id", "in", orgTeamIds);
            if (!CollectionUtils.isEmpty(permOrgIds)) {
                parentOrgTeamIdFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, structProjectId));
            }
            DynamicObjectCollection dynamicObjects = structInstance.queryColl("orgteam.id,parentorgteam.id", new QFilter[]{parentOrgTeamIdFilter, qFilter}, "index asc,orgteam.number asc");
            Set<Long> parentOrgTeamIds = new HashSet<>();
            dynamicObjects.forEach(dy->parentOrgTeamIds.add(dy.getLong("parentorgteam.id")));
            if (!CollectionUtils.isEmpty(orgTeamIds)) {
                orgTeamIds.forEach(orgTeamId -> {
                    OrgChartTreeNode orgChartTreeNode = orgTeamIdNodeMap.get(orgTeamId);
                    // Orgs with children get an empty child list so they can be expanded and
                    // loaded later; orgs without children are marked as leaves with null children.
                    if (parentOrgTeamIds.contains(orgTeamId)) {
                        orgChartTreeNode.setLeaf(false);
                        orgChartTreeNode.setChildren(new ArrayList<>());
                    } else {
                        orgChartTreeNode.setLeaf(true);
                        orgChartTreeNode.setChildren(null);
                    }

                });
            }
        }

        return chartTreeNodeList;
    }

    private List<OrgChartTreeNode> getOrgChartChildTreeNode(QFilter qFilter, DynamicObject rootNodeDynamicObj, DynamicObjectCollection treeViewCollection) {
        Date queryDate = this.getDate();
        // The root row is added to the caller's collection so its org type is looked up together
        // with the others.
        treeViewCollection.add(rootNodeDynamicObj);
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, queryDate);
        List<OrgChartTreeNode> chartTreeNodeList = this.getOrgChartTreeNodes(qFilter, treeViewCollection, orgTeamIdOrgTypeMap, queryDate);
        OrgChartTreeNode treeNode = OrgChartServiceHelper.getRootTreeNode(rootNodeDynamicObj, orgTeamIdOrgTypeMap, true);
        if (chartTreeNodeList.size() < 1) {
            treeNode = OrgChartServiceHelper.getRootTreeNode(rootNodeDynamicObj, orgTeamIdOrgTypeMap, false);
        }
        // With company names shown, the root text becomes "name（company）" when ProxyUtils returns
        // a company name for the root's boid.
        if (this.isShowCompanyName()) {
            String treeNodeName = ProxyUtils.getLeftTreeNodeName(Long.parseLong(treeNode.getBoid()), queryDate, this.getStructProjectId());
            if (HRStringUtils.isNotEmpty(treeNodeName)) {
                String name = String.format(Locale.ROOT, "%s（%s）", treeNode.getText(), treeNodeName);
                treeNode.setText(name);
            }
        }
        // The root goes last in the list, which is where callers look for it.
        chartTreeNodeList.add(treeNode);
        return chartTreeNodeList;
    }

    /**
     * Loads the structure rows under the root: permitted struct long numbers become prefix
     * patterns, OrgChartServiceHelper works out which levels to load, and the rows at those levels
     * are then completed with their ancestors.
     */
    public DynamicObjectCollection getTreeViewCollection(QFilter qFilter, int rootOrgLevel, String rootOrgStructLongNumber, boolean isLeftTree, List<String> orgIds, Date queryDate) {
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        List<String> structLongNumberList = new ArrayList(16);
        List<Long> orgIdWithOutSub = new ArrayList(16);
        OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList, queryDate, getStructProjectId());
        structLongNumberList = structLongNumberList.stream().map(dy->dy + "%").collect(Collectors.toList());
        String structProjectId = getStructProjectId();
        Set<Integer> levels = OrgChartServiceHelper.calculateQueryLevelsByRootOrg(rootOrgLevel, rootOrgStructLongNumber, queryDate, orgIdWithOutSub, structLongNumberList, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), isLeftTree, orgIds, structProjectId);
        // MAX_LEVEL_KEY is the level count plus one, so two levels give "3".
        this.getPageCache().put("MAX_LEVEL_KEY", String.valueOf(levels.size() + 1));
        QFilter levelFilter = new QFilter("level", "in", levels);
        Set<QFilter> qFilters = new HashSet<>();
        qFilters.add(qFilter);
        qFilters.add(levelFilter);
        qFilters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        DynamicObjectCollection belongAdminOrgStructCollection = getBuildTreeDynamicObjects(qFilters, queryDate);
        return this.queryTreeDynamicObjects(qFilter, rootOrgStructLongNumber, belongAdminOrgStructCollection);
    }

    /**
     * Turns the loaded rows and all their ancestors below the root into struct numbers and reloads
     * those orgs; this fills the gaps between the root and deeper permitted orgs. The root itself
     * is removed because buildChildStructLongNumbers adds it.
     */
    private DynamicObjectCollection queryTreeDynamicObjects(QFilter qFilter, String rootOrgStructLongNumber, DynamicObjectCollection belongAdminOrgStructCollection) {
        Set<String> childStructLongNumbers = buildChildStructLongNumbers(belongAdminOrgStructCollection, rootOrgStructLongNumber);
        childStructLongNumbers.remove(rootOrgStructLongNumber);
        Set<String> childStructNumbers = OrgChartServiceHelper.getChildStructNumbers(childStructLongNumbers);
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        QFilter orgFilter = new QFilter("orgteam.structnumber", "in", childStructNumbers);
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[]{orgFilter, qFilter}, "index asc,orgteam.number asc");
    }

    /**
     * Character 33 is '!'. For parent "A!B" and row "A!B!C!D", the row is added, then "A!B!C" and
     * "A!B", and the loop stops at the parent. A row such as "A!X" adds nothing. The return inside
     * the lambda only moves on to the next row.
     */
    protected Set<String> buildChildStructLongNumbers(DynamicObjectCollection belongAdminOrgStructCollection, String parentStructLongNumber) {
        Set<String> childLongNumbers = new HashSet();
        belongAdminOrgStructCollection.forEach(belongAdminOrgStruct -> {
            String structLongNumber = belongAdminOrgStruct.getString("structlongnumber");
            if (structLongNumber.length() > parentStructLongNumber.length() && structLongNumber.startsWith(parentStructLongNumber + "!")) {
                childLongNumbers.add(structLongNumber);
            }

            while(true) {
                int tempIndex = structLongNumber.lastIndexOf(33);
                if (-1 == tempIndex || structLongNumber.equals(parentStructLongNumber) || structLongNumber.length() < parentStructLongNumber.length() || !structLongNumber.startsWith(parentStructLongNumber + "!")) {
                    return;
                }

                structLongNumber = structLongNumber.substring(0, tempIndex);
                childLongNumbers.add(structLongNumber);
            }
        });
        return childLongNumbers;
    }

    /**
     * The struct project condition, and the permission condition when the user lacks all-org
     * permission, are added to the caller's collection before the unordered query.
     */
    private DynamicObjectCollection getBuildTreeDynamicObjects(Collection<QFilter> qFilters, Date queryDate) {
        qFilters.add(this.buildStructProjectFilter());
        String selectStructFields = "id,orgteam.id,orgteam.number,orgteam.boid ,orgteam.org, structlongnumber, parentorgteam,orgteam.name name,orgteam.otclassify, isleaf,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            qFilters.add(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, getStructProjectId()));
        }
        return structInstance.queryColl(selectStructFields, qFilters.toArray(new QFilter[0]), null);
    }

    /**
     * The struct project id must parse as a long.
     */
    private QFilter buildStructProjectFilter() {
        return new QFilter("structproject", "=", Long.parseLong(getStructProjectId()));
    }

    /**
     * Without a view the id is "1010". Otherwise the cached STRUCT_PROJECT_KEY wins, then the
     * "showStructProjectType" custom param, then "1010"; the chosen value is cached.
     */
    String getStructProjectId() {
        if (getView() == null) {
            return "1010";
        }
        final String result = getView().getPageCache().get("STRUCT_PROJECT_KEY");
        if (HRStringUtils.isNotEmpty(result)) {
            return result;
        } else {
            final String structProjectId = Optional.ofNullable(getView().getFormShowParameter().getCustomParam("showStructProjectType"))
                    .map(Object::toString).orElse("1010");
            getView().getPageCache().put("STRUCT_PROJECT_KEY", structProjectId);
            return structProjectId;
        }
    }

    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    /**
     * The struct project id goes to every hrcs permission call, so cached permission results are
     * only valid for the project they were fetched with.
     */
    private Map<String, Object> getStructProjectCustomInParam() {
        Map<String, Object> map = new HashMap<>();
        map.put("hr_dataperm_structprojectid_prop_boid",
                Lists.newArrayList(Long.parseLong(getStructProjectId())));
        return map;
    }

    /**
     * Reuses the cached real root number only when it is non-empty and its cached date equals
     * queryDate under Date.equals, that is to the millisecond. Otherwise the isroot row for the
     * date and project is queried. When no row is found, the cached value is returned as it was.
     */
    protected String getRealRootOrgStructLongNumber(AbstractFormPlugin plugin, Date queryDate) {
        String realRootOrgStructLongNumber = plugin.getPageCache().get("real_rootorg_structlongnumber");
        String queryDateStr = plugin.getPageCache().get(CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER_DATE);
        if (!StringUtils.isEmpty(queryDateStr)) {
            try {
                Date datefield = HRDateTimeUtils.parseDate(queryDateStr, "yyyy-MM-dd");
                if (datefield.equals(queryDate) && !HRStringUtils.isEmpty(realRootOrgStructLongNumber)) {
                    return realRootOrgStructLongNumber;
                }
            } catch (ParseException ignored) {
            }
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter rootFilter = new QFilter("isroot", "=", "1");
        QFilter baseCommonFilterWithDate = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
        QFilter structFilter = new QFilter("structproject", "=", Long.parseLong(getStructProjectId()));
        DynamicObject[] rootOrgTeam = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{rootFilter, baseCommonFilterWithDate, structFilter});
        if (rootOrgTeam != null && rootOrgTeam.length > 0) {
            realRootOrgStructLongNumber = rootOrgTeam[0].getString("structlongnumber");
            plugin.getPageCache().put("real_rootorg_structlongnumber", realRootOrgStructLongNumber);
            plugin.getPageCache().put(CACHE_REAL_ROOT_ORG_STRUCT_LONG_NUMBER_DATE, HRDateTimeUtils.format(queryDate, "yyyy-MM-dd"));
        }

        return realRootOrgStructLongNumber;
    }

    /**
     * Same caching pattern as getPermOrgResult, but calls "getUserAdminOrgsWithSub", which also
     * reports per org whether sub orgs are included.
     */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub(AbstractFormPlugin plugin, IFormView view) {
        String orgResultString = plugin.getPageCache().get(CACHE_PERM_ORG_RESULT_WITHSUB);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return (AuthorizedOrgResultWithSub)SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
        } else {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            String permEntityId = "homs_orgchart_new";
            String permItemId = "47150e89000000ac";
            permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
            String appId = getAppIdWithDealThirdApp(formShowParameter, permEntityId);
            Long userId = RequestContext.get().getCurrUserId();
            AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getUserAdminOrgsWithSub", new Object[]{userId, appId, permEntityId, permItemId, "boid", this.getStructProjectCustomInParam()});
            plugin.getPageCache().put(CACHE_PERM_ORG_RESULT_WITHSUB, SerializationUtils.toJsonString(permResult));
            return permResult;
        }
    }

    /**
     * Finds the root of the left tree. It loads the rows visible to the user under the real root,
     * asks OrgTreeUtils for the common prefix of their struct long numbers, and returns the row at
     * that prefix. It returns null when nothing is visible or the prefix is empty.
     */
    public DynamicObject getRootNodeDynamicObj(QFilter qFilter, List<String> orgIds, Date queryDate) {
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        List<QFilter> filters = new ArrayList<>();
        filters.add(qFilter);
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            filters.add(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, getStructProjectId()));
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            filters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        }

        QFilter realRootOrgStructLongNumberFilter = OrgChartServiceHelper.getRealRootOrgStructLongNumberQFilter(this.getRealRootOrgStructLongNumber(this, queryDate));
        if (realRootOrgStructLongNumberFilter != null) {
            filters.add(realRootOrgStructLongNumberFilter);
        }

        DynamicObjectCollection structOrgCollection = serviceHelper.queryOriginalCollection(selectFields, filters.toArray(new QFilter[0]));
        if (null != structOrgCollection && structOrgCollection.size() != 0) {
            List<String> structLongNumberList = new ArrayList(16);
            structOrgCollection.forEach((dyn) -> {
                String structLongNumber = dyn.getString("structlongnumber");
                structLongNumberList.add(structLongNumber);
            });
            String commonPrefixStructLongNumber = OrgTreeUtils.getCommonPrefixStructLongNumber(structLongNumberList);
            QFilter structLongNumberFilter = new QFilter("structlongnumber", "=", commonPrefixStructLongNumber);
            if (HRStringUtils.isEmpty(commonPrefixStructLongNumber)) {
                return null;
            } else {
                return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{structLongNumberFilter, qFilter});
            }
        } else {
            return null;
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // Called when a tree node is expanded. Placeholder nodes have nothing to load; the virtual
        // node reloads every org outside the main tree; any other id must parse as a long and gets
        // its direct children.
        String id = (String)event.getNodeId();
        String queryOrgIds = this.getPageCache().get("queryOrgId");
        Date queryDate = this.getDate();
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(queryDate);
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id) || "notInit100000".equals(id)) {
            return;
        }
        if ("virtual100000".equals(id)){
            defaultFilter.and(buildStructProjectFilter());
            OrgChartTreeNode virtualNode = getAllOrgNoParentVirtualNodes(defaultFilter, JSONObject.parseArray(queryOrgIds, String.class), queryDate);
            TreeNode treeNode = this.getTreeListView().getTreeModel().getRoot().getTreeNode(id);
            treeNode.setChildren(virtualNode.getChildren());
            // The model root is set again after the children change.
            this.getTreeListView().getTreeModel().setRoot(this.getTreeListView().getTreeModel().getRoot());
        }else {
            DynamicObjectCollection treeViewCollection = getTreeViewCollection(defaultFilter, Long.parseLong(id), JSONObject.parseArray(queryOrgIds, String.class), queryDate);
            Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, queryDate);
            List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(defaultFilter, treeViewCollection, orgTeamIdOrgTypeMap, queryDate);
            List<TreeNode> treeNodes = OrgChartServiceHelper.sortTreeNodes(chartTreeNodeList);
            TreeNode treeNode = this.getTreeListView().getTreeModel().getRoot().getTreeNode(id);
            treeNode.setChildren(treeNodes);
            this.getTreeListView().getTreeModel().setRoot(this.getTreeListView().getTreeModel().getRoot());
        }
    }

    /**
     * Direct children of one parent, with permission, struct project and org conditions, ordered
     * by index and then number.
     */
    public DynamicObjectCollection getTreeViewCollection(QFilter qFilter, long parentId, List<String> orgIds, Date queryDate) {
        QFilter orgFilter = new QFilter("parentorgteam.id", "=", parentId);
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            orgFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, getStructProjectId()));
        }
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[]{orgFilter, qFilter, this.buildStructProjectFilter(), OrgChartServiceHelper.getOrgFilter(orgIds)}, "index asc,orgteam.number asc");
    }

    @Override
    public void search(SearchEnterEvent evt) {
        TreeView treeView = this.getTreeListView().getTreeView();
        String searchText = evt.getText();
        TreeNode rootNode = this.getTreeModel().getRoot();
        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        // Search state is cached under keys prefixed with the page id: the last text, the matches,
        // the node list being stepped through and the next index.
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List treeNodes;
        Date queryDate = this.getDate();
        String structProjectId = this.getStructProjectId();
        // Repeating the same text while matches are cached reuses the node list, so Enter steps to
        // the next match instead of searching again.
        if ((oldSearchText == null || oldSearchText.equals(searchText)) && !StringUtils.isBlank(matchNodesCache)) {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = (List)SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            // A new text searches the nodes already in the tree model and resets the cached
            // matches and the index to 0.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }

        // When nothing loaded matches, orgs are looked up by name in the database at the query
        // date, with org and permission conditions. The branch of the first hit is loaded and its
        // chart drawn; with no hit the tree is searched again and a "not found" tip is shown.
        if (treeNodes.isEmpty()) {
            // not loaded in the tree yet: look it up in the database and build its branch
            String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            QFilter orgTeamLikeFilter = new QFilter("orgteam.name", "like", "%" + searchText + "%");
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                orgTeamLikeFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, structProjectId));
            }
            String queryOrgIds = this.getPageCache().get("queryOrgId");
            QFilter[] filters = new QFilter[]{orgTeamLikeFilter, OrgChartServiceHelper.getDefaultFilter(queryDate), OrgChartServiceHelper.getOrgFilter(JSONObject.parseArray(queryOrgIds, String.class))};
            DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(selectFields, filters);
            if (!ArrayUtils.isEmpty(dynamicObjects)) {
                this.searchBuildTree(selectFields, serviceHelper, dynamicObjects[0], JSONObject.parseArray(queryOrgIds, String.class), queryDate);
                SearchChartData searchChartData = getSearchChartData(structProjectId);
                searchChartData.setCurrentOrgChartRootNodeId(dynamicObjects[0].getString("orgteam.id"));
                nodeClick(dynamicObjects[0].getString("orgteam.boid"), this.getTreeListView().getTreeView(), searchChartData, "queryTreeNodeData", null);
            } else {
                treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes, 100);
                pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "StandardTreeListPlugin_6", "bos-form-core", new Object[0]));
            }
        } else {
            // Steps through the matches: with three matches the stored index runs 0, 1, 2, reaches
            // 3, and the next search wraps back to 0. Each step focuses the node and fires a node
            // click.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }

                this.focusNode(treeView, rootNode, (TreeNode)treeNodes.get(indexCache));
                treeView.treeNodeClick(((TreeNode)treeNodes.get(indexCache)).getParentid(), ((TreeNode)treeNodes.get(indexCache)).getId());
                ++indexCache;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                this.focusNode(treeView, rootNode, (TreeNode)treeNodes.get(0));
                treeView.treeNodeClick(((TreeNode)treeNodes.get(0)).getParentid(), ((TreeNode)treeNodes.get(0)).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }

            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Rebuilds the current conditions from the page cache. The date falls back to now when parsing
     * fails, and extended filters are only added when their cached value is non-empty.
     */
    private SearchChartData getSearchChartData(String structProjectId) {
        Date dateField = new Date();
        try {
            dateField = HRDateTimeUtils.parseDate(this.getPageCache().get("datefield"));
        } catch (ParseException exception) {
            LOG.error("getSearchChartData parse Date error");
        }
        SearchChartData schemeSearchChartData = new SearchChartData();
        schemeSearchChartData.setAdminOrgTypes(JSONObject.parseArray(this.getPageCache().get("queryAdminOrgTypes"), String.class));
        schemeSearchChartData.setDateField(dateField);
        schemeSearchChartData.setOrgs(JSONObject.parseArray(this.getPageCache().get("queryOrgId"), String.class));
        schemeSearchChartData.setCurrentOrgChartRootNodeId(this.getPageCache().get("CURRENT_NODE_ID"));
        schemeSearchChartData.setCoopRelTypes(JSONObject.parseArray(this.getPageCache().get("queryCooprelTypes"), String.class));
        List<ChartFilterConfig> chartFilterConfigList = NewChartHelper.getChartFilterConfigList(OrgChartConstants.ORG_CARDDISSION);
        schemeSearchChartData.setChartFilterConfigs(chartFilterConfigList);
        schemeSearchChartData.getChartFilterConfigs().stream().filter(filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber()))
                .forEach(config -> {
                    String value = this.getPageCache().get(config.getNumber());
                    if (value != null && value.length() != 0){
                        schemeSearchChartData.getExtSearchData().put(config.getNumber(), JSONObject.parseArray(value, String.class));
                    }
                });
        return schemeSearchChartData;
    }

    /**
     * Loads into the tree the branch leading to a node not yet present. Nothing happens when the
     * node is already loaded or no ancestor already in the tree is found.
     */
    private void searchBuildTree(String selectFields, HRBaseServiceHelper serviceHelper, DynamicObject dynamicObject, List<String> orgIds, Date queryDate) {
        String structLongNumber = dynamicObject.getString("structlongnumber");
        TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(dynamicObject.getString("orgteam.boid"));
        if (treeNode == null) {
            QFilter qFilter = OrgChartServiceHelper.getDefaultFilter(queryDate);
            // load the levels between the nearest ancestor already in the tree and the node, plus the node's siblings
            String topParentStructLongNumber = OrgChartServiceHelper.findTopParentStructLongNumber(structLongNumber, this.getTreeModel(), qFilter);
            if (!StringUtils.isEmpty(topParentStructLongNumber)) {
                // The ancestor's segment count is its level, so for ancestor "1!2" and a node at
                // level 5, the rows at levels 3 and 4 under "1!2" are loaded.
                int treeMaxLevel = topParentStructLongNumber.split("!").length;
                QFilter topParentStructLongNumberFilter = new QFilter("structlongnumber", "like", topParentStructLongNumber + "%");
                Set<QFilter> qFilters = new HashSet<>();
                qFilters.add(qFilter);
                qFilters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
                qFilters.add(new QFilter("level", ">", treeMaxLevel));
                qFilters.add(new QFilter("level", "<", dynamicObject.getInt("level")));
                qFilters.add(topParentStructLongNumberFilter);
                DynamicObjectCollection belongAdminOrgStructCollection = getBuildTreeDynamicObjects(qFilters, queryDate);
                // Siblings of the node (same parent org team) are added, so its level is complete
                // when shown.
                QFilter parentOrgTeamFilter = new QFilter("parentorgteam.id", "=", dynamicObject.getLong("parentorgteam"));
                QFilter[] peerOrgsFilters = new QFilter[]{parentOrgTeamFilter, qFilter, OrgChartServiceHelper.getOrgFilter(orgIds)};
                AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
                if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                    parentOrgTeamFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, getStructProjectId()));
                }

                DynamicObjectCollection peerOrgs = serviceHelper.queryOriginalCollection(selectFields, peerOrgsFilters);
                belongAdminOrgStructCollection.addAll(peerOrgs);
                // Ancestors are filled in under the top ancestor, which is then built as the root
                // of the new nodes; they are attached only when that ancestor is in the tree
                // model.
                DynamicObjectCollection dynamicObjectCollection = this.queryTreeDynamicObjects(this.buildStructProjectFilter().and(qFilter), topParentStructLongNumber, belongAdminOrgStructCollection);
                DynamicObject topParentOrg = serviceHelper.queryOriginalOne(selectFields, new QFilter[]{new QFilter("structlongnumber", "=", topParentStructLongNumber), qFilter});
                List<OrgChartTreeNode> orgChartTreeNodes = this.getOrgChartChildTreeNode(this.buildStructProjectFilter().and(qFilter), topParentOrg, dynamicObjectCollection);
                OrgChartTreeNode root = orgChartTreeNodes.get(orgChartTreeNodes.size() - 1);
                if (this.getTreeModel().getRoot().getTreeNode(root.getId()) != null) {
                    TreeNode rootNode = this.getTreeModel().getRoot().getTreeNode(root.getId());
                    OrgChartServiceHelper.addChildNodes(rootNode, orgChartTreeNodes);
                    this.getTreeListView().getTreeModel().setRoot(this.getTreeListView().getTreeModel().getRoot());
                }
            }
        }
    }

    /**
     * Opens a node: loads its branch in the tree, focuses it and sends the chart. Placeholder ids
     * are ignored; the virtual node only expands and ends with a "no data" message. Any other id
     * must parse as a long.
     */
    private void nodeClick(String currentNodeId, TreeView tv, SearchChartData searchChartData, String dataFlag, Map<String, Object> queryShowParams) {
        if ("notInit100000".equals(currentNodeId) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(currentNodeId)) {
            return;
        }
        searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        defaultFilter.and(this.buildStructProjectFilter());
        DynamicObject rootDyn;
        if ("virtual100000".equals(currentNodeId)) {
            // the virtual node only expands its children
            searchChartData.setCurrentOrgChartRootNodeId(null);
            this.expandVirtualNode(defaultFilter, searchChartData.getOrgs(), searchChartData.getDateField());
            rootDyn = null;
        }else {
            rootDyn = this.getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        }
        OrgChartTreeNode orgChartRootNode = null;
        boolean hasOrgPerm = true;
        String showErrorInfo = "";
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        // A node that exists at the date and conditions but is not in the permission list still
        // gets its tree branch, but no chart, and the message names the org.
        if (rootDyn != null) {
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                List<Long> permOrgIds = this.getPermOrgs(this);
                if (!permOrgIds.contains(Long.parseLong(currentNodeId))) {
                    hasOrgPerm = false;
                    showErrorInfo = String.format(ResManager.loadKDString("您没有“%s”的数据权限，请点击其他组织。", "OrgChartPlugin_8", "odc-homs-formplugin", new Object[0]), rootDyn.getString("name"));
                }
            }
            QFilter leftQFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
            leftQFilter.and(this.buildStructProjectFilter());
            // The node's freshly loaded children replace the ones in the tree, and the nodes
            // outside the main tree are hung under the tree root again.
            OrgChartTreeNode leftRootNode = this.getLeftTreeNodes(leftQFilter, rootDyn, searchChartData.getOrgs(), searchChartData.getDateField());
            if (this.getTreeModel().getRoot().getTreeNode(leftRootNode.getId()) != null) {
                TreeNode rootNode = this.getTreeModel().getRoot().getTreeNode(leftRootNode.getId());
                if (!CollectionUtils.isEmpty(leftRootNode.getChildren())) {
                    rootNode.setChildren(leftRootNode.getChildren());
                } else {
                    rootNode.setChildren(null);
                }

                TreeNode root = this.getTreeListView().getTreeModel().getRoot();
                this.setVirtualNode(this.getAllOrgNoParentVirtualNodes(defaultFilter, searchChartData.getOrgs(), searchChartData.getDateField()), root);

                this.getTreeListView().getTreeModel().setRoot(root);
            }

            this.getTreeModel().setCurrentNodeId(currentNodeId);
            this.focusNode(tv, treeListView.getTreeModel().getRoot(), treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId));

            if (hasOrgPerm) {
                defaultFilter.and(this.buildStructProjectFilter());
                orgChartRootNode = this.getRightOrgChartRootNode(defaultFilter, searchChartData, leftRootNode.getId());
            }

            // A chart root that fails the search conditions is dropped, so the message alone is
            // sent.
            if (orgChartRootNode != null && !OrgChartNewServiceHelper.isMatchConditionNew(orgChartRootNode, searchChartData)) {
                orgChartRootNode = null;
            }
        }else {
            if ("virtual100000".equals(currentNodeId)){
                hasOrgPerm = false;
                showErrorInfo = ResManager.loadKDString("本节点无数据，请点击其它组织。", "OrgChartPlugin_32", "odc-homs-formplugin", new Object[0]);
            }else {
                hasOrgPerm = false;
                TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
                showErrorInfo = String.format(ResManager.loadKDString("您没有“%s”的数据权限，请点击其他组织。", "OrgChartPlugin_8", "odc-homs-formplugin", new Object[0]), treeNode != null ? treeNode.getText() : "");
            }
        }


        if (orgChartRootNode != null) {
            OrgChartServiceHelper.findTreeNode(orgChartRootNode, searchChartData, true);
            String currentRootParentOrg = OrgChartServiceHelper.getAdminOrgOrg(defaultFilter, orgChartRootNode.getParentid());

            OrgChartServiceHelper.setNodeIsUphole(orgChartRootNode, permOrgResultWithSub, permOrgResultWithSub.isHasAllOrgPerm() ? new ArrayList<>() : this.getPermOrgs(this), currentRootParentOrg, searchChartData);
            this.getPageCache().put("CURRENT_NODE_ID", currentNodeId);
        }

        CustomControl customcontrolap = (CustomControl)this.getView().getControl("customcontrolap");
        String structProjectId = getStructProjectId();
        // on init, the permission result is taken from the default struct project 1010
        if ("init".equals(dataFlag)){
            // The project-1010 result is fetched with the permission cache removed before and
            // after, so it is not stored under the page's own project and later calls fetch that
            // one again.
            if (!"1010".equals(getStructProjectId())){
                this.getPageCache().remove(CACHE_PERM_ORG_RESULT_WITHSUB);
                this.getView().getPageCache().put("STRUCT_PROJECT_KEY","1010");
                permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
                this.getView().getPageCache().put("STRUCT_PROJECT_KEY",structProjectId);
                this.getPageCache().remove(CACHE_PERM_ORG_RESULT_WITHSUB);
            }
        }
        // NewChartHelper.setDataNodeClick sends the chart, the message and the permission result
        // to the control under the data flag.
        NewChartHelper.setDataNodeClick(this.getView(), searchChartData, dataFlag, orgChartRootNode,showErrorInfo,customcontrolap,structProjectId,permOrgResultWithSub);
    }


    /**
     * Builds the chart tree for a root org, or returns null for an empty id or an org not found.
     * When the coop rel types do not include "1010", the cooperation graph is used instead of the
     * structure subtree.
     */
    protected OrgChartTreeNode getRightOrgChartRootNode(QFilter qFilter, SearchChartData searchChartData, String firstPermOrgNodeId) {
        if (StringUtils.isEmpty(firstPermOrgNodeId)) {
            return null;
        } else {
            DynamicObject rootNodeDynamicObj = this.getRootDynByRootId(qFilter, Long.parseLong(firstPermOrgNodeId));
            if (rootNodeDynamicObj == null) {
                return null;
            } else {
                OrgChartTreeNode rootNode;
                if (!searchChartData.getCoopRelTypes().contains("1010")) {
                    rootNode = getOtherCoopRelOrgChartNode(searchChartData, firstPermOrgNodeId);
                } else {
                    int rootLevel = rootNodeDynamicObj.getInt("level");
                    AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
                    List<String> structLongNumberList = new ArrayList(16);
                    List<Long> orgIdWithOutSub = new ArrayList(16);
                    String structProjectId = getStructProjectId();
                    OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList, searchChartData.getDateField(), structProjectId);
                    structLongNumberList = (List)structLongNumberList.stream().map((dy) -> {
                        return dy + "%";
                    }).collect(Collectors.toList());
                    Map<Integer, Long> levelAndOrgCountMap = OrgChartServiceHelper.getLevelAndOrgCountByRootOrg(rootNodeDynamicObj.getInt("level"), rootNodeDynamicObj.getString("structlongnumber"), this.getDate(), orgIdWithOutSub, structLongNumberList, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), searchChartData.getOrgs(), structProjectId);
                    // More than 3000 orgs on the level right below the root shows a tip that the
                    // show level is set to 1; with the root at level 2, a count of 3500 at level 3
                    // triggers it.
                    if (levelAndOrgCountMap.getOrDefault(rootLevel + 1, 0L) > 3000L) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("组织数量较多，为保证您的使用体验，已自动将显示层级调整为“%s”。", "OrgChartPlugin_12", "odc-homs-formplugin", new Object[0]), 1));
                    }

                    rootNode = this.getOrgChartTreeNode(searchChartData, rootNodeDynamicObj, false);
                }

                // An empty child list is replaced by null.
                if (rootNode.getChildren() != null && rootNode.getChildren().size() == 0) {
                    rootNode.setChildren((List)null);
                }

                return rootNode;
            }
        }
    }

    /**
     * Builds the structure subtree; only chart trees (isLeftTree false) get their show fields
     * filled.
     */
    private OrgChartTreeNode getOrgChartTreeNode(SearchChartData searchChartData, DynamicObject rootDyn, boolean isLeftTree) {
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        defaultFilter.and(this.buildStructProjectFilter());
        DynamicObjectCollection treeViewCollection = this.getTreeViewCollection(defaultFilter, rootDyn.getInt("level"), rootDyn.getString("structlongnumber"), isLeftTree, searchChartData.getOrgs(), searchChartData.getDateField());
        List<OrgChartTreeNode> treeNodes = this.getOrgChartChildTreeNode(defaultFilter, rootDyn, treeViewCollection);
        OrgChartTreeNode rootNode = treeNodes.get(treeNodes.size() - 1);
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        if (!isLeftTree) {
            this.setShowFieldInfos(treeNodes, searchChartData, rootNode);
        }

        return rootNode;
    }

    /**
     * The first node returned is the root, and MAX_LEVEL_KEY is set from the depth that
     * OrgChartServiceHelper.calculateLevel reports for the graph.
     */
    private OrgChartTreeNode getOtherCoopRelOrgChartNode(SearchChartData searchChartData, String currentNodeId) {
        List<OrgChartTreeNode> treeNodes = this.getOtherCooprelTypeOrgNodes(searchChartData, currentNodeId);
        OrgChartTreeNode rootNode = treeNodes.get(0);
        this.setShowFieldInfos(treeNodes, searchChartData, rootNode);
        int mavLevel = OrgChartServiceHelper.calculateLevel(rootNode);
        this.getPageCache().put("MAX_LEVEL_KEY", String.valueOf(mavLevel));
        return rootNode;
    }

    /**
     * Enabled card configs of the org dimension are gathered as a map from entity identifier to
     * field identifiers, and the show fields are set once for each group of nodes sharing an
     * otclassify value.
     */
    private void setShowFieldInfos(List<OrgChartTreeNode> chartTreeNodeList, SearchChartData searchChartData, OrgChartTreeNode treeNode) {
        Map<String, List<OrgChartTreeNode>> otclassifyTreeNodesMap = (Map)chartTreeNodeList.stream().collect(Collectors.groupingBy(OrgChartTreeNode::getOtclassify));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");
        QFilter carddimensionFilter = new QFilter("carddimension", "=", OrgChartConstants.ORG_CARDDISSION);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,name,number,carddimension.name,index,sampledate,entityidentifier,fieldidentifier", new QFilter[]{carddimensionFilter, enableFilter});
        Map<String, Set<String>> formIdFieldsMap = new HashMap<>();
        Set<String> entityidentifier;
        for(DynamicObject dyn : dynamicObjects) {
            entityidentifier = formIdFieldsMap.computeIfAbsent(dyn.getString("entityidentifier"), (k) -> {
                return new HashSet();
            });
            entityidentifier.add(dyn.getString("fieldidentifier"));
        }
        String structProjectId = getStructProjectId();
        otclassifyTreeNodesMap.forEach((key, value) -> {
            OrgChartServiceHelper.setTreeNodeShowFieldsNew(formIdFieldsMap, value, treeNode, searchChartData, structProjectId);
        });
    }

    /**
     * Builds the cooperation graph: the relation rows at the date, the per-org show-all flags, the
     * accepted relations, then the ids reachable from the current node, whose structure rows
     * become the graph nodes.
     */
    private List<OrgChartTreeNode> getOtherCooprelTypeOrgNodes(SearchChartData searchChartData, String currentNodeId) {
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        DynamicObjectCollection cooperRelDys = OrgChartServiceHelper.getAllCoopRelInfos(searchChartData.getCoopRelTypes(), searchChartData.getDateField());
        Set<Long> orgIds = (Set)searchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toSet());
        Map<Long, Boolean> orgIdShowAllCoopOrgMap = this.getShowAllCoopOrgFlag(this, orgIds);
        Map<Long, Set<Long>> orgIdCoopOrgIdsAllMap = this.getAcceptCoopRelOrgIds(permOrgResultWithSub, cooperRelDys, orgIdShowAllCoopOrgMap,searchChartData.getOrgs());
        List<Long> coopRelNodeIds = new ArrayList<>();
        Map<Long, Set<Long>> orgIdCoopOrgIdsMap = new HashMap<>();
        OrgChartServiceHelper.findCoopOrgIds(orgIdCoopOrgIdsAllMap, orgIdCoopOrgIdsMap, coopRelNodeIds, Long.parseLong(currentNodeId));
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        DynamicObjectCollection treeViewCollection = getOtherCooprelTypeTreeViewCollection(defaultFilter, coopRelNodeIds);
        List<OrgChartTreeNode> treeNodes = getOtherCoopRelTypeOrgChartChildTreeNode(orgIdCoopOrgIdsMap, treeViewCollection, Long.parseLong(currentNodeId));
        return treeNodes;
    }

    private DynamicObjectCollection getOtherCooprelTypeTreeViewCollection(QFilter qFilter, List<Long> cooprelNodeIds) {
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        QFilter orgFilter = new QFilter("orgteam.boid", "in", cooprelNodeIds);
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[]{orgFilter, qFilter}, "index asc,orgteam.number asc");
    }

    /**
     * Rows are keyed by boid, and a later row replaces an earlier one with the same boid. The node
     * for currentNodeId is built first, so it is the root.
     */
    private List<OrgChartTreeNode> getOtherCoopRelTypeOrgChartChildTreeNode(Map<Long, Set<Long>> orgIdCoopOrgIdsMap, DynamicObjectCollection treeViewCollection, Long currentNodeId) {
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, getDate());
        Map<Long, DynamicObject> orgIdOrgMap = treeViewCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("orgteam.boid"), dy -> dy, (s1, s2) -> s2));
        List<OrgChartTreeNode> orgChartTreeNodes = new ArrayList<>();
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        List<Long> permOrgs = new ArrayList<>();
        boolean chartAllCooperationOrgParameter = SystemParamHelper.getChartAllCooperationOrgParameter();
        if (chartAllCooperationOrgParameter && !permOrgResultWithSub.isHasAllOrgPerm()) {
            permOrgs = this.getPermOrgs(this);
        }
        DynamicObject rootOrg = orgIdOrgMap.get(currentNodeId);
        OrgChartTreeNode rootNode = OrgChartServiceHelper.wrapTreeNode(rootOrg, orgTeamIdOrgTypeMap);
        orgChartTreeNodes.add(rootNode);
        OrgChartServiceHelper.buildCoopRelOrgTreeNode(orgIdCoopOrgIdsMap, orgTeamIdOrgTypeMap, orgIdOrgMap, rootNode, orgChartTreeNodes);

        // When the system parameter is on and the user lacks all-org permission, nodes outside the
        // permission list stay in the graph but get isPermOrg 0.
        for (OrgChartTreeNode orgChartTreeNode : orgChartTreeNodes) {
            if (chartAllCooperationOrgParameter && !permOrgResultWithSub.isHasAllOrgPerm() && !permOrgs.contains(Long.parseLong(orgChartTreeNode.getId()))) {
                orgChartTreeNode.setIsPermOrg(0);
            }
        }

        return orgChartTreeNodes;
    }

    /**
     * Maps each coop org team id to the org ids cooperating with it. With permission on all orgs,
     * every relation registers its key, and an org id is added when its org is among the selected
     * orgs.
     */
    private Map<Long, Set<Long>> getAcceptCoopRelOrgIds(AuthorizedOrgResultWithSub permOrgResultWithSub, DynamicObjectCollection cooperRelDys, Map<Long, Boolean> orgIdShowAllCoopOrgMap,List<String> orgIds) {
        Map<Long, Set<Long>> orgIdCoopOrgIdsMap = new HashMap<>();
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            for (DynamicObject dObject : cooperRelDys) {
                Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.getOrDefault(dObject.getLong("cooporgteam.id"), new HashSet<>());
                if (orgIds.contains(dObject.getString("org.org"))){
                    coopOrgIds.add(dObject.getLong("org.id"));
                }
                orgIdCoopOrgIdsMap.put(dObject.getLong("cooporgteam.id"), coopOrgIds);
            }
        } else {
            // Otherwise a selected org is added only if its org has the show-all flag or it is
            // itself permitted, and the key is stored only if the coop team's org has the flag or
            // the coop team is permitted.
            List<Long> permOrgs = this.getPermOrgs(this);
            for (DynamicObject dObject : cooperRelDys) {
                Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.getOrDefault(dObject.getLong("cooporgteam.id"), new HashSet<>());
                if (orgIds.contains(dObject.getString("org.org"))){
                    Boolean isShowAllCoopOrg = orgIdShowAllCoopOrgMap.get(dObject.getLong("org.org"));
                    if (isShowAllCoopOrg != null && isShowAllCoopOrg) {
                        coopOrgIds.add(dObject.getLong("org.id"));
                    } else if (permOrgs.contains(dObject.getLong("org.id"))) {
                        coopOrgIds.add(dObject.getLong("org.id"));
                    }
                }

                Boolean cooporgteamIsShowAllCoopOrg = orgIdShowAllCoopOrgMap.get(dObject.getLong("cooporgteam.org"));
                if (cooporgteamIsShowAllCoopOrg != null && cooporgteamIsShowAllCoopOrg) {
                    orgIdCoopOrgIdsMap.put(dObject.getLong("cooporgteam.id"), coopOrgIds);
                    continue;
                }
                if (permOrgs.contains(dObject.getLong("cooporgteam.id"))) {
                    orgIdCoopOrgIdsMap.put(dObject.getLong("cooporgteam.id"), coopOrgIds);
                }
            }
        }
        return orgIdCoopOrgIdsMap;
    }

    /**
     * The flags are cached per page, so later calls return the cached map whatever orgIds they
     * pass, until removePermPageCache clears it.
     */
    protected Map<Long, Boolean> getShowAllCoopOrgFlag(AbstractFormPlugin plugin, Set<Long> orgIds) {
        String orgIdShowAllCoopOrgMapString = plugin.getPageCache().get(CACHE_SHOW_COOP_ORG);
        if (!HRStringUtils.isEmpty(orgIdShowAllCoopOrgMapString)) {
            Map<Long, Boolean> orgIdShowAllCoopOrgMap = JSONObject.parseObject(orgIdShowAllCoopOrgMapString, new TypeReference<Map<Long, Boolean>>() {});
            return orgIdShowAllCoopOrgMap;
        } else {
            Map<Long, Boolean> orgIdShowAllCoopOrgMap = SystemParamHelper.getBatchOrgParameter(orgIds, "chartshowallcooporg");
            plugin.getPageCache().put(CACHE_SHOW_COOP_ORG, SerializationUtils.toJsonString(orgIdShowAllCoopOrgMap));
            return orgIdShowAllCoopOrgMap;
        }
    }

    /**
     * One structure row for the org with this boid, or null when the filter excludes it.
     */
    public DynamicObject getRootDynByRootId(QFilter qFilter, Long rootId) {
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter[] filters = new QFilter[]{new QFilter("orgteam.boid", "=", rootId), qFilter};
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }


    /**
     * Expands the virtual node with the current list of orgs outside the main tree and focuses it;
     * nothing happens when there are none or the node is not in the tree.
     */
    private void expandVirtualNode(QFilter defaultFilter, List<String> orgs, Date queryDate) {
        OrgChartTreeNode virtualNode = getAllOrgNoParentVirtualNodes(defaultFilter, orgs, queryDate);
        if (virtualNode == null) {
            return;
        }
        TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(virtualNode.getId());
        if (treeNode == null) {
            return;
        }
        treeNode.setChildren(virtualNode.getChildren());
        this.getTreeListView().getTreeModel().setRoot(this.getTreeModel().getRoot());
        this.focusNode(getTreeListView().getTreeView(), this.treeListView.getTreeModel().getRoot(), treeListView.getTreeModel().getRoot().getTreeNode(virtualNode.getId()));
    }

    /**
     * Passed to getTreeNodeListByText while searching; it loads no data and only rewrites the
     * node's type as a string.
     */
    protected void loadChildNodes(TreeNode node) {
        node.setType(node.getType() + "");
    }

    /**
     * Ancestors are expanded first, then the parent is scrolled into view and the node focused; a
     * null node does nothing.
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        if (treeNode != null) {
            this.expandParents(treeView, rootNode, treeNode);
            treeView.showNode(treeNode.getParentid());
            treeView.focusNode(treeNode);
        }

    }

    /**
     * Recurses to the top before expanding, so ancestors open from the root downwards; the node is
     * refreshed when its parent is the root, is missing, or it has no parent.
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode p = rootNode.getTreeNode(parentid);
            if (p != null) {
                this.expandParents(treeView, rootNode, p);
                treeView.expand(parentid);
                if (p == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // Rebuilds the conditions from the page cache and opens the clicked node with the flag
        // "treeNodeClick".
        String currentNodeId = treeNodeEvent.getNodeId().toString();
        SearchChartData searchChartData = getSearchChartData(getStructProjectId());
        searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
        this.nodeClick(currentNodeId, (TreeView)treeNodeEvent.getSource(), searchChartData, "treeNodeClick", null);
    }

}

/*
 * Drives an organization-chart form made of a left tree of administrative orgs and two custom
 * controls: one draws the chart for a chosen root org, the other holds the query panel. Front-end
 * events arrive through customEvent, the tree callbacks and dialog callbacks, become a
 * SearchChartData, and flow into refreshTreeData, queryChart or nodeClick. Those rebuild the tree,
 * build the chart root node and push maps to the controls. State between requests lives only in
 * the page cache: the current SearchChartData as JSON, the queried org ids and date, max level and
 * matched chart style. Data-permission results decide which orgs are loaded, clickable or flagged.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.orgchart.CommonOrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.business.service.proxy.ProxyUtils;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.enums.OrgChartOperateTypes;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.PersonalStyleData;
import kd.hr.homs.common.model.SearchChartData;
import kd.sdk.odc.homs.service.IOrgChartCustomEventService;

/**
 * Implements TreeNodeQueryListener so the tree view calls queryTreeNodeChildren when a node is
 * expanded. The listener is attached in registerListener.
 */
public class OrgChartPlugin extends OrgChartBase implements TreeNodeQueryListener {
    private static final Log LOG = LogFactory.getLog(OrgChartPlugin.class);
    /**
     * HR permission result for the homs_orgchart entity, read once per plugin instance in the
     * constructor. Every checkScheme call receives it, together with the per-request
     * AuthorizedOrgResultWithSub, when saved schemes are validated.
     */
    private HasPermOrgResult permOrg;

    public OrgChartPlugin() {
        permOrg = OrgPermHelper.getHRPermOrg("homs_orgchart");
    }

    /**
     * After the base tree setup, sends client action "u" to the treeview control with
     * labelShowType 1. refreshTreeData sets the same label mode on the root node when it attaches
     * a query-date label.
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        IClientViewProxy service = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("key", "treeview");
        hashMap.put("labelShowType", 1);
        service.addAction("u", hashMap);
    }


    /**
     * Attaches this plugin as the tree's node-query listener. Expanding a node whose children list
     * is empty then reaches queryTreeNodeChildren, which loads that node's children.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.getTreeListView().getTreeView().addTreeNodeQueryListener(this);
    }

    /**
     * On a new page, runs the default-scheme initial load with the flag "initData". That flag
     * becomes the orgChart value in the chart payload and the event key sent to the search
     * control.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        initDataQuery("initData");
    }

    /**
     * Fallback load built from today's default SearchChartData. Its org ids are cached under
     * queryOrgId, the baseline queryChart compares against to decide whether the org scope
     * changed, and the whole view is then rebuilt through refreshTreeData.
     */
    private void refreshTreeByDefaultSearchChartData(QFilter defaultFilter, String dataFlag) {
        SearchChartData searchChartData = OrgChartServiceHelper.getDefaultSearchChartData(new Date());
        this.getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
        refreshTreeData(defaultFilter, dataFlag, searchChartData);
    }

    /**
     * Full rebuild shared by the initial load, refresh, the common-condition query and queryChart
     * when core conditions changed: left tree, selected node, right chart and both control
     * payloads. The query is cached before anything else, the chart root id is filled from the
     * first permitted node before the chart is built, and the chart is post-processed before the
     * payloads are sent.
     */
    private void refreshTreeData(QFilter qFilter, String dataFlag, SearchChartData searchChartData) {
        removePermPageCache(this);
        // Stores the whole query as JSON under CURRENT_SEARCH_CHART_ID. getSearchChartData
        // rebuilds the current query from this entry for later node clicks, uphole, top-node and
        // refresh events.
        this.getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(searchChartData));
        OrgChartTreeNode rootNode = (OrgChartTreeNode) getLeftTreeRootNode(qFilter, searchChartData.getOrgs(), searchChartData.getDateField());
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
        // With all-org permission the permitted-org list is passed as null and the boolean tells
        // the helper that any node qualifies. Otherwise the explicit permitted org ids decide
        // which node in the tree counts as the first permitted one.
        OrgChartTreeNode firstPermOrgNode = OrgChartServiceHelper.findFirstPermOrgNode(rootNode,
                permOrgResultWithSub.isHasAllOrgPerm() ? null : getPermOrgs(this), searchChartData.getOrgs(), permOrgResultWithSub.isHasAllOrgPerm());
        OrgChartTreeNode virtualNode = getAllOrgNoParentVirtualNodes(qFilter, searchChartData.getOrgs(), searchChartData.getDateField());
        // When no real root exists but parentless orgs were found, the virtual node itself becomes
        // the tree root and its first child is the node to select. In every other case the virtual
        // node is offered to setVirtualNode, which hangs a virtual child under the real root.
        if (rootNode == null && virtualNode != null && virtualNode.getChildren().size() > 0) {
            rootNode = virtualNode;
            firstPermOrgNode = (OrgChartTreeNode) rootNode.getChildren().get(0);
        } else {
            this.setVirtualNode(virtualNode, rootNode);
        }
        // Labels shown next to the root node. The list stays empty when the query date is today,
        // so no label is attached in that case.
        List<TreeNodeLabel> labelParaList = new ArrayList<>(10);
        LocalDate searchDate = TreeTemplateHelper.date2LocalDate(searchChartData.getDateField());
        LocalDate today = TreeTemplateHelper.date2LocalDate(new Date());
        // Only a query date that differs from today adds a label. Example: a past query date
        // appears as a grey yyyy-MM-dd label on the root, while a query for today adds nothing.
        if (!searchDate.isEqual(today)) {
            TreeNodeLabel searchDateLabel = new TreeNodeLabel(searchDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "#666666");
            labelParaList.add(searchDateLabel);
        }
        // labelShowType 1 and the label list are set only when a root exists and a label was
        // built, so a query for today leaves the root's label settings untouched.
        if (rootNode != null && !CollectionUtils.isEmpty(labelParaList)) {
            rootNode.setLabelShowType(1);
            rootNode.setLabelPara(labelParaList);
        }
        // Replaces the whole left tree. When either node is missing, the tree shows only the
        // helper's not-initialised node, if the helper returns one.
        setRootNodeToTreeView(rootNode, firstPermOrgNode);
        // Only fills the chart root when the query did not name one, so an explicit root id coming
        // from a scheme or personal style is kept. The first permitted node's boid is used as that
        // root id.
        if (StringUtils.isEmpty(searchChartData.getCurrentOrgChartRootNodeId()) && firstPermOrgNode != null) {
            searchChartData.setCurrentOrgChartRootNodeId(firstPermOrgNode.getBoid());
        }
        // Builds the right-hand chart starting at that root. It returns null when there is no root
        // id or when the org is not found under qFilter.
        OrgChartTreeNode orgChartRootNode = getRightOrgChartRootNode(qFilter, searchChartData,
                searchChartData.getCurrentOrgChartRootNodeId());
        // A chart that fails the query's conditions is discarded. Further down this leads to
        // maxLevel 0 and no data in the chart payload.
        if (!OrgChartServiceHelper.isMatchCondition(orgChartRootNode, searchChartData)) {
            orgChartRootNode = null;
        }
        if (orgChartRootNode != null) {
            // For a kept chart, findTreeNode is applied with the query, then the org of the root's
            // parent is looked up. setNodeIsUphole receives it with the permitted org ids (an
            // empty list when all orgs are permitted) to set each node's uphole state.
            OrgChartServiceHelper.findTreeNode(orgChartRootNode, searchChartData, false);
            String currentRootParentOrg = OrgChartServiceHelper.getAdminOrgOrg(qFilter, orgChartRootNode.getParentid());
            OrgChartServiceHelper.setNodeIsUphole(orgChartRootNode, permOrgResultWithSub,
                    permOrgResultWithSub.isHasAllOrgPerm() ? new ArrayList<>() : getPermOrgs(this),
                    currentRootParentOrg, searchChartData);
            // Selects the chart root in the left tree as well. focusNode expands its ancestors
            // first, and does nothing when the id is not in the tree.
            this.focusNode(this.getTreeListView().getTreeView(), this.getTreeListView().getTreeModel().getRoot(),
                    this.getTreeListView().getTreeModel().getRoot().getTreeNode(orgChartRootNode.getId()));
        }
        // Passing a null query param selects the branch of getQueryShowParams that reads the panel
        // values from searchChartData instead of from a scheme.
        Map<String, Object> currentQueryShowParams = getQueryShowParams(null, searchChartData, null);
        if (orgChartRootNode == null) {
            currentQueryShowParams.put("maxLevel", 0);
        }
        Map<String, Object> result = setDataForCustomControl(dataFlag, orgChartRootNode);
        // Here currentNodeIsNull is taken from the left-tree root. In nodeClick and queryChart the
        // same key reflects the chart node instead.
        currentQueryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(rootNode));
        //组装方案
        List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart",
                RequestContext.get().getUserId(), true, getStructProjectId());
        currentQueryShowParams.put("schemes", schemes);
        result.putAll(currentQueryShowParams);
        // termRemain is a one-shot flag. initDataQuery and refresh set it to "1", it is handed to
        // setTermRemaning here, and it is removed right after so later queries do not pass it on
        // again.
        CommonOrgChartServiceHelper.setTermRemaning(currentQueryShowParams, this.getPageCache().get("termRemain"));
        this.getPageCache().remove("termRemain");
        // customcontrolap1 is the control that receives the search-panel parameters; the chart
        // itself already went to customcontrolap in setDataForCustomControl.
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl(dataFlag, currentQueryShowParams, customcontrol);
    }


    /**
     * Rebuilds the left tree from scratch. A root is installed only when both a root and a node to
     * select exist. Its parent id is blanked so expandParents stops there. The selected node id
     * becomes the model's current node and is cached as CURRENT_NODE_ID.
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
     * Builds the full chart payload: node data, dataFlag under orgChart, code 200 with an empty
     * error, a timestamp, the cached max level and the styles. The matched style is parsed from
     * MATCH_CHART_STYLE_KEY, or style "1001" is loaded when that entry is empty. Its id is cached
     * as currentChartStyleId, or an empty string when no style was found.
     */
    private Map<String, Object> setDataForCustomControl(String dataFlag, TreeNode treeNode) {
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        data.put("data", treeNode);
        data.put("orgChart", dataFlag);
        data.put("code", "200");
        data.put("errorMessage", "");
        data.put("time", System.currentTimeMillis());
        data.put("maxLevel", this.getPageCache().get("MAX_LEVEL_KEY"));
        String chartStyleStr = this.getPageCache().get("MATCH_CHART_STYLE_KEY");
        ChartStyle chartStyle;
        if (StringUtils.isEmpty(chartStyleStr)) {
            chartStyle = OrgChartServiceHelper.getChartStyleById("1001");
        } else {
            chartStyle = JSONObject.parseObject(this.getPageCache().get("MATCH_CHART_STYLE_KEY"), ChartStyle.class);
        }
        this.getPageCache().put("currentChartStyleId", chartStyle != null ? chartStyle.getId() : "");
        data.put("MATCH_CHART_STYLE_KEY", chartStyle);
        // The full style list is parsed from CHART_STYLE_KEY, which getMatchChartStyle writes. The
        // entry may be absent when no styles were loaded for this page yet.
        data.put("CHART_STYLE_KEY", JSONObject.parseArray(this.getPageCache().get("CHART_STYLE_KEY"), ChartStyle.class));
        customcontrol.setData(data);
        return data;
    }

    /**
     * Sends a partial payload to the chart control through the helper. queryChart and nodeClick
     * use it, while setDataForCustomControl builds the full payload itself.
     */
    private void setSimpleDataForCustomControl(String dataFlag, Map<String, Object> data) {
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl(dataFlag, data, customcontrol);
    }


    /**
     * Assembles the initial panel data in three layers: permission-based init params, the display
     * parameters from the scheme or the current query, and the struct project type. The
     * showAllAreas custom parameter counts only when it equals the string "true". One map goes to
     * both controls.
     */
    private void getAndSendResponseParams(boolean isQueryPerm, OrgChartQueryParam orgChartQueryParam,
                                          FilterScheme defaultScheme, String structProjectId, String eventKey) {
        boolean showAllFlag = "true".equals(getView().getFormShowParameter().getCustomParam("showAllAreas"));
        Map<String, Object> initQueryParams = OrgChartServiceHelper.getInitQueryParams(isQueryPerm, structProjectId, showAllFlag);
        Map<String, Object> result = new HashMap(initQueryParams);
        Map<String, Object> queryShowParams = getQueryShowParams(orgChartQueryParam, getSearchChartData(structProjectId), defaultScheme);
        // The struct project type is added to queryShowParams after the first merge, so the second
        // putAll is the one that copies showStructProjectType into result. structProjectId must be
        // numeric for the parse above it.
        result.putAll(queryShowParams);
        queryShowParams.put("showStructProjectType", OrgChartServiceHelper.getStructProjectTypeById(Long.parseLong(structProjectId)));
        result.putAll(queryShowParams);
        sendResponseParams(result, eventKey);
    }

    /**
     * 前台发送参数
     */
    private void sendResponseParams(Map<String, Object> result, String eventKey) {
        // The same map and event key are sent to both the search control customcontrolap1 and the
        // chart control customcontrolap.
        CustomControl customcontrol1 = (CustomControl) this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl(eventKey, result, customcontrol1);
        OrgChartServiceHelper.setSimpleDataForCustomControl(eventKey, result, (CustomControl) this.getView().getControl("customcontrolap"));
    }


    /**
     * @Description 查询参数
     */
    private Map<String, Object> getQueryShowParams(OrgChartQueryParam orgChartQueryParam, SearchChartData searchChartData, FilterScheme defaultScheme) {
        // Builds panel parameters from one of two sources. With no query param they come from
        // searchChartData; with one they come from the scheme and its root org info. maxLevel
        // falls back to "3" when the cache is empty.
        Map<String, Object> result = new HashMap<>();
        String maxLevel = this.getPageCache().get("MAX_LEVEL_KEY");
        maxLevel = StringUtils.isEmpty(maxLevel) ? "3" : maxLevel;
        result.put("maxLevel", maxLevel);
        if (orgChartQueryParam == null) {
            Map<String, Object> currentQueryShowParams = getCurrentQueryShowParams(searchChartData);
            result.putAll(currentQueryShowParams);
        } else {
            Map<String, Object> queryShowParamsByScheme = OrgChartServiceHelper.getQueryShowParamsByScheme(orgChartQueryParam, defaultScheme);
            Date queryDate = OrgChartServiceHelper.getQueryDate(orgChartQueryParam);
            JSONObject showOrgTeam = getShowOrgTeam(orgChartQueryParam.getCurrentOrgChartRootNodeId(), queryDate, orgChartQueryParam.getOrgs());
            result.put("showOrgTeam", showOrgTeam);
            result.putAll(queryShowParamsByScheme);
        }
        // showLevel is capped by maxLevel. Example: showLevel 5 with maxLevel "3" becomes 3,
        // showLevel 2 with maxLevel "4" stays 2. Both branches above must put a showLevel value,
        // since it is read and parsed here.
        result.put("showLevel", Math.min(Integer.parseInt(result.get("showLevel").toString()), Integer.parseInt(maxLevel)));
        return result;
    }

    /**
     * Resolves the chart style in order: the query's own style id, else the cached matched style,
     * else style "1001". The entry for "1004" is stored as virtualorg_style; in the first two
     * branches it is read from the same style lookup, in the cached branch it is loaded alone.
     */
    private Map<String, Object> getCurrentQueryShowParams(SearchChartData searchChartData) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("queryDate", searchChartData.getDateField());
        ChartStyle chartStyle;
        ChartStyle virtualorgStyle;
        if (!StringUtils.isEmpty(searchChartData.getChartStyleId())) {
            Map<String, ChartStyle> styleMap = OrgChartServiceHelper.getChartStyleByIds(searchChartData.getChartStyleId());
            chartStyle = styleMap.get(searchChartData.getChartStyleId());
            virtualorgStyle = styleMap.get("1004");
        } else {
            String chartStyleStr = this.getPageCache().get("MATCH_CHART_STYLE_KEY");
            if (StringUtils.isEmpty(chartStyleStr)) {
                Map<String, ChartStyle> styleMap = OrgChartServiceHelper.getChartStyleByIds("1001");
                chartStyle = styleMap.get("1001");
                virtualorgStyle = styleMap.get("1004");
            } else {
                chartStyle = JSONObject.parseObject(chartStyleStr, ChartStyle.class);
                virtualorgStyle = OrgChartServiceHelper.getChartStyleById("1004");
            }
        }
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        result.put("virtualorg_style", virtualorgStyle);
        // isShowEye is decided from the chosen style and the desensitize fields configured for
        // ORG_CARDDISSION.
        result.put("isShowEye",
                        OrgChartServiceHelper.getIsShowEye(chartStyle, OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.ORG_CARDDISSION)));
        PersonalStyleData personalStyleData = null;
        // The personal style comes from the query's explicit id, or else from the default personal
        // style for the chosen style and the queried orgs. An empty style id is passed when no
        // style was resolved.
        if (!StringUtils.isEmpty(searchChartData.getPersonalStyleId())) {
            personalStyleData = OrgChartServiceHelper.getPersonalStyleById(searchChartData.getPersonalStyleId());
        } else {
            DynamicObject personalStyle = getDefaultPersonalStyle(chartStyle == null ? "" : chartStyle.getId(), searchChartData.getOrgs());
            if (personalStyle != null) {
                // The style's data is stored as JSON in content_tag. The record id is set on the
                // parsed object, so the payload carries which personal style record it came from.
                String content = personalStyle.getString("content_tag");
                personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
                personalStyleData.setId(personalStyle.getString("id"));
            }
        }
        result.put("personalStyle", personalStyleData);
        result.put("hasPersonalStyle", personalStyleData != null ? 1 : 0);
        // An explicit flag on the query wins. Otherwise cache key "0" holds "1" while a personal
        // style is open. Any other value, including an absent entry, maps to 0.
        if (searchChartData.isOpenPersonalStyle() != null) {
            result.put("isOpenPersonalStyle", searchChartData.isOpenPersonalStyle() ? 1 : 0);
        } else {
            String isOpenPersonalStyle = this.getPageCache().get("0");
            result.put("isOpenPersonalStyle", "1".equals(isOpenPersonalStyle) ? 1 : 0);
        }
        result.put("showLevel", searchChartData.getShowLevel());
        // Selected ids arrive as strings and are parsed to Long before being expanded into
        // objects. An empty or null list yields an empty list, so each of these three keys is
        // present as a list.
        if (!CollectionUtils.isEmpty(searchChartData.getTeamOtClassify())) {
            List<Long> otclassifyIds = searchChartData.getTeamOtClassify().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showOtclassifys", OrgChartServiceHelper.getOtClassifys(otclassifyIds));
        } else {
            result.put("showOtclassifys", new ArrayList<>());
        }
        if (!CollectionUtils.isEmpty(searchChartData.getAdminOrgTypes())) {
            List<Long> adminOrgTypeIds = searchChartData.getAdminOrgTypes().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showAdminOrgTypes", OrgChartServiceHelper.getAdminOrgTypes(adminOrgTypeIds));
        } else {
            result.put("showAdminOrgTypes", new ArrayList<>());
        }
        if (!CollectionUtils.isEmpty(searchChartData.getCoopRelTypes())) {
            List<Long> cooprelTypeIds = searchChartData.getCoopRelTypes().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showCooprelTypes", OrgChartServiceHelper.getCoopRelTypes(cooprelTypeIds));
        } else {
            result.put("showCooprelTypes", new ArrayList<>());
        }
        result.put("orgchartdirection", searchChartData.getOrgChartDirection());
        // A blank scheme id sends showScheme as null. Otherwise the scheme is loaded by id through
        // SchemeQuery.
        if (!StringUtils.isEmpty(searchChartData.getSchemeId())) {
            result.put("showScheme", new SchemeQuery().getScheme(searchChartData.getSchemeId()));
        } else {
            result.put("showScheme", null);
        }
        result.put("orgs", OrgChartServiceHelper.getOrgInfo(searchChartData.getOrgs()));
        //组装方案
        List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart",
                RequestContext.get().getUserId(), false, getStructProjectId());
        result.put("schemes", schemes);
        // showOrgTeam stays null when the query has no chart root id.
        JSONObject showOrgTeam = getShowOrgTeam(searchChartData.getCurrentOrgChartRootNodeId(), searchChartData.getDateField(), searchChartData.getOrgs());
        result.put("showOrgTeam", showOrgTeam);
        return result;
    }

    /**
     * Returns null for an empty org id. Otherwise it delegates to OrgChartViewDetailsPlugin for
     * the org's base info at the query date within the given orgs.
     */
    private JSONObject getShowOrgTeam(String currentOrgId, Date queryDate, List<String> orgIds) {
        JSONObject showOrgTeam = null;
        if (!StringUtils.isEmpty(currentOrgId)) {
            showOrgTeam = OrgChartViewDetailsPlugin.getAdminOrgBaseInfo(currentOrgId, queryDate, orgIds);
        }
        return showOrgTeam;
    }

    /**
     * Single entry point for front-end custom events. The event name picks the handler, and the
     * args string, usually JSON, is passed on unchanged. Unknown names fall through to the default
     * case and do nothing.
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        String eventArgs = customEventArgs.getEventArgs();
        String operateName = customEventArgs.getEventName();
        switch (operateName) {
            case "initParamsKey": {
                this.initParams();
                break;
            }
            case "searchChartData": {
                // The args of searchChartData are a complete SearchChartData JSON object.
                SearchChartData searchChartData = JSONObject.parseObject(eventArgs, SearchChartData.class);
                queryChart(searchChartData);
                break;
            }
            case "refreshOrgChart": {
                this.refresh();
                break;
            }
            case "schemeQueryOrgChart": {
                schemeQuery(eventArgs);
                break;
            }
            case "analyseScheme": {
                analyseSchemeById(eventArgs);
                break;
            }
            case "changeQueryCondition": {
                changeQueryCondition(eventArgs);
                break;
            }
            case "commonConditionQuery": {
                // Resets to today's default query. Its date and orgs are cached as the baseline
                // for later change detection, then the view is rebuilt with today's default
                // filter.
                SearchChartData defaultData = OrgChartServiceHelper.getDefaultSearchChartData(new Date());
                this.getPageCache().put("datefield", HRDateTimeUtils.format(defaultData.getDateField(), "yyyy-MM-dd"));
                this.getPageCache().put("queryOrgId", JSONObject.toJSONString(defaultData.getOrgs()));
                refreshTreeData(OrgChartServiceHelper.getDefaultFilter(new Date()), "commonConditionQuery", defaultData);
                break;
            }
            case "nodeUpholeQuery": {
                // When at least one IOrgChartCustomEventService extension is registered, its
                // nodeUpHoleQuery replaces upholeQuery completely. Only with no extension does the
                // built-in path run.
                HRPluginProxy<IOrgChartCustomEventService> pluginProxy = HRPlugInProxyFactory.create(null, IOrgChartCustomEventService.class, IOrgChartCustomEventService.class.getName(), null);
                List<IOrgChartCustomEventService> plugins = pluginProxy.getPlugins();
                if (CollectionUtils.isEmpty(plugins)) {
                    upholeQuery(eventArgs);
                } else {
                    pluginProxy.callReplace(hrPlugin -> {
                        hrPlugin.nodeUpHoleQuery(this, eventArgs);
                        return null;
                    });
                }
                break;
            }
            case "changeTopNodeQuery": {
                changeTopNodeQuery(eventArgs);
                break;
            }
            case "desensitizeInfoQuery":{
                desensitizeInfoQuery(eventArgs);
                break;
            }
            case "changeStructProjectQuery":{
                changeStructProjectQuery(eventArgs);
                break;
            }
            case "initDataQuery":{
                initDataQuery( "initDataQuery");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 初始化取默认方案里面的查询参数
     */
    private void initDataQuery(String dataFlag) {
        // Initial load based on the user's default scheme for homs_adminorgchart in the current
        // struct project. termRemain is set first, so the refresh that follows passes it once. A
        // scheme whose values no longer validate, or no default scheme at all, leads to today's
        // defaults.
        String structProjectId = getStructProjectId();
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultSchemeWithFilter("homs_adminorgchart",
                RequestContext.get().getUserId(), getStructProjectId());
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(new Date());
        this.getPageCache().put("termRemain", "1");
        if (defaultScheme != null) {
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            SearchChartData searchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
            String error = OrgChartServiceHelper.checkScheme(searchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId(), permOrgResultWithSub, this.permOrg, structProjectId);
            if (StringUtils.isNotEmpty(error)) {
                // The last character of the error list is cut off before the list is formatted
                // into the tip, as validateScheme does with the same result.
                error = error.substring(0, error.length() - 1);
                this.getView().showTipNotification(ResManager.loadKDString("当前查询条件中，“%s”选定的值发生变动，无法正常显示，已为您自动切换到常用条件过滤默认的值进行查看。",
                        "OrgChartPlugin_18", "odc-homs-formplugin", error));
                refreshTreeByDefaultSearchChartData(defaultFilter, dataFlag);
            } else {
                queryOrgChartByScheme(orgChartQueryParam, searchChartData, defaultScheme, dataFlag);
            }
        } else {
            refreshTreeByDefaultSearchChartData(defaultFilter, dataFlag);
        }
    }

    /**
     * Returns a person's name for the front end, desensitized or not per isDesensitize, using
     * getDate() as the query date. An empty name is echoed back unchanged. isDesensitize must be
     * present because it is unboxed to int.
     */
    public void desensitizeInfoQuery(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String currentNodeId = jsonObject.getString("currentNodeId");
        String personName = jsonObject.getString("personname");
        int isDesensitize = jsonObject.getInteger("isDesensitize");
        //查询参数
        Date queryDate = this.getDate();
        Map<String, Object> result = new HashMap<>();
        Object resultValue = personName;
        if (!StringUtils.isEmpty(personName)) {
            resultValue = OrgChartServiceHelper.getPersonDesensitizeValue(currentNodeId, personName, isDesensitize, queryDate);
        }
        result.put("personname", resultValue);
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl("desensitizeInfoQuery", result, customcontrol);

    }

    /**
     * Makes a chart node the new top. It needs a non-empty id, permission (checkNodePerm shows a
     * tip otherwise) and the node already in the left tree. Without "1010" among the cooperation
     * types the chart is re-queried and the tree node focused; with it, nodeClick rebuilds tree
     * and chart.
     */
    public void changeTopNodeQuery(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String currentNodeId = jsonObject.getString("currentNodeId");
        // checkNodePerm returns true for an empty id, so the emptiness test that follows is what
        // stops empty ids.
        boolean hasOrgPerm = checkNodePerm(currentNodeId);
        if (!StringUtils.isEmpty(currentNodeId) && hasOrgPerm) {
            //查询参数
            SearchChartData searchChartData = getSearchChartData(getStructProjectId());
            TreeNode treeNode = getTreeListView().getTreeModel().getRoot().getTreeNode(currentNodeId);
            if (treeNode != null) {
                if (!searchChartData.getCoopRelTypes().contains("1010")) {
                    searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
                    queryChart(searchChartData);
                    this.focusNode(this.getTreeListView().getTreeView(), this.treeListView.getTreeModel().getRoot(),
                            this.treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId));
                } else {
                    searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
                    nodeClick(currentNodeId, this.getTreeListView().getTreeView(), searchChartData, "queryTreeNodeData", null);
                }
            }
        }
    }


    /**
     * Moves the chart up one level. Without "1010" the next root comes from
     * getOrgTeamCoopOregTeamId, using the current root and the permissions, and nothing happens
     * when it returns null. With "1010" the parent id from the args must pass checkNodePerm and
     * exist in the tree before it is clicked as the new root.
     */
    private void upholeQuery(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String parentNodeId = jsonObject.getString("parentNodeId");
        //查询参数
        SearchChartData searchChartData = getSearchChartData(getStructProjectId());
        //只要有一个组织是协作组织
        if (!searchChartData.getCoopRelTypes().contains("1010")) {
            // The current root id must be numeric here, since it is parsed for the lookup below.
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
            Long orgTeamCoopOregTeamId = OrgChartServiceHelper.getOrgTeamCoopOregTeamId(Long.parseLong(searchChartData.getCurrentOrgChartRootNodeId()),
                    permOrgResultWithSub, permOrgResultWithSub.isHasAllOrgPerm() ? new ArrayList<>() : getPermOrgs(this), searchChartData);
            if (orgTeamCoopOregTeamId != null) {
                searchChartData.setCurrentOrgChartRootNodeId(String.valueOf(orgTeamCoopOregTeamId));
                queryChart(searchChartData);
                // After querying, the left tree is extended down to the new root if needed and the
                // node is focused.
                buildTreeAndFocusNode(searchChartData, String.valueOf(orgTeamCoopOregTeamId));
            }
        } else {
            boolean hasOrgPerm = checkNodePerm(parentNodeId);
            if (!StringUtils.isEmpty(parentNodeId) && hasOrgPerm) {
                TreeNode treeNode = getTreeListView().getTreeModel().getRoot().getTreeNode(parentNodeId);
                if (treeNode != null) {
                    searchChartData.setCurrentOrgChartRootNodeId(parentNodeId);
                    nodeClick(parentNodeId, this.getTreeListView().getTreeView(), searchChartData, "queryTreeNodeData", null);
                }
            }
        }
    }

    /**
     * True when the id is empty, the user has all-org permission, or the id is among the permitted
     * org ids. Otherwise the org's record is looked up with the current query's date and orgs to
     * name it in a tip, and false is returned. A non-empty id must be numeric.
     */
    private boolean checkNodePerm(String nodeId) {
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        if (StringUtils.isEmpty(nodeId) || permOrgResultWithSub.isHasAllOrgPerm() || getPermOrgs(this).contains(Long.parseLong(nodeId))) {
            return true;
        } else {
            SearchChartData searchChartData = getSearchChartData(getStructProjectId());
            QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
            defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
            DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(nodeId));
            String showErrorInfo = String.format(ResManager.loadKDString("您无“%s”的权限，不可设置为图形顶点。",
                    "OrgChartPlugin_27", "odc-homs-formplugin"), rootDyn.getString("name"));
            this.getView().showTipNotification(showErrorInfo);
            return false;
        }
    }

    /**
     * Runs a saved scheme picked in the panel. A missing scheme only shows a tip. An invalid
     * scheme makes validateScheme open the delete prompt, and its id is cached under schemeId so
     * confirmCallBack can delete it.
     */
    private void schemeQuery(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterScheme scheme = new SchemeQuery().getScheme(schemeId);
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("方案不存在，请切换其它方案进行查询。",
                    "OrgChartPlugin_28", "odc-homs-formplugin"));
        } else {
            OrgChartQueryParam schemeOrgChartQueryParam = OrgChartServiceHelper.analyzeScheme(scheme);
            SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam);
            if (validateScheme(schemeSearchChartData)) {
                queryOrgChartByScheme(schemeOrgChartQueryParam, schemeSearchChartData, scheme, "queryTreeNodeData");
            } else {
                this.getPageCache().put("schemeId", schemeId);
            }
        }

    }

    /**
     * Checks a scheme's query against current permissions and data. On failure it builds a
     * description of the changed fields with a cause line and a hint line, opens the delete
     * prompt, sends queryError to both controls (code 500 to the chart control) and returns false.
     */
    private boolean validateScheme(SearchChartData schemeSearchChartData) {
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
        String errorDesc = OrgChartServiceHelper.checkScheme(schemeSearchChartData, schemeSearchChartData.getCurrentOrgChartRootNodeId(),
                permOrgResultWithSub, this.permOrg, getStructProjectId());
        if (HRStringUtils.isNotEmpty(errorDesc)) {
            // As in initDataQuery, the last character of the helper's text is cut before the
            // explanation is appended.
            errorDesc = errorDesc.substring(0, errorDesc.length() - 1);
            errorDesc = errorDesc + ResManager.loadKDString("发生变动，方案不可查询，可能为以下原因：①没有对应权限 ②字段的值被删除。",
                    "OrgChartPlugin_30", "odc-homs-formplugin") + "\n";
            errorDesc = errorDesc + ResManager.loadKDString("您可删除方案或切换其它方案进行查询。",
                    "OrgChartPlugin_31", "odc-homs-formplugin");
        }
        if (!StringUtils.isEmpty(errorDesc)) {
            showSchemeQueryErrorInfo(errorDesc);
            CustomControl customcontrol1 = (CustomControl) this.getView().getControl("customcontrolap1");
            CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
            OrgChartServiceHelper.setErrorDataForSearchCustomControl("queryError", new HashMap<>(), customcontrol1, " ");
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), customcontrol, "500", " ");
            return false;
        }
        return true;
    }


    /**
     * Panel initialisation for the current struct project with the event key initParamsKey.
     */
    private void initParams() {
        String structProjectId = getStructProjectId();
        initParams("initParamsKey", structProjectId);
    }

    /**
     * Switches the struct project. The new id is cached first, STRUCT_PROJECT_CHANGE_KEY is set so
     * the next queryChart takes its full-rebuild branch, and the cached
     * real_rootorg_structlongnumber entry is dropped before the panel params are re-sent.
     */
    private void changeStructProjectQuery(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String structProjectId = jsonObject.getString("id");
        this.getView().getPageCache().put("STRUCT_PROJECT_KEY", structProjectId);
        this.getView().getPageCache().put("STRUCT_PROJECT_CHANGE_KEY", Boolean.TRUE.toString());
        this.getView().getPageCache().remove("real_rootorg_structlongnumber");
        initParams("changeStructProjectQuery", structProjectId);

    }

    /**
     * The default scheme is looked up with getStructProjectId(), while validation uses the
     * structProjectId argument. In changeStructProjectQuery both are the new id, because that id
     * is cached before this call. If validation fails, scheme and param become null and
     * getAndSendResponseParams falls back to the current query.
     */
    private void initParams(String eventKey, String structProjectId) {
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultSchemeWithFilter("homs_adminorgchart",
                RequestContext.get().getUserId(), getStructProjectId());
        OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
        if (defaultScheme != null) {
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
            String error = OrgChartServiceHelper.checkScheme(schemeSearchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId(),
                    permOrgResultWithSub, this.permOrg, structProjectId);
            if (StringUtils.isNotEmpty(error)) {
                orgChartQueryParam = null;
                defaultScheme = null;
            }
        }
        getAndSendResponseParams(true, orgChartQueryParam, defaultScheme, structProjectId, eventKey);
        // The personal-style flag in cache key "0" is only set here, never cleared;
        // analyseSchemeById, confirmCallBack and getChangeQueryConditionParams are where it is
        // removed.
        if (!HRObjectUtils.isEmpty(orgChartQueryParam) && orgChartQueryParam != null && orgChartQueryParam.isOpenPersonalStyle()) {
            this.getPageCache().put("0", "1");
        }
    }

    /**
     * Reacts to edits in the query panel before a query runs. It computes the personal style, the
     * org to show first and the level limits for the new orgs, date and types, and sends them only
     * to the search control.
     */
    private void changeQueryCondition(String eventArgs) {
        SearchChartData searchChartData = JSONObject.parseObject(eventArgs, SearchChartData.class);
        Map<String, Object> result = new HashMap<>();
        getChangeQueryConditionParams(searchChartData.getOrgs(), searchChartData.getDateField(),
                searchChartData.getCoopRelTypes(), searchChartData.getChartStyleId(), searchChartData.getCurrentOrgChartRootNodeId(), result);
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl("changeQueryCondition", result, customcontrol);
    }

    /**
     * Reloads with the current query but clears the chart root, so refreshTreeData picks the first
     * permitted node again. A chart style that no longer exists is swapped for the best match.
     */
    private void refresh() {
        SearchChartData searchChartData = getSearchChartData(getStructProjectId());
        searchChartData.setCurrentOrgChartRootNodeId(null);
        String chartStyleId = this.checkChartStyleExistAndFindMatchChartStyle(searchChartData.getChartStyleId());
        if (!StringUtils.isEmpty(chartStyleId)) {
            searchChartData.setChartStyleId(chartStyleId);
        }
        this.getPageCache().put("termRemain", "1");
        refreshTreeData(OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField()), "refreshOrgChart", searchChartData);
    }

    /**
     * Fills the panel from a scheme without querying. An invalid scheme returns silently. The
     * personal-style flag is set or cleared to match the scheme. Display params are only included
     * when the scheme resolves a chart style; otherwise an empty map reaches the control.
     */
    private void analyseSchemeById(String eventArgs) {
        Map<String, Object> result = new HashMap<>();
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterScheme scheme = new SchemeQuery().getScheme(schemeId);
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("方案不存在，请切换其它方案进行查询。",
                    "OrgChartPlugin_28", "odc-homs-formplugin"));
        } else {
            OrgChartQueryParam schemeOrgChartQueryParam = OrgChartServiceHelper.analyzeScheme(scheme);
            SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam);
            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, getView());
            String errorDesc = OrgChartServiceHelper.checkScheme(schemeSearchChartData, schemeOrgChartQueryParam.getCurrentOrgChartRootNodeId(),
                    permOrgResultWithSub, this.permOrg, getStructProjectId());
            if (StringUtils.isNotEmpty(errorDesc)) {
                return;
            }
            if (schemeOrgChartQueryParam.isOpenPersonalStyle()) {
                this.getPageCache().put("0", "1");
            } else {
                this.getPageCache().remove("0");
            }

            Map<String, Object> queryShowParamsByScheme = OrgChartServiceHelper.getQueryShowParamsByScheme(schemeOrgChartQueryParam, scheme);
            Date queryDate = OrgChartServiceHelper.getQueryDate(schemeOrgChartQueryParam);
            JSONObject showOrgTeam = getShowOrgTeam(schemeOrgChartQueryParam.getCurrentOrgChartRootNodeId(), queryDate, schemeOrgChartQueryParam.getOrgs());
            Object chartStyle = queryShowParamsByScheme.get("MATCH_CHART_STYLE_KEY");
            if (!HRObjectUtils.isEmpty(chartStyle)) {
                result.put("showOrgTeam", showOrgTeam);
                result.putAll(queryShowParamsByScheme);
            }
            CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
            OrgChartServiceHelper.setSimpleDataForSearchCustomControl("analyseScheme", result, customcontrol);
        }
    }

    /**
     * Runs a validated scheme. It caches the query, orgs and date, finds the scheme's root record,
     * rebuilds the left tree, grafts the branch down to that root with searchBuildTree, and then
     * hands over to nodeClick with the scheme's display params.
     */
    private void queryOrgChartByScheme(OrgChartQueryParam schemeOrgChartQueryParam, SearchChartData schemeSearchChartData,
                                       FilterScheme scheme, String dataFlag) {
        this.getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(schemeSearchChartData));
        this.getPageCache().put("queryOrgId", JSONObject.toJSONString(schemeSearchChartData.getOrgs()));
        this.getPageCache().put("datefield", HRDateTimeUtils.format(schemeSearchChartData.getDateField(), "yyyy-MM-dd"));
        QFilter defaultFilter = OrgChartServiceHelper.getSchemeFilter(schemeOrgChartQueryParam);
        // The virtual node is built before the org and struct project filters are added to
        // defaultFilter, so it is based on the scheme filter alone.
        OrgChartTreeNode virtualNode = getAllOrgNoParentVirtualNodes(defaultFilter,
                schemeOrgChartQueryParam.getOrgs(), schemeSearchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(schemeOrgChartQueryParam.getOrgs()));
        defaultFilter.and(buildStructProjectFilter());
        // The root record is looked up with the org and struct project conditions added to the
        // scheme filter. The scheme must carry a numeric root id.
        DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(schemeSearchChartData.getCurrentOrgChartRootNodeId()));
        // The left tree is built from a fresh scheme filter, without the org condition added
        // above; getLeftTreeRootNode adds its own struct project and custom conditions.
        OrgChartTreeNode rootNode = (OrgChartTreeNode) getLeftTreeRootNode(OrgChartServiceHelper.getSchemeFilter(schemeOrgChartQueryParam),
                schemeSearchChartData.getOrgs(), schemeSearchChartData.getDateField());
        this.setVirtualNode(virtualNode, rootNode);
        // Root and selected node are the same here. nodeClick later moves the current node to the
        // scheme's root.
        this.setRootNodeToTreeView(rootNode, rootNode);
        // Same field list as buildTreeAndFocusNode and search. searchBuildTree reuses it for its
        // sibling and ancestor queries.
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        this.searchBuildTree(selectFields, serviceHelper, rootDyn, schemeSearchChartData.getOrgs(), schemeSearchChartData.getDateField());
        Map<String, Object> queryShowParams = getQueryShowParams(schemeOrgChartQueryParam, null, scheme);
        nodeClick(rootDyn.getString("orgteam.boid"), this.getTreeListView().getTreeView(), schemeSearchChartData, dataFlag, queryShowParams);
    }

    /**
     * Appends a fresh virtual node as the last child of the tree root when one was found. A root
     * without children always gets it. A root that already has a child with id "virtual100000"
     * gets nothing, so repeated calls add no duplicates.
     */
    private void setVirtualNode(OrgChartTreeNode virtualNode, TreeNode rootNode) {
        if (virtualNode != null && rootNode != null) {
            List<TreeNode> children = rootNode.getChildren();
            if (children == null || children.isEmpty()) {
                // The appended node is a new one from getVirtualNode, not the passed virtualNode.
                // Its children are filled later by queryTreeNodeChildren or expandVirtualNode.
                OrgChartTreeNode lastNode = OrgChartServiceHelper.getVirtualNode();
                lastNode.setParentid(rootNode.getId());
                rootNode.addChild(lastNode);
                return;
            }
            Set<String> nodeIds = children.stream().map(node -> node.getId()).collect(Collectors.toSet());
            if (!nodeIds.contains("virtual100000")) {
                OrgChartTreeNode lastNode = OrgChartServiceHelper.getVirtualNode();
                lastNode.setParentid(rootNode.getId());
                rootNode.addChild(lastNode);
            }
        }
    }

    /**
     * @Description 查询图形主方法
     */
    private void queryChart(SearchChartData searchChartData) {
        // Main query. Missing required fields stop it after an error. When date and orgs match the
        // cached baseline and no struct project change is pending, only the chart is rebuilt
        // around the current root. Otherwise the baseline is updated and the whole tree is rebuilt
        // with the root cleared.
        if (checkSearchCharData(searchChartData)) {
            return;
        }
        // A chart style that no longer exists is replaced by the best available match; a null
        // result keeps the id the query carried.
        String chartStyleId = this.checkChartStyleExistAndFindMatchChartStyle(searchChartData.getChartStyleId());
        if (!StringUtils.isEmpty(chartStyleId)) {
            searchChartData.setChartStyleId(chartStyleId);
        }
        // The query is cached before the comparison, so later events read it even when the full
        // rebuild follows.
        this.getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(searchChartData));
        String queryOrgIds = this.getPageCache().get("queryOrgId");
        List<String> orgIds = JSONObject.parseArray(queryOrgIds, String.class);
        // Compares the new date and orgs with getDate() and the org ids cached under queryOrgId.
        boolean isChange = OrgChartServiceHelper.coreQueryConditionIsChange(searchChartData.getDateField(), this.getDate(), searchChartData.getOrgs(), orgIds);
        LOG.info("queryChart isChange = {}", String.valueOf(isChange));
        // Takes the light branch only when nothing changed and the struct project change marker is
        // absent.
        if (!isChange && !HRStringUtils.isNotEmpty(this.getView().getPageCache().get("STRUCT_PROJECT_CHANGE_KEY"))) {
            String isOpenPersonal = this.getPageCache().get("0");
            OrgChartTreeNode currentNode = null;
            // The personal-style branch applies only when cache key "0" is "1" and the query names
            // a style. The style's saved query replaces the incoming one, with its saved root
            // (rootorg.id) and style id copied in. The left tree is then extended to that root.
            if ("1".equals(isOpenPersonal) && !StringUtils.isEmpty(searchChartData.getPersonalStyleId())) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_personalstyle");
                DynamicObject personalStyle = serviceHelper.queryOne("id,name,rootorg,content,content_tag", Long.parseLong(searchChartData.getPersonalStyleId()));
                if (personalStyle != null) {
                    String content = personalStyle.getString("content_tag");
                    PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
                    personalStyleData.setId(personalStyle.getString("id"));
                    personalStyleData.getSearchChartData().setCurrentOrgChartRootNodeId(personalStyle.getString("rootorg.id"));
                    personalStyleData.getSearchChartData().setPersonalStyleId(searchChartData.getPersonalStyleId());
                    searchChartData = personalStyleData.getSearchChartData();
                    LOG.info("queryRootOrgChartData begin.");
                    TreeNode rootOrgChartData = queryRootOrgChartData(searchChartData);
                    currentNode = queryCurrentOrgChartData(rootOrgChartData, searchChartData);
                    if (currentNode != null) {
                        buildTreeAndFocusNode(searchChartData, currentNode.getId());
                    }
                }
            } else {
                LOG.info("queryRootOrgChartData start.");
                TreeNode rootOrgChartData = queryRootOrgChartData(searchChartData);
                currentNode = queryCurrentOrgChartData(rootOrgChartData, searchChartData);
            }
            // Panel params are rebuilt from the effective query, which in the personal-style
            // branch is the style's saved query.
            Map<String, Object> queryShowParams = getQueryShowParams(null, searchChartData, null);
            // With no chart node, maxLevel is forced to 0.
            if (currentNode == null) {
                queryShowParams.put("maxLevel", 0);
            }
            queryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(currentNode));
            //组装方案
            List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart",
                    RequestContext.get().getUserId(), true, getStructProjectId());
            queryShowParams.put("schemes", schemes);
            OrgChartServiceHelper.setSimpleDataForSearchCustomControl("queryTreeNodeData", queryShowParams, (CustomControl) getView().getControl("customcontrolap1"));
            Map<String, Object> resultMap = new HashMap<>(queryShowParams);
            resultMap.put("data", currentNode);
            this.setSimpleDataForCustomControl("queryTreeNodeData", resultMap);
            resultMap.put("operateType", OrgChartOperateTypes.CONDITION_QUERY.getValue());

        } else {
            // A null query date is cached as today's date.
            this.getPageCache().put("datefield", HRDateTimeUtils.format(searchChartData.getDateField() == null
                    ? new Date() : searchChartData.getDateField(), "yyyy-MM-dd"));
            this.getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
            // The root is cleared so refreshTreeData chooses the first permitted node in the new
            // scope.
            searchChartData.setCurrentOrgChartRootNodeId(null);
            refreshTreeData(OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField()), "queryTreeNodeData", searchChartData);
            // The struct project marker is removed after the rebuild, so the next unchanged query
            // takes the light branch.
            this.getView().getPageCache().remove("STRUCT_PROJECT_CHANGE_KEY");
        }

    }

    /**
     * Makes sure the left tree contains the given org by grafting its branch through
     * searchBuildTree, then expands to it and focuses it. An org not found under the date and org
     * filters leaves the tree unchanged. The id must be numeric.
     */
    public void buildTreeAndFocusNode(SearchChartData searchChartData, String currentNodeId) {
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper structureServiceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        if (rootDyn != null) {
            this.searchBuildTree(selectFields, structureServiceHelper, rootDyn, searchChartData.getOrgs(), searchChartData.getDateField());
            this.focusNode(this.getTreeListView().getTreeView(), this.getTreeModel().getRoot(),
                    this.getTreeModel().getRoot().getTreeNode(currentNodeId));
        }
    }


    /**
     * Returns true, meaning stop, when any of date, admin org types, chart style or orgs is
     * missing; it then shows an error and sends queryError to both controls, code 500 to the chart
     * control.
     */
    private boolean checkSearchCharData(SearchChartData searchChartData) {
        String schemeDateFiled = ResManager.loadKDString("查询日期、",
                "OrgChartPlugin_14", "odc-homs-formplugin");
        String schemeAdminOrgTypeFiled = ResManager.loadKDString("行政组织类型、",
                "OrgChartPlugin_15", "odc-homs-formplugin");
        String schemeChartStyle = ResManager.loadKDString("结构图样式、",
                "OrgChartPlugin_21", "odc-homs-formplugin");
        String schemeOrgFiled = ResManager.loadKDString("组织体系管理组织、",
                "OrgChartPlugin_22", "odc-homs-formplugin");
        StringBuilder builder = new StringBuilder();
        if (HRObjectUtils.isEmpty(searchChartData.getDateField())) {
            builder.append(schemeDateFiled);
        }
        if (CollectionUtils.isEmpty(searchChartData.getAdminOrgTypes())) {
            builder.append(schemeAdminOrgTypeFiled);
        }
        if (HRStringUtils.isEmpty(searchChartData.getChartStyleId())) {
            builder.append(schemeChartStyle);
        }
        if (CollectionUtils.isEmpty(searchChartData.getOrgs())) {
            builder.append(schemeOrgFiled);
        }
        if (builder.length() > 0) {
            // Each missing label ends with a separator, and the last character is cut. Example:
            // two missing fields give "label1、label2" instead of "label1、label2、".
            String error = builder.substring(0, builder.length() - 1);
            String tipMessage = ResManager.loadKDString("“%s”不能为空，请检查。",
                    "OrgChartPlugin_16", "odc-homs-formplugin", error);
            this.getView().showErrorNotification(tipMessage);
            OrgChartServiceHelper.setErrorDataForSearchCustomControl("queryError", new HashMap<>(), (CustomControl) this.getView().getControl("customcontrolap1"), " ");
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap<>(), (CustomControl) this.getView().getControl("customcontrolap"), "500", " "
            );
            return true;
        }
        return false;
    }

    /**
     * Builds the whole chart tree around the current root id. It returns null when there is no id,
     * or when the org is missing under the date, orgs and struct project filters.
     */
    private TreeNode queryRootOrgChartData(SearchChartData searchChartData) {
        String currentNodeId = searchChartData.getCurrentOrgChartRootNodeId();
        if (StringUtils.isEmpty(currentNodeId)) {
            return null;
        }
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        defaultFilter.and(buildStructProjectFilter());
        DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        if (rootDyn == null) {
            return null;
        }
        OrgChartTreeNode rootNode;
        // Without "1010" the tree is built from cooperation-relation records. With it, the tree is
        // built from the structure hierarchy below the root.
        if (!searchChartData.getCoopRelTypes().contains("1010")) {
            LOG.info("getOtherCoopRelOrgChartNode begin.");
            rootNode = getOtherCoopRelOrgChartNode(searchChartData, currentNodeId);
        } else {
            LOG.info("getOrgChartTreeNode begin.");
            rootNode = getOrgChartTreeNode(searchChartData, rootDyn, false);
        }
        return rootNode;

    }

    /**
     * Hierarchy chart. It loads descendants within the permitted levels, which also caches
     * MAX_LEVEL_KEY, converts them plus the root to nodes, and wires the children under the root.
     * For the right-hand chart it also applies the matched style's fields.
     */
    private OrgChartTreeNode getOrgChartTreeNode(SearchChartData searchChartData, DynamicObject rootDyn, boolean isLeftTree) {
        LOG.info("getOrgChartTreeNode begin.");
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        defaultFilter.and(buildStructProjectFilter());
        DynamicObjectCollection treeViewCollection = getTreeViewCollection(defaultFilter, rootDyn.getInt("level"),
                rootDyn.getString("structlongnumber"), isLeftTree, searchChartData.getOrgs(), searchChartData.getDateField());
        List<OrgChartTreeNode> treeNodes = getOrgChartChildTreeNode(defaultFilter, rootDyn, treeViewCollection);
        // getOrgChartChildTreeNode appends the root last, so the last element of the list is the
        // root node.
        OrgChartTreeNode rootNode = treeNodes.get(treeNodes.size() - 1);
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        if (!isLeftTree) {
            LOG.info("getOrgChartTreeNode isLeftTree.");
            this.setShowFieldInfos(treeNodes, searchChartData, rootNode);
        }
        return rootNode;
    }


    /**
     * Cooperation chart. The root is the first node of the list returned by
     * getOtherCooprelTypeOrgNodes.
     */
    private OrgChartTreeNode getOtherCoopRelOrgChartNode(SearchChartData searchChartData, String currentNodeId) {
        LOG.info("getOtherCoopRelOrgChartNode begin.");
        List<OrgChartTreeNode> treeNodes = getOtherCooprelTypeOrgNodes(searchChartData, currentNodeId);
        OrgChartTreeNode rootNode = treeNodes.get(0);
        this.setShowFieldInfos(treeNodes, searchChartData, rootNode);
        // After styling, the root's depth from calculateLevel is cached as MAX_LEVEL_KEY,
        // overwriting any value a hierarchy query stored.
        int mavLevel = OrgChartServiceHelper.calculateLevel(rootNode);
        this.getPageCache().put("MAX_LEVEL_KEY", String.valueOf(mavLevel));
        return rootNode;
    }

    /**
     * Maps records by boid, keeping the later record on duplicates. It starts from the current
     * node and lets buildCoopRelOrgTreeNode add related nodes, with the root first. When the
     * all-cooperation-org system parameter is on and the user lacks all-org permission, nodes
     * outside the permitted ids stay in the list and are flagged with isPermOrg 0.
     */
    private List<OrgChartTreeNode> getOtherCoopRelTypeOrgChartChildTreeNode(Map<Long, Set<Long>> orgIdCoopOrgIdsMap, DynamicObjectCollection treeViewCollection,
                                                                            Long currentNodeId) {
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, this.getDate());
        Map<Long, DynamicObject> orgIdOrgMap = treeViewCollection.stream().collect(Collectors.toMap(dy -> dy.getLong("orgteam.boid"), dy1 -> dy1, (s1, s2) -> s2));
        List<OrgChartTreeNode> orgChartTreeNodes = new ArrayList<>();
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, getView());
        List<Long> permOrgs = new ArrayList<>();
        boolean chartAllCooperationOrgParameter = SystemParamHelper.getChartAllCooperationOrgParameter();
        if (chartAllCooperationOrgParameter && !permOrgResultWithSub.isHasAllOrgPerm()) {
            permOrgs = getPermOrgs(this);
        }
        DynamicObject rootOrg = orgIdOrgMap.get(currentNodeId);
        OrgChartTreeNode rootNode = OrgChartServiceHelper.wrapTreeNode(rootOrg, orgTeamIdOrgTypeMap);
        orgChartTreeNodes.add(rootNode);
        OrgChartServiceHelper.buildCoopRelOrgTreeNode(orgIdCoopOrgIdsMap, orgTeamIdOrgTypeMap, orgIdOrgMap, rootNode, orgChartTreeNodes);
        for (OrgChartTreeNode orgChartTreeNode : orgChartTreeNodes) {
            if (chartAllCooperationOrgParameter && !permOrgResultWithSub.isHasAllOrgPerm()
                    && !permOrgs.contains(Long.parseLong(orgChartTreeNode.getId()))) {
                orgChartTreeNode.setIsPermOrg(0);
            }
        }
        return orgChartTreeNodes;
    }

    /**
     * Pipeline: all relation records for the chosen types and date, then the relations accepted
     * under permissions and show-all flags, then findCoopOrgIds collecting the ids reachable from
     * the current node, then their structure records, and finally nodes.
     */
    private List<OrgChartTreeNode> getOtherCooprelTypeOrgNodes(SearchChartData searchChartData, String currentNodeId) {
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, getView());
        DynamicObjectCollection cooperRelDys = OrgChartServiceHelper.getAllCoopRelInfos(searchChartData.getCoopRelTypes(), searchChartData.getDateField());
        Set<Long> orgIds = searchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toSet());
        Map<Long, Boolean> orgIdShowAllCoopOrgMap = this.getShowAllCoopOrgFlag(this, orgIds);
        Map<Long, Set<Long>> orgIdCoopOrgIdsAllMap = getAcceptCoopRelOrgIds(permOrgResultWithSub, cooperRelDys, orgIdShowAllCoopOrgMap, searchChartData.getOrgs());
        List<Long> coopRelNodeIds = new ArrayList<>();
        Map<Long, Set<Long>> orgIdCoopOrgIdsMap = new HashMap<>();
        OrgChartServiceHelper.findCoopOrgIds(orgIdCoopOrgIdsAllMap, orgIdCoopOrgIdsMap, coopRelNodeIds, Long.parseLong(currentNodeId));
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        DynamicObjectCollection treeViewCollection = getOtherCooprelTypeTreeViewCollection(defaultFilter, coopRelNodeIds);
        List<OrgChartTreeNode> treeNodes = getOtherCoopRelTypeOrgChartChildTreeNode(orgIdCoopOrgIdsMap, treeViewCollection, Long.parseLong(currentNodeId));
        return treeNodes;
    }

    /**
     * Maps each cooperating team id (cooporgteam.id) to the linked org ids (org.id). With all-org
     * permission each cooperating team gets an entry, possibly empty, and an org is added when its
     * org.org is a queried org. Without it, an org is added if its org.org allows show-all or
     * org.id is permitted, and the entry is kept if the team's org allows show-all or the team id
     * is permitted.
     */
    private Map<Long, Set<Long>> getAcceptCoopRelOrgIds(AuthorizedOrgResultWithSub permOrgResultWithSub, DynamicObjectCollection cooperRelDys, Map<Long, Boolean> orgIdShowAllCoopOrgMap,
                                                        List<String> orgIds) {
        Map<Long, Set<Long>> orgIdCoopOrgIdsMap = new HashMap<>();
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            for (DynamicObject dObject : cooperRelDys) {
                // getOrDefault returns a new set for an unseen team, and the put below stores it.
                // For a team already in the map the same set is extended.
                Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.getOrDefault(dObject.getLong("cooporgteam.id"), new HashSet<>());
                if (orgIds.contains(dObject.getString("org.org"))) {
                    coopOrgIds.add(dObject.getLong("org.id"));
                }
                orgIdCoopOrgIdsMap.put(dObject.getLong("cooporgteam.id"), coopOrgIds);
            }
        } else {
            List<Long> permOrgs = getPermOrgs(this);
            for (DynamicObject dObject : cooperRelDys) {
                Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.getOrDefault(dObject.getLong("cooporgteam.id"), new HashSet<>());
                if (orgIds.contains(dObject.getString("org.org"))) {
                    // Example without all-org permission: team 7 permitted, org 9 not permitted
                    // and its org.org without show-all. Team 7 is stored with an empty set.
                    Boolean isShowAllCoopOrg = orgIdShowAllCoopOrgMap.get(dObject.getLong("org.org"));
                    if (isShowAllCoopOrg != null && isShowAllCoopOrg) {
                        coopOrgIds.add(dObject.getLong("org.id"));
                    } else if (permOrgs.contains(dObject.getLong("org.id"))) {
                        coopOrgIds.add(dObject.getLong("org.id"));
                    }
                }
                // An entry for an unpermitted team is only stored when the show-all flag of the
                // team's own org is true.
                Boolean cooporgteamIsShowAllCoopOrg = orgIdShowAllCoopOrgMap.get(dObject.getLong("cooporgteam.org"));
                if (cooporgteamIsShowAllCoopOrg != null && cooporgteamIsShowAllCoopOrg) {
                    orgIdCoopOrgIdsMap.put(dObject.getLong("cooporgteam.id"), coopOrgIds);
                } else {
                    if (permOrgs.contains(dObject.getLong("cooporgteam.id"))) {
                        orgIdCoopOrgIdsMap.put(dObject.getLong("cooporgteam.id"), coopOrgIds);
                    }
                }
            }
        }
        return orgIdCoopOrgIdsMap;
    }

    /**
     * Loads the structure records whose org boid is among the reachable ids, ordered by index and
     * then number.
     */
    private DynamicObjectCollection getOtherCooprelTypeTreeViewCollection(QFilter qFilter, List<Long> cooprelNodeIds) {
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,"
                + "parentorgteam,isleaf,enable,orgteam.otclassify,level";
        QFilter orgFilter = new QFilter("orgteam.boid", "in", cooprelNodeIds);
        LOG.info("getOtherCooprelTypeTreeViewCollection orgFilter.and(qFilter)={}", JSONObject.toJSONString(orgFilter.and(qFilter).toString()));
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[]{orgFilter, qFilter}, "index asc,orgteam.number asc");
    }

    /**
     * Finds the current root inside the built chart. It returns null when the node is absent or
     * fails the query conditions. Otherwise it post-processes the node with findTreeNode and the
     * uphole flags, as refreshTreeData does.
     */
    private OrgChartTreeNode queryCurrentOrgChartData(TreeNode rootNode, SearchChartData searchChartData) {
        if (rootNode == null) {
            return null;
        }
        OrgChartTreeNode currentNode = (OrgChartTreeNode) rootNode.getTreeNode(searchChartData.getCurrentOrgChartRootNodeId());
        if (!OrgChartServiceHelper.isMatchCondition(currentNode, searchChartData)) {
            currentNode = null;
        }
        if (currentNode != null) {
            OrgChartServiceHelper.findTreeNode(currentNode, searchChartData, false);
            QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
            String currentRootParentOrg = OrgChartServiceHelper.getAdminOrgOrg(defaultFilter, currentNode.getParentid());
            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
            OrgChartServiceHelper.setNodeIsUphole(currentNode, permOrgResultWithSub,
                    permOrgResultWithSub.isHasAllOrgPerm() ? new ArrayList<>() : getPermOrgs(this),
                    currentRootParentOrg, searchChartData);
        }
        return currentNode;
    }


    /**
     * Only the result of the openOrgTeamF7 selector is handled; other closed forms are ignored
     * here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("openOrgTeamF7".equals(actionId)) {
            afterSelectOrgTeam(closedCallBackEvent);
        }
    }

    /**
     * @Description 更改查询条件
     */
    private void getChangeQueryConditionParams(List<String> orgIds, Date queryDate, List<String> coopreltypes, String chartStyleId,
                                               String currentNodeId, Map<String, Object> result) {
        // Personal style: the default one for the chosen style and orgs. When none exists, the
        // open flag is removed from cache key "0" and both style keys report none.
        DynamicObject personalStyle = getDefaultPersonalStyle(chartStyleId, orgIds);
        if (personalStyle != null) {
            String content = personalStyle.getString("content_tag");
            PersonalStyleData personalStyleData = JSONObject.parseObject(content, PersonalStyleData.class);
            personalStyleData.setId(personalStyle.getString("id"));
            result.put("personalStyle", personalStyleData);
            String isOpenPersonalStyle = this.getPageCache().get("0");
            // True only when the cache holds "1".
            result.put("isOpenPersonalStyle", HRStringUtils.isNotEmpty(isOpenPersonalStyle) && HRStringUtils.equals("1", isOpenPersonalStyle));
        } else {
            result.put("personalStyle", null);
            result.put("isOpenPersonalStyle", false);
            this.getPageCache().remove("0");
        }
        result.put("hasPersonalStyle", personalStyle != null ? 1 : 0);
        QFilter qFilter = OrgChartServiceHelper.getDefaultFilter(queryDate);
        OrgChartTreeNode firstPermOrgNode;
        // Without a root id, the first permitted node of the left tree for the new orgs and date
        // is shown. With a root id, the left-tree node built at that org is shown.
        if (StringUtils.isEmpty(currentNodeId)) {
            OrgChartTreeNode rootNode = (OrgChartTreeNode) getLeftTreeRootNode(qFilter, orgIds, queryDate);
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, this.getView());
            firstPermOrgNode = OrgChartServiceHelper.findFirstPermOrgNode(rootNode,
                    permOrgResultWithSub.isHasAllOrgPerm() ? null : getPermOrgs(this), orgIds, permOrgResultWithSub.isHasAllOrgPerm());
            // Falls back to the first child of the virtual node only when no real root exists.
            if (rootNode == null) {
                rootNode = getAllOrgNoParentVirtualNodes(qFilter, orgIds, queryDate);
                firstPermOrgNode = rootNode != null && rootNode.getChildren().size() > 0 ? (OrgChartTreeNode) rootNode.getChildren().get(0) : null;
            }
        } else {
            // The org record is looked up with the date filter alone, without the org condition.
            DynamicObject rootDyn = getRootDynByRootId(OrgChartServiceHelper.getDefaultFilter(queryDate), Long.parseLong(currentNodeId));
            firstPermOrgNode = rootDyn == null ? null : getLeftTreeNodes(qFilter, rootDyn, orgIds, queryDate);
        }
        JSONObject showOrgTeam = new JSONObject();
        if (firstPermOrgNode != null) {
            showOrgTeam.put("id", firstPermOrgNode.getId());
            showOrgTeam.put("name", firstPermOrgNode.getText());
            showOrgTeam.put("number", firstPermOrgNode.getNumber());
        }
        result.put("showOrgTeam", showOrgTeam);
        // Default levels are showLevel 3 and maxLevel 5. They are only recomputed when the
        // cooperation types include "1010".
        int showLevel = 3;
        int maxLevel = 5;
        if (coopreltypes.contains("1010")) {
            if (firstPermOrgNode != null) {
                DynamicObject rootDyn = getRootDynByRootId(OrgChartServiceHelper.getDefaultFilter(queryDate), Long.parseLong(firstPermOrgNode.getId()));
                String structProjectId = getStructProjectId();
                AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
                List<String> structLongNumberList = new ArrayList<>(16);
                List<Long> orgIdWithOutSub = new ArrayList<>(16);
                OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList, queryDate, structProjectId);
                // Each permitted struct long number becomes a LIKE prefix, e.g. "A!B" becomes
                // "A!B%", matching every number that starts with it.
                structLongNumberList = structLongNumberList.stream().map(dy -> dy + "%").collect(Collectors.toList());
                Set<Integer> levels = OrgChartServiceHelper.calculateQueryLevelsByRootOrg(rootDyn.getInt("level"), rootDyn.getString("structlongnumber"), queryDate, orgIdWithOutSub, structLongNumberList,
                        Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), false, orgIds, structProjectId);
                // Example: 4 permitted levels below the root give maxLevel 5 and showLevel 3,
                // while 1 level gives maxLevel 2 and showLevel 2. Without a node to show, both
                // become 0.
                maxLevel = levels.size() + 1;
                showLevel = Math.min(maxLevel, 3);
            } else {
                showLevel = 0;
                maxLevel = 0;
            }
        }
        result.put("showLevel", showLevel);
        result.put("maxLevel", maxLevel);
    }


    /**
     * Only the first selected row is used. Its team record is read by primary key, and the boid
     * (not the row id) is sent as id, with name and number, to the search control.
     */
    private void afterSelectOrgTeam(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
            DynamicObject orgTeam = serviceHelper.queryOne("id,name,number,boid", selectedRows.get(0).getPrimaryKeyValue());
            if (orgTeam != null) {
                JSONObject orgTeamInfo = new JSONObject();
                orgTeamInfo.put("id", orgTeam.getString("boid"));
                orgTeamInfo.put("name", orgTeam.getString("name"));
                orgTeamInfo.put("number", orgTeam.getString("number"));
                Map<String, Object> data = new HashMap<>();
                data.put("data", orgTeamInfo);
                CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("openOrgTeamF7", data, customcontrol);
            }
        }
    }

    /**
     * Restricts qFilter to the current struct project and any custom filter from ProxyUtils, finds
     * the topmost org for the orgs and date, and builds the left tree under it. It returns null
     * when no root is found. The result of and is not used, so the conditions are applied through
     * qFilter itself.
     */
    protected TreeNode getLeftTreeRootNode(QFilter qFilter, List<String> orgIds, Date queryDate) {
        qFilter.and(buildStructProjectFilter());
        // 自定义组织限制条件
        QFilter customFilter = ProxyUtils.getCustomFilter(getStructProjectId());
        if (customFilter != null) {
            // 增加左侧树查询自定义过滤条件
            qFilter.and(customFilter);
        }
        DynamicObject rootNodeDynamicObj = getRootNodeDynamicObj(qFilter, orgIds, queryDate);
        if (rootNodeDynamicObj == null) {
            return null;
        } else {
            LOG.info("getLeftTreeRootNode rootId={}", rootNodeDynamicObj.getString("orgteam.id"));
            return getLeftTreeNodes(qFilter, rootNodeDynamicObj, orgIds, queryDate);
        }

    }

    /**
     * getLeftTreeNodes 获取左侧树组织节点
     *
     * @param qFilter           过滤条件
     * @param rootNodeDynamicObj 条件下的根组织动态对象
     * @param orgIds            组织ID集合
     * @param queryDate         查询日期
     * @return OrgChartTreeNode
     */
    private OrgChartTreeNode getLeftTreeNodes(QFilter qFilter, DynamicObject rootNodeDynamicObj, List<String> orgIds, Date queryDate) {
        // Passing true for isLeftTree changes the level set calculateQueryLevelsByRootOrg returns.
        // As in getOrgChartTreeNode, the root is the last element of the node list, and no style
        // fields are applied.
        DynamicObjectCollection treeViewCollection = getTreeViewCollection(qFilter, rootNodeDynamicObj.getInt("level"),
                rootNodeDynamicObj.getString("structlongnumber"), true, orgIds, queryDate);
        List<OrgChartTreeNode> treeNodes = getOrgChartChildTreeNode(qFilter, rootNodeDynamicObj, treeViewCollection);
        OrgChartTreeNode rootNode = treeNodes.get(treeNodes.size() - 1);
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        return rootNode;
    }

    /**
     * @Description 获取右侧根组织节点
     */
    protected OrgChartTreeNode getRightOrgChartRootNode(QFilter qFilter, SearchChartData searchChartData, String firstPermOrgNodeId) {
        // Returns null when there is no id or the org is missing under qFilter. Without "1010" it
        // builds the cooperation chart. With it, the org count of each level under the root is
        // checked, then the hierarchy chart is built.
        if (StringUtils.isEmpty(firstPermOrgNodeId)) {
            return null;
        }
        DynamicObject rootNodeDynamicObj = getRootDynByRootId(qFilter, Long.parseLong(firstPermOrgNodeId));
        if (rootNodeDynamicObj == null) {
            return null;
        }
        OrgChartTreeNode rootNode;
        if (!searchChartData.getCoopRelTypes().contains("1010")) {
            rootNode = getOtherCoopRelOrgChartNode(searchChartData, firstPermOrgNodeId);
        } else {
            int rootLevel = rootNodeDynamicObj.getInt("level");
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
            List<String> structLongNumberList = new ArrayList<>(16);
            List<Long> orgIdWithOutSub = new ArrayList<>(16);
            String structProjectId = getStructProjectId();
            OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList, searchChartData.getDateField(), structProjectId);
            // The permission prefixes are built like elsewhere; the counts use getDate() as the
            // date.
            structLongNumberList = structLongNumberList.stream().map(dy -> dy + "%").collect(Collectors.toList());
            Map<Integer, Long> levelAndOrgCountMap = OrgChartServiceHelper.getLevelAndOrgCountByRootOrg(rootNodeDynamicObj.getInt("level"),
                    rootNodeDynamicObj.getString("structlongnumber"), this.getDate(), orgIdWithOutSub, structLongNumberList,
                    Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), searchChartData.getOrgs(), structProjectId);
            // A missing level counts as 0 orgs. Example: root level 2 with 3500 orgs on level 3
            // shows the tip saying the display level was set to 1; exactly 3000 does not.
            if (levelAndOrgCountMap.getOrDefault(rootLevel + 1, 0L) > 3000L) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("组织数量较多，为保证您的使用体验，已自动将显示层级调整为“%s”。",
                        "OrgChartPlugin_12", "odc-homs-formplugin"), 1));
            }
            rootNode = getOrgChartTreeNode(searchChartData, rootNodeDynamicObj, false);
        }
        // Turns an empty child list into null, the same representation getOrgChartTreeNodes gives
        // leaves.
        if (rootNode.getChildren() != null && rootNode.getChildren().size() == 0) {
            rootNode.setChildren(null);
        }
        return rootNode;
    }


    /**
     * getOrgChartChildTreeNode 获取组织子集树节点（包含自身）
     *
     * @param qFilter              条件过滤
     * @param rootNodeDynamicObj    根组织动态对象
     * @param treeViewCollection   从右侧图形获取节点信息Collection
     * @return List<OrgChartTreeNode>
     */
    private List<OrgChartTreeNode> getOrgChartChildTreeNode(QFilter qFilter, DynamicObject rootNodeDynamicObj,
                                                            DynamicObjectCollection treeViewCollection) {
        // Adds the root record to the caller's collection so its org type is resolved with the
        // rest, then wraps every record. A separately built root node from getRootTreeNode is
        // appended last; that is the element callers read as the root.
        Date queryDate = this.getDate();
        treeViewCollection.add(rootNodeDynamicObj);
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, queryDate);
        List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(qFilter, treeViewCollection, orgTeamIdOrgTypeMap,
                queryDate);
        OrgChartTreeNode treeNode = OrgChartServiceHelper.getRootTreeNode(rootNodeDynamicObj, orgTeamIdOrgTypeMap, true);
        if (chartTreeNodeList.size() < 1) {
            treeNode = OrgChartServiceHelper.getRootTreeNode(rootNodeDynamicObj, orgTeamIdOrgTypeMap, false);
        }
        // With company names shown, which is the default, the root text gets the name from
        // ProxyUtils in full-width brackets.
        if (isShowCompanyName()) {
            String treeNodeName = ProxyUtils.getLeftTreeNodeName(Long.parseLong(treeNode.getBoid()), queryDate, getStructProjectId());
            if (HRStringUtils.isNotEmpty(treeNodeName)) {
                // Locale.ROOT keeps the formatting independent of the user's locale. Example: text
                // T and name N give "T（N）".
                String name = String.format(Locale.ROOT, "%s（%s）", treeNode.getText(),
                        treeNodeName);
                treeNode.setText(name);
            }
        }
        chartTreeNodeList.add(treeNode);
        return chartTreeNodeList;
    }


    /**
     * Wraps each record and names the nodes via calculateName. Leaves are decided with one query:
     * all structure rows whose parent is among these ids. When the user lacks all-org permission,
     * that query is restricted to permitted orgs.
     */
    private List<OrgChartTreeNode> getOrgChartTreeNodes(QFilter qFilter, DynamicObjectCollection treeViewCollection,
                                                        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap, Date queryDate) {
        List<Long> orgTeamIds = new ArrayList<>();
        Map<Long, OrgChartTreeNode> orgTeamIdNodeMap = new HashMap<>();
        // The mapping callback also fills orgTeamIds and orgTeamIdNodeMap, which is why the stream
        // runs sequentially from the collection.
        List<OrgChartTreeNode> chartTreeNodeList = treeViewCollection.stream().map(dy -> {
            OrgChartTreeNode orgChartTreeNode = OrgChartServiceHelper.wrapTreeNode(dy, orgTeamIdOrgTypeMap);
            long orgTeamId = Long.parseLong(orgChartTreeNode.getId());
            orgTeamIds.add(orgTeamId);
            orgTeamIdNodeMap.put(orgTeamId, orgChartTreeNode);
            return orgChartTreeNode;
        }).collect(Collectors.toList());
        String structProjectId = getStructProjectId();
        OrgChartServiceHelper.calculateName(chartTreeNodeList, queryDate, structProjectId, isShowCompanyName());
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, getView());
        List<Long> permOrgIds = new ArrayList<>();
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            permOrgIds = getPermOrgs(this);
        }
        if (!CollectionUtils.isEmpty(orgTeamIds)) {
            IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
            QFilter parentOrgTeamIdFilter = new QFilter("parentorgteam.id", "in", orgTeamIds);
            if (!CollectionUtils.isEmpty(permOrgIds)) {
                parentOrgTeamIdFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, structProjectId));
            }
            DynamicObjectCollection dynamicObjects = structInstance.queryColl("orgteam.id,parentorgteam.id", new QFilter[]{parentOrgTeamIdFilter, qFilter},
                    "index asc,orgteam.number asc");
            Set<Long> parentOrgTeamIds = new HashSet<>();
            dynamicObjects.forEach(dy -> parentOrgTeamIds.add(dy.getLong("parentorgteam.id")));
            if (!CollectionUtils.isEmpty(orgTeamIds)) {
                orgTeamIds.forEach(orgTeamId -> {
                    OrgChartTreeNode orgChartTreeNode = orgTeamIdNodeMap.get(orgTeamId);
                    // A node that appears as a parent gets leaf false and an empty children list,
                    // so queryTreeNodeChildren can fill it on expansion. Others get leaf true and
                    // null children. Example: ids 1, 2, 3 and rows with parents 1 and 3 make 1 and
                    // 3 expandable and 2 a leaf.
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

    /**
     * Returns a replacement style id only when the given id no longer exists. It shows a tip, then
     * picks the best match among the styles available to the user plus "1001". It returns null
     * when the id is empty, still exists, or no match is found; callers keep their id on null.
     */
    public String checkChartStyleExistAndFindMatchChartStyle(String chartStyleId) {
        if (!StringUtils.isEmpty(chartStyleId)) {
            Map<String, ChartStyle> chartStyleIdChartStyleMap =
                    OrgChartServiceHelper.getChartStyles(Collections.singleton(chartStyleId));
            if (CollectionUtils.isEmpty(chartStyleIdChartStyleMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("“结构图样式”选定的值发生变动，无法正常显示，" +
                        "已为您自动切换到常用过滤条件默认的值进行查看。", "OrgChartPlugin_17", "odc-homs-formplugin"));
                AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this,
                        this.getView());
                Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub,
                        OrgChartConstants.ORG_CARDDISSION);
                chartStyleIds.add("1001");
                chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
                ChartStyle matchChartStyle =
                        OrgChartServiceHelper.findBestMatchChartStyle(chartStyleIdChartStyleMap, "1001");
                return matchChartStyle != null ? matchChartStyle.getId() : null;
            }
        }
        return null;
    }

    /**
     * Resolves the matched style and caches it both as JSON and by id for later payloads and
     * queries. The helper then fills each node's display fields, restricted by the permitted ids
     * unless all orgs are permitted. Nothing is set when no style matches.
     */
    private void setShowFieldInfos(List<OrgChartTreeNode> chartTreeNodeList, SearchChartData searchChartData, OrgChartTreeNode treeNode) {
        LOG.info("setShowFieldInfos begin.");
        ChartStyle matchChartStyle = getMatchChartStyle(searchChartData);
        if (matchChartStyle != null) {
            LOG.info("setShowFieldInfos matchChartStyle is not null.");
            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
            List<Long> permOrgIds = new ArrayList<>();
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                permOrgIds = getPermOrgs(this);
            }
            this.getPageCache().put("MATCH_CHART_STYLE_KEY", JSONObject.toJSONString(matchChartStyle));
            this.getPageCache().put("MATCH_CHART_STYLE_ID", matchChartStyle.getId());
            String structProjectId = getStructProjectId();
            OrgChartServiceHelper.setShowFieldInfoToTreeNodes(chartTreeNodeList, matchChartStyle, treeNode, searchChartData, structProjectId, permOrgIds);
        }
    }

    private ChartStyle getMatchChartStyle(SearchChartData searchChartData) {
        // Loads the styles available to the user plus "1001".
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub,
                OrgChartConstants.ORG_CARDDISSION);
        chartStyleIds.add("1001");
        Map<String, ChartStyle> chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
        String matchChartStyleId = this.getPageCache().get("MATCH_CHART_STYLE_ID");
        // A query without a style id inherits the cached MATCH_CHART_STYLE_ID. The query object
        // itself receives that id, so the caller's data carries it afterwards.
        if (!StringUtils.isEmpty(matchChartStyleId) && StringUtils.isEmpty(searchChartData.getChartStyleId())) {
            searchChartData.setChartStyleId(matchChartStyleId);
        }
        ChartStyle matchChartStyle;
        // With still no style id, "1004" is removed from the candidates and the best match is
        // chosen, falling back to "1001".
        if (StringUtils.isEmpty(searchChartData.getChartStyleId())) {
            if (!CollectionUtils.isEmpty(chartStyleIdChartStyleMap)) {
                chartStyleIdChartStyleMap.remove("1004");
            }
            matchChartStyle = OrgChartServiceHelper.findBestMatchChartStyle(chartStyleIdChartStyleMap, "1001");
            if (matchChartStyle == null) {
                matchChartStyle = chartStyleIdChartStyleMap.get("1001");
            }
        } else {
            matchChartStyle = chartStyleIdChartStyleMap.get(searchChartData.getChartStyleId());
        }
        // The candidate list, after that removal when it happened, is cached as CHART_STYLE_KEY
        // for setDataForCustomControl.
        if (!CollectionUtils.isEmpty(chartStyleIdChartStyleMap)) {
            this.getPageCache().put("CHART_STYLE_KEY", JSONObject.toJSONString(chartStyleIdChartStyleMap.values()));
        }
        return matchChartStyle;
    }

    /**
     * @Description this is the treeNode click method
     */
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // While a personal style is open, a click only asks for confirmation and stores the node
        // id in CLICK_NODE_ID; confirmCallBack continues under changeTreeRoot. Otherwise the
        // clicked node becomes the chart root through nodeClick.
        String isOpenPersonalStyle = this.getPageCache().get("0");
        if ("1".equals(isOpenPersonalStyle)) {
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("changeTreeRoot", this);
            String message = ResManager.loadKDString("将退出当前个性化样式的查看，前往以选定组织为根节点的结构图，请确认？",
                    "OrgChartPlugin_1", "odc-homs-formplugin");
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener);
            this.getPageCache().put("CLICK_NODE_ID", treeNodeEvent.getNodeId().toString());
        } else {
            String currentNodeId = treeNodeEvent.getNodeId().toString();
            SearchChartData searchChartData = getSearchChartData(getStructProjectId());
            searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
            nodeClick(currentNodeId, (TreeView) treeNodeEvent.getSource(), searchChartData, "queryTreeNodeData", null);
        }
    }

    /**
     * Confirm dialog with relabelled Cancel and Yes buttons. The answer returns through
     * confirmCallBack under schemeQueryCallbackKey, where Yes deletes the scheme cached under
     * schemeId.
     */
    public void showSchemeQueryErrorInfo(String errorDesc) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("schemeQueryCallbackKey", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("稍后再说",
                "OrgChartPlugin_9", "odc-homs-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即删除",
                "OrgChartPlugin_10", "odc-homs-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到查询方案的条件不存在，无法查询，是否删除方案？",
                "OrgChartPlugin_11", "odc-homs-formplugin");
        this.getView().showConfirm(msg, errorDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }


    /**
     * Central handler for choosing a chart root. Two special ids are ignored. For virtual100000
     * the virtual node is expanded and no chart is built. Otherwise, when the org record is found,
     * the left branch is refreshed and focused and the chart built if permitted; when it is not
     * found, the click is reported as lacking permission.
     */
    private void nodeClick(String currentNodeId, TreeView tv, SearchChartData searchChartData,
                           String dataFlag, Map<String, Object> queryShowParams) {
        if ("notInit100000".equals(currentNodeId) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(currentNodeId)) {
            return;
        }
        // The query is cached with the new root before any lookup, so getSearchChartData returns
        // it in later events.
        searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
        this.getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(searchChartData));
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(searchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        defaultFilter.and(buildStructProjectFilter());
        DynamicObject rootDyn;
        if ("virtual100000".equals(currentNodeId)) {
            // The virtual node is not an org, so the query's root id is cleared.
            searchChartData.setCurrentOrgChartRootNodeId(null);
            expandVirtualNode(defaultFilter, searchChartData.getOrgs(), searchChartData.getDateField());
            rootDyn = null;
        } else {
            rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        }
        OrgChartTreeNode orgChartRootNode = null;
        boolean hasOrgPerm = true;
        String showErrorInfo = "";
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
        if (rootDyn != null) {
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                List<Long> permOrgIds = getPermOrgs(this);
                // Without permission the tree is still refreshed and focused; only the chart is
                // skipped and an error text naming the org is prepared.
                if (!permOrgIds.contains(Long.parseLong(currentNodeId))) {
                    hasOrgPerm = false;
                    showErrorInfo = String.format(ResManager.loadKDString("您没有“%s”的数据权限，请点击其他组织。",
                            "OrgChartPlugin_8", "odc-homs-formplugin"), rootDyn.getString("name"));
                }
            }
            OrgChartTreeNode leftRootNode
                    = getLeftTreeNodes(defaultFilter, rootDyn, searchChartData.getOrgs(), searchChartData.getDateField());
            // The children of the branch root are replaced only when that root already exists in
            // the tree; they become null when there are none. The virtual node is re-added if
            // missing, and the model root is set again.
            if (this.getTreeModel().getRoot().getTreeNode(leftRootNode.getId()) != null) {
                TreeNode rootNode = this.getTreeModel().getRoot().getTreeNode(leftRootNode.getId());
                if (!CollectionUtils.isEmpty(leftRootNode.getChildren())) {
                    rootNode.setChildren(leftRootNode.getChildren());
                } else {
                    rootNode.setChildren(null);
                }
                TreeNode root = this.getTreeListView().getTreeModel().getRoot();
                this.setVirtualNode(getAllOrgNoParentVirtualNodes(defaultFilter, searchChartData.getOrgs(), searchChartData.getDateField()), root);
                this.getTreeListView().getTreeModel().setRoot(root);
            }
            this.getTreeModel().setCurrentNodeId(currentNodeId);
            this.focusNode(tv, this.treeListView.getTreeModel().getRoot(),
                    this.treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId));
            // The chart is built from the left-tree node's id, which is the clicked org.
            if (hasOrgPerm) {
                defaultFilter.and(buildStructProjectFilter());
                orgChartRootNode = getRightOrgChartRootNode(defaultFilter, searchChartData, leftRootNode.getId());
            }
            if (orgChartRootNode != null && !OrgChartServiceHelper.isMatchCondition(orgChartRootNode, searchChartData)) {
                orgChartRootNode = null;
            }
        } else if ("virtual100000".equals(currentNodeId)) {
            hasOrgPerm = false;
            showErrorInfo = ResManager.loadKDString("本节点无数据，请点击其它组织。", "OrgChartPlugin_32", "odc-homs-formplugin");
        } else {
            hasOrgPerm = false;
            TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
            showErrorInfo = String.format(ResManager.loadKDString("您没有“%s”的数据权限，请点击其他组织。",
                    "OrgChartPlugin_8", "odc-homs-formplugin"), treeNode != null ? treeNode.getText() : "");
            LOG.info("orgChart nodeClick not find currentNodeId:{},defaultFilter={}", currentNodeId, defaultFilter.toString());
        }
        // Post-processing matches refreshTreeData, and CURRENT_NODE_ID is only updated when a
        // chart was built.
        if (orgChartRootNode != null) {
            OrgChartServiceHelper.findTreeNode(orgChartRootNode, searchChartData, false);
            String currentRootParentOrg = OrgChartServiceHelper.getAdminOrgOrg(defaultFilter,
                    orgChartRootNode.getParentid());
            OrgChartServiceHelper.setNodeIsUphole(orgChartRootNode, permOrgResultWithSub,
                    permOrgResultWithSub.isHasAllOrgPerm() ? new ArrayList<>() : getPermOrgs(this),
                    currentRootParentOrg, searchChartData);
            this.getPageCache().put("CURRENT_NODE_ID", currentNodeId);
        }
        // The scheme path passes its own params; every other caller gets them rebuilt from the
        // query.
        if (queryShowParams == null) {
            queryShowParams = getQueryShowParams(null, searchChartData, null);
        }
        queryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(orgChartRootNode));
        String maxLevel = this.getPageCache().get("MAX_LEVEL_KEY");
        CommonOrgChartServiceHelper.setTermRemaning(queryShowParams, this.getPageCache().get("termRemain"));
        this.getPageCache().remove("termRemain");
        // maxLevel comes from the cache or "3" and overrides any value already present in
        // queryShowParams.
        queryShowParams.put("maxLevel", StringUtils.isEmpty(maxLevel) ? "3" : maxLevel);
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl(dataFlag, queryShowParams, (CustomControl) getView().getControl("customcontrolap1"));
        Map<String, Object> resultMap = new HashMap<>(queryShowParams);
        resultMap.put("data", orgChartRootNode);
        resultMap.put("operateType", OrgChartOperateTypes.NODE_CLICK.getValue());
        // hasOrgPerm is sent as 1 or 0, together with the error text, which is empty on success.
        resultMap.put("hasOrgPerm", hasOrgPerm ? 1 : 0);
        resultMap.put("showErrorInfo", showErrorInfo);
        this.setSimpleDataForCustomControl(dataFlag, resultMap);

    }


    /**
     * @Description 消息对话框点击事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // For changeTreeRoot and Yes, the personal style is closed (cache key "0" removed, query
        // flag false) and the stored node is clicked. For schemeQueryCallbackKey, Yes deletes the
        // stored scheme and re-sends the list, Cancel sends donothing to the search control, and
        // other answers do nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        if (HRStringUtils.equals("changeTreeRoot", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String currentNodeId = this.getPageCache().get("CLICK_NODE_ID");
                this.getPageCache().remove("0");
                SearchChartData searchChartData = getSearchChartData(getStructProjectId());
                searchChartData.setOpenPersonalStyle(false);
                searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
                nodeClick(currentNodeId, this.getTreeListView().getTreeView(), searchChartData, "queryTreeNodeData", null);
            }
        } else if (HRStringUtils.equals("schemeQueryCallbackKey", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String schemeId = this.getPageCache().get("schemeId");
                FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(),
                        "homs_adminorgchart");
                filterContainer.deleteScheme(schemeId);
                sendNewSchemesToCustom();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
                Map<String, Object> result = new HashMap<>();
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("donothing", result, customcontrol);
            }
        }
    }

    /**
     * Re-reads the user's scheme list for homs_adminorgchart and the current struct project and
     * sends it under updateSchemesList, used after a scheme was deleted.
     */
    private void sendNewSchemesToCustom() {
        Map<String, Object> result = new HashMap();
        List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart",
                RequestContext.get().getUserId(), true, getStructProjectId());
        result.put("schemes", schemes);
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl("updateSchemesList", result, customcontrol);
    }

    /**
     * Returns the current query from CURRENT_SEARCH_CHART_ID when it is cached. Otherwise it is
     * derived from the default scheme, replaced by the no-scheme default when validation fails,
     * and given the cached matched style id if it has none. The cached branch parses a new object
     * each time, so changes persist only when written back.
     */
    private SearchChartData getSearchChartData(String structProjectId) {
        String searchChartDataStr = this.getPageCache().get("CURRENT_SEARCH_CHART_ID");
        if (StringUtils.isNotEmpty(searchChartDataStr)) {
            return JSONObject.parseObject(searchChartDataStr, SearchChartData.class);
        } else {
            FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultSchemeWithFilter("homs_adminorgchart",
                    RequestContext.get().getUserId(), getStructProjectId());
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
            if (defaultScheme != null) {
                AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
                String error = OrgChartServiceHelper.checkScheme(schemeSearchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId(), permOrgResultWithSub,
                        this.permOrg, structProjectId);
                if (StringUtils.isNotEmpty(error)) {
                    schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(null);
                }
            }
            if (StringUtils.isEmpty(schemeSearchChartData.getChartStyleId())) {
                schemeSearchChartData.setChartStyleId(this.getPageCache().get("MATCH_CHART_STYLE_ID"));
            }
            return schemeSearchChartData;
        }
    }


    /**
     * Direct children of one org for lazy expansion: parent id match, the permission filter when
     * needed, the caller's filter, current struct project and orgs, ordered by index and then
     * number.
     */
    public DynamicObjectCollection getTreeViewCollection(QFilter qFilter, long parentId, List<String> orgIds,
                                                         Date queryDate) {
        QFilter orgFilter = new QFilter("parentorgteam.id", "=", parentId);
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, getView());
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            orgFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, getStructProjectId()));
        }
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,"
                + "parentorgteam,isleaf,enable,orgteam.otclassify,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[]{orgFilter, qFilter, buildStructProjectFilter(), OrgChartServiceHelper.getOrgFilter(orgIds)},
                "index asc,orgteam.number asc");
    }


    /**
     * Descendant records of a root for the tree or chart. Permitted struct long numbers become
     * LIKE prefixes, and calculateQueryLevelsByRootOrg turns them into the levels to load. The
     * rows on those levels are then narrowed to the root's subtree by queryTreeDynamicObjects.
     */
    public DynamicObjectCollection getTreeViewCollection(QFilter qFilter, int rootOrgLevel, String rootOrgStructLongNumber,
                                                         boolean isLeftTree, List<String> orgIds, Date queryDate) {
        // 查询数据权限
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub(this, getView());
        List<String> structLongNumberList = new ArrayList<>(16);
        List<Long> orgIdWithOutSub = new ArrayList<>(16);
        OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList, queryDate, getStructProjectId());
        structLongNumberList = structLongNumberList.stream().map(dy -> dy + "%").collect(Collectors.toList());
        // 根据权限过滤层级
        String structProjectId = getStructProjectId();
        Set<Integer> levels = OrgChartServiceHelper.calculateQueryLevelsByRootOrg(rootOrgLevel, rootOrgStructLongNumber, queryDate, orgIdWithOutSub,
                structLongNumberList, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), isLeftTree, orgIds, structProjectId);
        // The root plus the loaded levels, e.g. 2 levels cache MAX_LEVEL_KEY as 3.
        this.getPageCache().put("MAX_LEVEL_KEY", String.valueOf(levels.size() + 1));

        QFilter levelFilter = new QFilter("level", "in", levels);
        // A modifiable set is needed because getBuildTreeDynamicObjects adds more filters to the
        // collection it receives.
        Set<QFilter> qFilters = new HashSet<>();
        qFilters.add(qFilter);
        qFilters.add(levelFilter);
        qFilters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        DynamicObjectCollection belongAdminOrgStructCollection = getBuildTreeDynamicObjects(qFilters, queryDate);
        return queryTreeDynamicObjects(qFilter, rootOrgStructLongNumber, belongAdminOrgStructCollection);
    }

    /**
     * Appends the struct project filter and, without all-org permission, the permission filter to
     * the caller's collection, then loads structure rows with no ordering. The collection passed
     * in must be modifiable.
     */
    private DynamicObjectCollection getBuildTreeDynamicObjects(Collection<QFilter> qFilters, Date queryDate) {
        qFilters.add(buildStructProjectFilter());
        String selectStructFields =
                "id,orgteam.id,orgteam.number,orgteam.boid ,orgteam.org, structlongnumber, parentorgteam,orgteam.name name,orgteam.otclassify, isleaf,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, getView());
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            qFilters.add(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, getStructProjectId()));
        }
        return structInstance.queryColl(selectStructFields, qFilters.toArray(new QFilter[0]), null);
    }

    private DynamicObjectCollection queryTreeDynamicObjects(QFilter qFilter, String structLongNumber,
                                                            DynamicObjectCollection belongAdminOrgStructCollection) {
        // Derives the child struct long numbers under structLongNumber from the loaded rows. The
        // root's own number is removed first, so the root is not requested through it; callers add
        // the root themselves.
        Set<String> childStructLongNumbers = buildChildStructLongNumbers(belongAdminOrgStructCollection, structLongNumber);
        childStructLongNumbers.remove(structLongNumber);
        Set<String> childStructNumbers = OrgChartServiceHelper.getChildStructNumbers(childStructLongNumbers);
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,"
                + "parentorgteam,isleaf,enable,orgteam.otclassify,level";
        QFilter orgFilter = new QFilter("orgteam.structnumber", "in", childStructNumbers);
        LOG.info("queryTreeDynamicObjects orgFilter.and(qFilter)={}", JSONObject.toJSONString(orgFilter.toString()));
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        return structInstance.queryColl(selectFields, new QFilter[]{orgFilter, qFilter}, "index asc,orgteam.number asc");

    }

    /**
     * Lazy expansion callback. The two special ids load nothing. The virtual node receives all
     * parentless orgs for the cached orgs and date. Any other node receives its direct children,
     * wrapped, leaf-flagged and sorted, and the model root is set again.
     */
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        String id = (String) event.getNodeId();
        String queryOrgIds = this.getPageCache().get("queryOrgId");
        Date queryDate = this.getDate();
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(queryDate);
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id) || "notInit100000".equals(id)) {
            return;
        }
        if ("virtual100000".equals(id)) {
            defaultFilter.and(buildStructProjectFilter());
            OrgChartTreeNode virtualNode = getAllOrgNoParentVirtualNodes(defaultFilter,
                    JSONObject.parseArray(queryOrgIds, String.class), queryDate);
            TreeNode treeNode = getTreeListView().getTreeModel().getRoot().getTreeNode(id);
            treeNode.setChildren(virtualNode.getChildren());
            getTreeListView().getTreeModel().setRoot(getTreeListView().getTreeModel().getRoot());
        } else {
            DynamicObjectCollection treeViewCollection = getTreeViewCollection(defaultFilter, Long.parseLong(id),
                    JSONObject.parseArray(queryOrgIds, String.class), queryDate);
            Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, queryDate);
            List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(defaultFilter, treeViewCollection, orgTeamIdOrgTypeMap,
                    queryDate);
            List<TreeNode> treeNodes = OrgChartServiceHelper.sortTreeNodes(chartTreeNodeList);
            TreeNode treeNode = getTreeListView().getTreeModel().getRoot().getTreeNode(id);
            treeNode.setChildren(treeNodes);
            getTreeListView().getTreeModel().setRoot(getTreeListView().getTreeModel().getRoot());
        }

    }

    /**
     * Tree search that steps through matches on repeated Enter. Match lists and the position are
     * cached under keys prefixed with the page id. With no match in the loaded tree, the database
     * is searched by name, and the first hit's branch is grafted in and clicked.
     */
    public void search(SearchEnterEvent evt) {
        TreeView treeView = this.getTreeListView().getTreeView();
        String searchText = evt.getText();
        TreeNode rootNode = this.getTreeModel().getRoot();
        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        Date queryDate = this.getDate();
        String structProjectId = getStructProjectId();
        // A cached list is reused only when it is not blank and the text is unchanged; a null
        // previous text counts as unchanged.
        if ((oldSearchText == null || oldSearchText.equals(searchText)) && !StringUtils.isBlank(matchNodesCache)) {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = (List) SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = (List) SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            // A new text walks the loaded tree again, stores the result as both lists and resets
            // the position to 0.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, this::loadChildNodes, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        if (treeNodes.isEmpty()) {
            String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            // The name is matched with %text%, so any part of the name hits. The permission
            // restriction is added when the user lacks all-org permission.
            QFilter orgTeamLikeFilter = new QFilter("orgteam.name", "like", "%" + searchText + "%");
            AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                orgTeamLikeFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, structProjectId));
            }
            String queryOrgIds = this.getPageCache().get("queryOrgId");
            //如果为空，根据查询做一个单独查询
            QFilter[] filters = new QFilter[]{orgTeamLikeFilter, OrgChartServiceHelper.getDefaultFilter(queryDate),
                    OrgChartServiceHelper.getOrgFilter(JSONObject.parseArray(queryOrgIds, String.class))};
            DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(selectFields, filters);
            // Only the first returned row is used.
            if (!ArrayUtils.isEmpty(dynamicObjects)) {
                this.searchBuildTree(selectFields, serviceHelper, dynamicObjects[0], JSONObject.parseArray(queryOrgIds, String.class), queryDate);
                SearchChartData searchChartData = getSearchChartData(structProjectId);
                searchChartData.setCurrentOrgChartRootNodeId(dynamicObjects[0].getString("orgteam.id"));
                nodeClick(dynamicObjects[0].getString("orgteam.boid"), this.getTreeListView().getTreeView(), searchChartData, "queryTreeNodeData", null);
            } else {
                // When the database has no hit either, the empty result is cached again, the
                // position reset, and a "nothing found" tip shown.
                treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, this::loadChildNodes, 100);
                pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。",
                        "StandardTreeListPlugin_6", "bos-form-core"));
            }
        } else {
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // Example: three matches with a cached position of 3 wrap back to 0. The stored
                // position is the next one to show, so showing match 0 stores 1.
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                this.focusNode(treeView, rootNode, treeNodes.get(indexCache));
                treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                ++indexCache;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                // Without a cached position, the first match is focused and clicked and position 0
                // is stored.
                this.focusNode(treeView, rootNode, treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }

            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Grafts the branch from the nearest ancestor already in the tree down to the given org. Those
     * rows are expanded into the ancestor's subtree, converted to nodes and merged under the
     * ancestor if the model holds it. Nothing happens when the org is already in the tree or no
     * ancestor is found.
     */
    private void searchBuildTree(String selectFields, HRBaseServiceHelper serviceHelper, DynamicObject dynamicObject, List<String> orgIds, Date queryDate) {
        String structLongNumber = dynamicObject.getString("structlongnumber");
        TreeNode treeNode = getTreeModel().getRoot().getTreeNode(dynamicObject.getString("orgteam.boid"));
        if (treeNode == null) {
            QFilter qFilter = OrgChartServiceHelper.getDefaultFilter(queryDate);
            String topParentStructLongNumber = OrgChartServiceHelper.findTopParentStructLongNumber(structLongNumber, getTreeModel(), qFilter);
            if (!StringUtils.isEmpty(topParentStructLongNumber)) {
                // The ancestor's depth is its number of "!"-separated parts. Example: "10!20!30"
                // gives 3, so rows with level greater than 3 and less than the org's level are
                // loaded under that prefix.
                int treeMaxLevel = topParentStructLongNumber.split("!").length;
                QFilter topParentStructLongNumberFilter = new QFilter("structlongnumber", "like", topParentStructLongNumber + "%");
                Set<QFilter> qFilters = new HashSet<>();
                qFilters.add(qFilter);
                qFilters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
                qFilters.add(new QFilter("level", ">", treeMaxLevel));
                //等于的时候，通过查询节点本身的兄弟节点进行集合添加，减少选中后的层级查询
                qFilters.add(new QFilter("level", "<", dynamicObject.getInt("level")));
                qFilters.add(topParentStructLongNumberFilter);
                //获取所有节点
                DynamicObjectCollection belongAdminOrgStructCollection = getBuildTreeDynamicObjects(qFilters, queryDate);
                // The org and its siblings come from a separate query on the same parent,
                // restricted by date and orgs.
                QFilter parentOrgTeamFilter = new QFilter("parentorgteam.id", "=", dynamicObject.getLong("parentorgteam"));
                QFilter[] peerOrgsFilters = new QFilter[]{parentOrgTeamFilter, qFilter, OrgChartServiceHelper.getOrgFilter(orgIds)};
                AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, this.getView());
                if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                    parentOrgTeamFilter.and(OrgChartServiceHelper.getPermOrgQFilter(permOrgResultWithSub, queryDate, this.getStructProjectId()));
                }
                DynamicObjectCollection peerOrgs = serviceHelper.queryOriginalCollection(selectFields, peerOrgsFilters);
                belongAdminOrgStructCollection.addAll(peerOrgs);
                //查询所有对象
                DynamicObjectCollection dynamicObjectCollection = queryTreeDynamicObjects(buildStructProjectFilter()
                        .and(qFilter), topParentStructLongNumber, belongAdminOrgStructCollection);
                // The ancestor's own record is read by its exact struct long number and becomes
                // the root for getOrgChartChildTreeNode.
                DynamicObject topParentOrg = serviceHelper.queryOriginalOne(selectFields,
                        new QFilter[]{new QFilter("structlongnumber", "=", topParentStructLongNumber), qFilter});
                List<OrgChartTreeNode> orgChartTreeNodes = getOrgChartChildTreeNode(buildStructProjectFilter()
                        .and(qFilter), topParentOrg, dynamicObjectCollection);
                OrgChartTreeNode root = orgChartTreeNodes.get(orgChartTreeNodes.size() - 1);
                //如果模型中找到，就合并到上一级节点
                if (getTreeModel().getRoot().getTreeNode(root.getId()) != null) {
                    TreeNode rootNode = getTreeModel().getRoot().getTreeNode(root.getId());
                    OrgChartServiceHelper.addChildNodes(rootNode, orgChartTreeNodes);
                    this.getTreeListView().getTreeModel().setRoot(this.getTreeListView().getTreeModel().getRoot());
                }
            }
        }
    }

    /**
     * Passed as the child loader to getTreeNodeListByText. It only re-sets the node's type to its
     * string form and loads no children.
     */
    protected void loadChildNodes(TreeNode node) {
        node.setType(node.getType() + "");
    }


    /**
     * Does nothing for a null node. Otherwise it expands every ancestor, shows the parent and
     * focuses the node.
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        if (treeNode != null) {
            this.expandParents(treeView, rootNode, treeNode);
            treeView.showNode(treeNode.getParentid());
            treeView.focusNode(treeNode);
        }

    }

    /**
     * Recurses upward first, so ancestors are expanded from the top down. The node itself is
     * pushed to the view with updateNode when it has no parent, when its parent is not in the
     * tree, or when its parent is the root.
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


    /**
     * Collects orgs outside the real root's subtree, those whose struct long number does not start
     * with it, for the date, orgs and caller filter. The rows become nodes under a new virtual
     * node, which is returned; null when nothing matches.
     */
    public OrgChartTreeNode getAllOrgNoParentVirtualNodes(QFilter qFilter, List<String> orgIds, Date queryDate) {
        String realRootOrgStructLongNumber = getRealRootOrgStructLongNumber(this, queryDate);
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub(this, getView());
        List<QFilter> filters = new ArrayList<>();
        filters.add(qFilter);
        filters.add(new QFilter("structlongnumber", "not like", realRootOrgStructLongNumber + "%"));
        if (!CollectionUtils.isEmpty(orgIds)) {
            filters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        }
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            // 只取不含下级的有权组织
            List<OrgSubInfo> hasPermOrgsWithSub = permOrgResultWithSub.getHasPermOrgsWithSub();
            List<Long> adminOrgs = new ArrayList<>(hasPermOrgsWithSub.size());
            hasPermOrgsWithSub.forEach(orgSubInfo -> {
                if (!orgSubInfo.isContainsSub()) {
                    adminOrgs.add(orgSubInfo.getOrgId());
                }
            });
            // Without all-org permission, an empty permitted set returns null before any query
            // runs.
            if (adminOrgs.isEmpty()) {
                return null;
            }
            filters.add(new QFilter("orgteam.boid", "in", adminOrgs));
        }
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,"
                + "parentorgteam,isleaf,enable,orgteam.otclassify,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        DynamicObjectCollection treeViewCollection = structInstance.queryColl(selectFields, filters.toArray(new QFilter[0]), "index asc,orgteam.number asc");
        if (treeViewCollection == null || treeViewCollection.isEmpty()) {
            return null;
        }
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, this.getDate());
        List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(qFilter, treeViewCollection, orgTeamIdOrgTypeMap, queryDate);
        chartTreeNodeList.forEach(orgChartTreeNode -> {
            // Rows whose parent id is "0" are moved under "virtual100000", so addChildNodes places
            // them directly below the virtual root.
            if ("0".equals(orgChartTreeNode.getParentid())) {
                orgChartTreeNode.setParentid("virtual100000");
            }
        });
        OrgChartTreeNode rootNode = OrgChartServiceHelper.getVirtualNode();
        OrgChartServiceHelper.addChildNodes(rootNode, chartTreeNodeList);
        return rootNode;
    }

    /**
     * Fills the virtual node in the tree with the current parentless orgs, sets the model root
     * again and focuses the virtual node. It needs the query to find orgs and the model to contain
     * a node with the same id.
     */
    private void expandVirtualNode(QFilter defaultFilter, List<String> orgs, Date queryDate) {
        OrgChartTreeNode virtualNode = getAllOrgNoParentVirtualNodes(defaultFilter, orgs, queryDate);
        TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(virtualNode.getId());
        treeNode.setChildren(virtualNode.getChildren());
        this.getTreeListView().getTreeModel().setRoot(this.getTreeModel().getRoot());
        this.focusNode(this.getTreeListView().getTreeView(), this.treeListView.getTreeModel().getRoot(),
                this.treeListView.getTreeModel().getRoot().getTreeNode(virtualNode.getId()));

    }

    /**
     * Filter on the current struct project; getStructProjectId must return a numeric id.
     */
    private QFilter buildStructProjectFilter() {
        return new QFilter("structproject", "=", Long.parseLong(this.getStructProjectId()));
    }

    /**
     * 判断是否用单位名称，取自定义参数，未设置时默认用单位名称
     * @return  true 用单位名称，false 用档案中的名称
     */
    private boolean isShowCompanyName() {
        // Used for the left-tree root text and passed to calculateName, so both follow the same
        // setting.
        Boolean companyNameVisibleCustomParam = getCompanyNameVisibleCustomParam();
        if (companyNameVisibleCustomParam != null) {
            return  companyNameVisibleCustomParam;
        }
        return  true;
    }

    /**
     * 获取自定义参数
     * @return null 没有自定义参数 反之则有
     */
    private Boolean getCompanyNameVisibleCustomParam() {
        // The custom parameter is parsed as a JSON boolean. A parse failure is logged and yields
        // null, so isShowCompanyName falls back to true.
        Boolean flag = null;
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("company_name_visible");
        if (customParam !=null) {
            LOG.info(String.format("getCustomStructProjectControlFilter custom param: %s", customParam));
            try {
                flag = SerializationUtils.fromJsonString(customParam, Boolean.class);
            } catch (Exception ex) {
                LOG.error(ex);
                LOG.error(String.format("getCustomStructProjectControlFilter error with param: %s", customParam));
            }
        }
        return flag;
    }
}

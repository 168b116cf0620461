/*
 * Shows a project team structure page with three parts: a left tree view, a search and condition
 * custom control ("customcontrolap1") and a chart custom control ("customcontrolap"). The front
 * end sends named custom events, and customEvent routes each one to a handler. Each handler turns
 * a scheme, the default conditions or posted JSON into a ProjectSearchChartData. refreshTreeData
 * or nodeClick then reads "haos_adminorgstructure" rows, builds the left tree, picks a root for
 * the right chart and sends payloads to both controls. State shared between requests lives in page
 * cache keys such as CURRENT_SEARCH_CHART_ID, queryOrgId, datefield, MAX_LEVEL_KEY and termRemain.
 * When the user lacks all-org permission, queries are limited to the boids from
 * getPermProjectOrgs.
 */
package kd.hr.homs.formplugin.web.projectchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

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
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.CommonOrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.ProjectChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.constants.orgchart.ProjectChartConstants;
import kd.hr.homs.common.enums.OrgChartOperateTypes;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.ProjectChartQueryParam;
import kd.hr.homs.common.model.ProjectSearchChartData;

/**
 * 项目组织结构图主页面
 */
public class ProjectChartPlugin extends ProjectChartBase implements TreeNodeQueryListener {
    private static final Log LOG = LogFactory.getLog(ProjectChartPlugin.class);
    // 应包含的组织ID列表
    private List<Long> defaultOrgs = OrgChartServiceHelper.getDefaultOrg("homs_projectchart");
    /**
     * String form of defaultOrgs, computed once when the plugin instance is built. Scheme handling
     * passes it through setOrgs and checkScheme, so the default orgs override whatever orgs a
     * scheme holds. Several methods below have a parameter also named orgIds that hides this field
     * inside them.
     */
    private List<String> orgIds = defaultOrgs.stream().map(String::valueOf).collect(Collectors.toList());

    /**
     * Runs the base tree initialization first, then sends an update action ("u") to the client for
     * the "treeview" control with labelShowType set to 1.
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        IClientViewProxy service = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("key", "treeview");
        hashMap.put("labelShowType", 1);
        service.addAction("u", hashMap);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Registering this plugin as the TreeNodeQueryListener is what makes expanding a left-tree
        // node call queryTreeNodeChildren, which loads children on demand.
        super.registerListener(eventObject);
        // 树展开事件监听
        this.getTreeListView().getTreeView().addTreeNodeQueryListener(this);
    }

    /**
     * 视图创建页面时
     *
     * @param e 事件信息
     */
    public void afterCreateNewData(EventObject e) {
        // Builds the first screen. A default scheme that passes checkScheme drives the query; if
        // it fails the check, or no default scheme exists, today's default conditions are used.
        // Permissions are read once here and reused for every branch.
        super.afterBindData(e);
        // Sets the termRemain flag before any refresh. refreshTreeData and nodeClick pass it to
        // setTermRemaning and then remove it, so only the first render after creation carries it.
        getPageCache().put("termRemain", "1");
        // Null when the current user has no default scheme for "homs_projectchart"; that case goes
        // to the else branch and loads the default data.
        final FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_projectchart", RequestContext.get().getUserId());
        List<Long> permProjectOrgs = getPermProjectOrgs(this);
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        // Filter for the current date, used only when the default conditions are loaded; the
        // scheme path builds its own filter in queryOrgChartByScheme.
        QFilter defaultFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date());
        if (defaultScheme != null) {
            ProjectChartQueryParam orgChartQueryParam = ProjectChartServiceHelper.analyzeScheme(defaultScheme);
            ProjectSearchChartData searchChartData = ProjectChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam.setOrgs(orgIds), permOrgs, permProjectOrgs);
            // A non-empty result lists the scheme fields whose saved values no longer hold, for
            // example a chart style that was deleted or an org the user can no longer see.
            String errorDesc = ProjectChartServiceHelper.checkScheme(searchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId(), permOrgs, permProjectOrgs, orgIds);
            if (StringUtils.isNotEmpty(errorDesc)) {
                // Safe because the string is known to be non-empty here; the last character is
                // dropped before the text fills the %s slot of the message.
                errorDesc = errorDesc.substring(0, errorDesc.length() - 1);
                getView().showTipNotification(ResManager.loadKDString("当前查询条件中，“%s”选定的值发生变动，无法正常显示，已为您自动切换到常用条件过滤默认的值进行查看。",
                        "ProjectChartPlugin_1", "odc-homs-formplugin", errorDesc));
                // Falls back to today's default data so the page still renders something after
                // telling the user the scheme could not be applied.
                refreshTreeByDefaultSearchChartData(permOrgs, permProjectOrgs, defaultFilter);
            } else {
                // Uses the flag "initData" so the front end treats the payload as the first load,
                // as on the default-data path.
                queryOrgChartByScheme(orgChartQueryParam, searchChartData, defaultScheme, "initData");
            }
        } else {
            //查询默认数据
            refreshTreeByDefaultSearchChartData(permOrgs, permProjectOrgs, defaultFilter);
        }
    }

    /**
     * Builds default search data for today and caches its org list under queryOrgId. Lazy child
     * loading, text search and the change check in queryChart all read that key later, so it must
     * be written before the refresh.
     */
    private void refreshTreeByDefaultSearchChartData(AuthorizedOrgResultWithSub permOrgs, List<Long> permProjectOrgs, QFilter defaultFilter) {
        ProjectSearchChartData searchChartData = ProjectChartServiceHelper.getDefaultSearchChartData(new Date(), permOrgs, permProjectOrgs);
        getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
        refreshTreeData(defaultFilter, "initData", searchChartData);
    }

    /**
     * Rebuilds both sides from one ProjectSearchChartData. It builds the left tree, finds the
     * first node the user may see and puts the tree into the view. It then uses that node as the
     * right-chart root when none was requested, builds the chart and sends show parameters to the
     * search control. dataFlag tells the front end which action the payload answers ("initData",
     * "refreshProjectChart", "queryTreeNodeData" or "commonConditionQuery").
     */
    private void refreshTreeData(QFilter qFilter, String dataFlag,
                                 ProjectSearchChartData searchChartData) {
        removePermPageCache(this);
        // Null when no root row matches the filter and orgs; the null then leads
        // setRootNodeToTreeView to show the placeholder node.
        OrgChartTreeNode rootNode = (OrgChartTreeNode) getLeftTreeRootNode(qFilter, searchChartData.getOrgs());
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        // With all-org permission, null is passed as the permitted list together with true;
        // otherwise the permitted project org ids are passed with false.
        OrgChartTreeNode firstPermOrgNode = ProjectChartServiceHelper.findFirstPermOrgNode(rootNode, permOrgs.isHasAllOrgPerm() ? null : getPermProjectOrgs(this),
                searchChartData.getOrgs(), permOrgs.isHasAllOrgPerm());
        // 设置label
        List<TreeNodeLabel> labelParaList = new ArrayList<>(10);
        // Both values are reduced to LocalDate, so the time of day does not matter in the
        // comparison.
        LocalDate dateField = TreeTemplateHelper.date2LocalDate(searchChartData.getDateField());
        LocalDate localDate = TreeTemplateHelper.date2LocalDate(new Date());
        // The date label appears only for a date other than today: a query date one day back adds
        // a grey label with that date in yyyy-MM-dd form to the root node, while today adds none.
        if (!dateField.isEqual(localDate)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(dateField.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "#666666");
            labelParaList.add(treeNodeLabel);
        }
        // Labels are attached only when a root exists and the list is non-empty, so a root built
        // for today keeps whatever labels it already had.
        if (rootNode != null && !CollectionUtils.isEmpty(labelParaList)) {
            rootNode.setLabelPara(labelParaList);
        }
        // 将当前条件下的树结构刷新到左侧组织树中
        setRootNodeToTreeView(rootNode, firstPermOrgNode);
        // 未指定右侧根节点时，默认取第一个有权限的节点
        if (StringUtils.isEmpty(searchChartData.getCurrentOrgChartRootNodeId()) && firstPermOrgNode != null) {
            // The right root is the boid of the first permitted node, not its tree id;
            // getRightOrgChartRootNode parses it as a long.
            searchChartData.setCurrentOrgChartRootNodeId(firstPermOrgNode.getBoid());
        }
        // Returns null when the id is still empty (no permitted node) or no structure row matches
        // it under this filter.
        OrgChartTreeNode orgChartRootNode = getRightOrgChartRootNode(qFilter, searchChartData, searchChartData.getCurrentOrgChartRootNodeId());
        if (orgChartRootNode != null) {
            //统一左树聚焦当前右树根节点的节点
            focusNode(this.getTreeListView().getTreeView(), this.getTreeListView().getTreeModel().getRoot(), orgChartRootNode);
        }
        // Null scheme and null defaultScheme select the path in getQueryShowParams that reads the
        // values from searchChartData.
        Map<String, Object> currentQueryShowParams = getQueryShowParams(null, searchChartData, null);
        // With no chart root, maxLevel is forced to 0, replacing the cached value that
        // getQueryShowParams put in.
        if (orgChartRootNode == null) {
            currentQueryShowParams.put("maxLevel", 0);
        }

        //设置右侧结构图数据
        Map<String, Object> result = setDataForCustomControl(dataFlag, orgChartRootNode);

        currentQueryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(rootNode)); // 用于标记当前左侧树根节点是否为空
        // Passes true, while getCurrentQueryShowParams passes false; this later put replaces the
        // "schemes" entry that getQueryShowParams already placed in the map.
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_projectchart", RequestContext.get().getUserId(), true);
        currentQueryShowParams.put("schemes", schemes);
        result.putAll(currentQueryShowParams);
        // termRemain is read once and removed right after, so later refreshes do not carry the
        // flag unless refresh or page creation sets it again.
        CommonOrgChartServiceHelper.setTermRemaning(currentQueryShowParams, getPageCache().get("termRemain"));
        getPageCache().remove("termRemain");
        //设置左侧树显示信息和查询条件（方案）
        CustomControl orgTreeControl = (CustomControl) this.getView().getControl("customcontrolap1");
        // Sends the show parameters to the search and condition control under the same dataFlag
        // that went to the chart control.
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl(dataFlag, currentQueryShowParams, orgTreeControl);

    }

    /**
     * 设置到左侧树上的root节点
     */
    private void setRootNodeToTreeView(OrgChartTreeNode rootNode, OrgChartTreeNode firstPermOrgNode) {
        // Clears the view before adding nodes, so repeated refreshes never stack several roots. A
        // real tree is shown only when both the root and a permitted node exist. Otherwise the
        // placeholder from getNotInitOrgNode is shown, if it is not null, and the tree model root
        // and current node are left untouched.
        TreeView treeview = this.getTreeListView().getTreeView();
        treeview.deleteAllNodes();
        if (rootNode != null && firstPermOrgNode != null) {
            treeview.addNode(rootNode);
            // An empty parent id marks this node as the top; expandParents stops climbing at a
            // blank parent id.
            rootNode.setParentid("");
            getTreeModel().setRoot(rootNode);
            getTreeModel().setCurrentNodeId(firstPermOrgNode.getId());
            // Caches the current node id so other handlers can tell which left node was last made
            // current.
            getPageCache().put("CURRENT_NODE_ID", firstPermOrgNode.getId());
        } else {
            // 只有根节点：未初始化项目结构
            OrgChartTreeNode notInitOrgNode = OrgChartServiceHelper.getNotInitOrgNode();
            if (notInitOrgNode != null) {
                treeview.addNode(notInitOrgNode);
            }
        }
    }

    /**
     * 设置右边树的顶级节点树到自定义控件中
     */
    private Map<String, Object> setDataForCustomControl(String dataFlag, TreeNode treeNode) {
        // Sends a full payload to the chart control: the node tree, the dataFlag under "orgChart",
        // a fixed success code "200", an empty error text and the current time in milliseconds, so
        // each call's map differs even for the same tree. The same map is returned so the caller
        // can add the show parameters to it.
        CustomControl control = (CustomControl) this.getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        data.put("data", treeNode);
        data.put("orgChart", dataFlag);
        data.put("code", "200");
        data.put("errorMessage", "");
        data.put("time", System.currentTimeMillis());
        control.setData(data);
        return data;
    }

    /**
     * Short form used for partial updates of the chart control; the map is passed to
     * OrgChartServiceHelper unchanged, together with the flag.
     */
    private void setSimpleDataForCustomControl(String dataFlag, Map<String, Object> data) {
        CustomControl control = (CustomControl) this.getView().getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl(dataFlag, data, control);
    }

    /**
     * Answers the "initParamsKey" event. The search control gets the init parameters merged with
     * the show parameters, while the chart control gets only the init parameters.
     * getSearchChartData supplies the current conditions, from the cache or rebuilt from the
     * default scheme.
     */
    private void getAndSendInitParams(ProjectChartQueryParam orgChartQueryParam, FilterScheme defaultScheme) {
        Map<String, Object> initQueryParams = ProjectChartServiceHelper.getInitQueryParams(true);
        Map<String, Object> result = new HashMap<>(initQueryParams);
        Map<String, Object> queryShowParams = getQueryShowParams(orgChartQueryParam, getSearchChartData(), defaultScheme);
        result.putAll(queryShowParams);
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl("initParamsKey", result, customcontrol);
        OrgChartServiceHelper.setSimpleDataForCustomControl("initParamsKey", initQueryParams, (CustomControl) this.getView().getControl("customcontrolap"));
        result.put("desensitizeFields", OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.PROJECT_CARDDISSION));
    }

    /**
     * Builds the condition values shown on the search control. maxLevel comes from the page cache
     * (written while building a left tree) or defaults to "3". A null query param takes the values
     * from searchChartData; otherwise they come from the parsed scheme, and searchChartData is not
     * read.
     */
    private Map<String, Object> getQueryShowParams(ProjectChartQueryParam orgChartQueryParam, ProjectSearchChartData searchChartData, FilterScheme defaultScheme) {
        Map<String, Object> result = new HashMap<>();
        String maxLevel = getPageCache().get("MAX_LEVEL_KEY");
        maxLevel = StringUtils.isEmpty(maxLevel) ? "3" : maxLevel;
        result.put("maxLevel", maxLevel);
        if (orgChartQueryParam == null) {
            Map<String, Object> currentQueryShowParams = getCurrentQueryShowParams(searchChartData);
            result.putAll(currentQueryShowParams);
        } else {
            Map<String, Object> queryShowParamsByScheme = ProjectChartServiceHelper.getQueryShowParamsByScheme(orgChartQueryParam.setOrgs(orgIds), defaultScheme);
            Date queryDate = ProjectChartServiceHelper.getQueryDate(orgChartQueryParam);
            JSONObject showOrgTeam = getShowOrgTeam(orgChartQueryParam.getCurrentOrgChartRootNodeId(), queryDate, orgChartQueryParam.getOrgs());
            result.put("showOrgTeam", showOrgTeam);
            result.putAll(queryShowParamsByScheme);
        }
        // Caps showLevel by maxLevel; for example a showLevel of 5 with maxLevel "3" becomes 3.
        // Both branches must have put a numeric "showLevel", or toString or parseInt throws.
        result.put("showLevel", Math.min(Integer.parseInt(result.get("showLevel").toString()), Integer.parseInt(maxLevel)));
        return result;
    }

    private Map<String, Object> getCurrentQueryShowParams(ProjectSearchChartData searchChartData) {
        // 8 << 1 sets the initial capacity to 16.
        Map<String, Object> result = new HashMap<>(8 << 1);
        result.put("queryDate", searchChartData.getDateField());
        ChartStyle chartStyle = OrgChartServiceHelper.getChartStyleById(searchChartData.getChartStyleId());
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        // Whether the eye icon appears depends on the chosen chart style together with the
        // desensitized fields configured for project cards.
        result.put("isShowEye", OrgChartServiceHelper.getIsShowEye(chartStyle, OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.PROJECT_CARDDISSION)));
        result.put("showLevel", searchChartData.getShowLevel());
        result.put("orgchartdirection", searchChartData.getOrgChartDirection());

        // A search with no scheme id sends an explicit null "showScheme" so the front end clears
        // any scheme it shows.
        if (!StringUtils.isEmpty(searchChartData.getSchemeId())) {
            result.put("showScheme", new SchemeQuery().getScheme(searchChartData.getSchemeId()));
        } else {
            result.put("showScheme", null);
        }
        result.put("orgs", OrgChartServiceHelper.getOrgInfo(searchChartData.getOrgs()));
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_projectchart", RequestContext.get().getUserId(), false);
        result.put("schemes", schemes);

        // The team shown in the condition area is the right-chart root under the same date and
        // orgs; null when no root is set.
        JSONObject showOrgTeam = getShowOrgTeam(searchChartData.getCurrentOrgChartRootNodeId(), searchChartData.getDateField(), searchChartData.getOrgs());
        result.put("showOrgTeam", showOrgTeam);
        return result;
    }

    /**
     * Looks up the name and number of one project team by boid, limited to the query date and the
     * given orgs (the parameter, not the field). Returns null when the id is empty or no row is
     * found. Every id in orgIds must parse as a long, and currentOrgId must too, or
     * NumberFormatException is thrown.
     */
    private JSONObject getShowOrgTeam(String currentOrgId, Date queryDate, List<String> orgIds) {
        JSONObject showOrgTeam = null;
        if (!StringUtils.isEmpty(currentOrgId)) {
            QFilter qFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
            List<Long> orgIdList = Lists.newArrayListWithExpectedSize(orgIds.size());
            orgIds.forEach(orgId -> orgIdList.add(Long.parseLong(orgId)));
            QFilter orgFilter = new QFilter("org", "in", orgIdList);
            qFilter.and(orgFilter);
            // Only one boid is asked for, so the map holds at most that one entry.
            Set<Long> boids = new HashSet<>();
            boids.add(Long.parseLong(currentOrgId));
            Map<Long, DynamicObject> infos = ProjectChartServiceHelper.getProjectBaseInfo(boids, qFilter);
            if (!CollectionUtils.isEmpty(infos)) {
                DynamicObject currentOrgTeam = infos.get(Long.parseLong(currentOrgId));
                JSONObject currentOrgTeamInfo = new JSONObject();
                // Writes boid, name and number under the same three keys
                // getChangeQueryConditionParams uses for its showOrgTeam object.
                currentOrgTeamInfo.put("id", currentOrgTeam.getString("boid"));
                currentOrgTeamInfo.put("name", currentOrgTeam.getString("name"));
                currentOrgTeamInfo.put("number", currentOrgTeam.getString("number"));
                showOrgTeam = currentOrgTeamInfo;
            }
        }
        return showOrgTeam;
    }

    /**
     * Routes front-end events by name; any name not listed falls to default and does nothing.
     * eventArgs is the raw JSON string each handler parses for itself.
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        String eventArgs = customEventArgs.getEventArgs();
        String operateName = customEventArgs.getEventName();
        // 重写父类事件处理
        switch (operateName) {
            // 左侧树/右侧控件初始化自定义参数
            case "initParamsKey":
                initParams();
                break;
            // 查询条件页面查询后查询树
            case "searchChartData":
                queryChart(eventArgs);
                break;
            // 刷新树结构
            case "refreshProjectChart":
                refresh();
                break;
            // 按指定方案查询并刷新树
            case "schemeQueryProjectChart":
                schemeQuery(eventArgs);
                break;
            case "analyseScheme":
                //解析方案为查询条件
                analyseSchemeById(eventArgs);
                break;
            // 变更查询条件控件内容
            case "changeQueryCondition":
                changeQueryCondition(eventArgs);
                break;
            case "commonConditionQuery":
                // Resets to today's default conditions. It writes the same three cache keys as
                // queryOrgChartByScheme so later node clicks, lazy loading and text search work
                // from the new conditions.
                AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
                List<Long> permProjectOrgs = getPermProjectOrgs(this);
                ProjectSearchChartData defaultData = ProjectChartServiceHelper.getDefaultSearchChartData(new Date(), permOrgs, permProjectOrgs);
                getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(defaultData));
                getPageCache().put("datefield", HRDateTimeUtils.format(defaultData.getDateField(), "yyyy-MM-dd"));
                getPageCache().put("queryOrgId", JSONObject.toJSONString(defaultData.getOrgs()));
                // Uses "commonConditionQuery" as the flag and today's date filter, matching the
                // date inside defaultData.
                refreshTreeData(OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date()), "commonConditionQuery", defaultData);
                break;
            // 脱敏信息
            case "desensitizeInfoQuery":
                desensitizeInfoQuery(eventArgs);
                break;
            default:
                break;

        }
    }

    /**
     * Returns the masked or unmasked person name for one card. isDesensitize is unboxed into an
     * int, so a payload without that key throws NullPointerException. An empty or missing name is
     * echoed back unchanged without calling the service.
     */
    private void desensitizeInfoQuery(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String currentNodeId = jsonObject.getString("currentNodeId");
        String personName = jsonObject.getString("personname");
        int isDesensitize = jsonObject.getInteger("isDesensitize");
        // The date comes from getDate rather than the payload, so it follows the page's current
        // query date.
        Date queryDate = getDate();
        Map<String, Object> result = new HashMap<>();
        Object resultValue = personName;
        if (!StringUtils.isEmpty(personName)) {
            resultValue = ProjectChartServiceHelper.getPersonDesensitizeValue(currentNodeId, personName, isDesensitize, queryDate);
        }
        result.put("personname", resultValue);
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl("desensitizeInfoQuery", result, customcontrol);
    }

    /**
     * Runs a saved scheme picked by the user. A missing scheme only shows a tip. If the scheme
     * fails validation, its id is cached under "schemeId" so confirmCallBack can delete it when
     * the user agrees.
     */
    private void schemeQuery(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterScheme scheme = new SchemeQuery().getScheme(schemeId);
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("方案不存在，请切换其它方案进行查询。", "ProjectChartPlugin_15", "odc-homs-formplugin"));
            return;
        }
        ProjectChartQueryParam schemeOrgChartQueryParam = ProjectChartServiceHelper.analyzeScheme(scheme);
        //此处不传入权限信息，权限在方案校验中单独处理
        ProjectSearchChartData schemeSearchChartData = ProjectChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam.setOrgs(orgIds), null, null);
        if (validateScheme(schemeSearchChartData)) {
            queryOrgChartByScheme(schemeOrgChartQueryParam, schemeSearchChartData, scheme, "queryTreeNodeData");
        } else {
            getPageCache().put("schemeId", schemeId);
        }
    }

    /**
     * Returns true when the scheme still passes checkScheme. On failure it opens the delete-scheme
     * dialog with a detailed reason and sends a "queryError" payload with code "500" to both
     * controls so they leave their loading state.
     */
    private boolean validateScheme(ProjectSearchChartData schemeSearchChartData) {
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        List<Long> permProjectOrgs = getPermProjectOrgs(this);
        String errorDesc = ProjectChartServiceHelper.checkScheme(schemeSearchChartData, schemeSearchChartData.getCurrentOrgChartRootNodeId(), permOrgs, permProjectOrgs, orgIds);
        if (HRStringUtils.isNotEmpty(errorDesc)) {
            //方案校验有错误时拼接提示信息
            String errorDescDetail = ResManager.loadKDString("发生变动，方案不可查询，可能为以下原因：①没有对应权限 ②字段的值被删除。", "OrgChartPlugin_30", "odc-homs-formplugin");
            // Drops the last character of the field list before appending the explanation and, on
            // a new line, the delete-or-switch advice.
            errorDesc = errorDesc.substring(0, errorDesc.length() - 1);
            errorDesc += errorDescDetail;
            errorDesc += "\n";
            errorDesc += ResManager.loadKDString("您可删除方案或切换其它方案进行查询。", "OrgChartPlugin_31", "odc-homs-formplugin");
        }

        if (!StringUtils.isEmpty(errorDesc)) {
            showSchemeQueryErrorInfo(errorDesc);

            CustomControl orgTreeControl = (CustomControl) this.getView().getControl("customcontrolap1");
            CustomControl orgChartControl = (CustomControl) this.getView().getControl("customcontrolap");

            OrgChartServiceHelper.setErrorDataForSearchCustomControl("queryError", new HashMap<>(), orgTreeControl, " ");
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap(), orgChartControl, "500", " ");
            return false;
        }
        return true;
    }

    /**
     * Answers the init event with the default scheme's parameters. If the scheme no longer passes
     * checkScheme, both the param and the scheme are set to null, so getQueryShowParams falls back
     * to the cached or rebuilt search data.
     */
    private void initParams() {
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_projectchart", RequestContext.get().getUserId());
        ProjectChartQueryParam orgChartQueryParam = ProjectChartServiceHelper.analyzeScheme(defaultScheme);
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        List<Long> permProjectOrgs = getPermProjectOrgs(this);
        ProjectSearchChartData searchChartData = ProjectChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam, permOrgs, permProjectOrgs);
        if (defaultScheme != null) {
            String error = ProjectChartServiceHelper.checkScheme(searchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId(), permOrgs, permProjectOrgs, orgIds);
            if (StringUtils.isNotEmpty(error)) {
                //方案无法使用时置空方案
                orgChartQueryParam = null;
                defaultScheme = null;
            }
        }
        getAndSendInitParams(orgChartQueryParam, defaultScheme);
    }

    /**
     * Answers a change in the condition form before the user runs a query: it recomputes the team
     * to show and the level limits for the posted orgs, date and root. Only the search control is
     * updated; the trees are not rebuilt.
     */
    private void changeQueryCondition(String eventArgs) {
        ProjectSearchChartData searchChartData = JSONObject.parseObject(eventArgs, ProjectSearchChartData.class);
        Map<String, Object> result = new HashMap<>();
        getChangeQueryConditionParams(searchChartData.getOrgs(), searchChartData.getDateField(), searchChartData.getCurrentOrgChartRootNodeId(), result);
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl("changeQueryCondition", result, customcontrol);
    }

    /**
     * Re-runs the current conditions from the cache. The chart style is swapped for the best match
     * when the saved one no longer exists, and termRemain is set again so the refreshed render
     * carries that flag once.
     */
    private void refresh() {
        ProjectSearchChartData searchChartData = getSearchChartData();
        // 右侧根节点置空，刷新后重新取第一个有权限的节点
        searchChartData.setCurrentOrgChartRootNodeId(null);
        String chartStyleId = checkChartStyleExistAndFindMatchChartStyle(searchChartData.getChartStyleId());
        if (!StringUtils.isEmpty(chartStyleId)) {
            searchChartData.setChartStyleId(chartStyleId);
        }
        //刷新时重新设置余量计算标记
        getPageCache().put("termRemain", "1");
        refreshTreeData(OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDateField()), "refreshProjectChart", searchChartData);
    }

    /**
     * Parses a scheme into display values for the condition form without querying any chart.
     * Unlike schemeQuery, a scheme that fails checkScheme returns silently. When the parsed values
     * have no matched chart style, an empty map is sent under "analyseScheme".
     */
    private void analyseSchemeById(String eventArgs) {
        Map<String, Object> result = new HashMap<>();
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterScheme scheme = new SchemeQuery().getScheme(schemeId);
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("方案不存在，请切换其它方案进行查询。", "ProjectChartPlugin_15", "odc-homs-formplugin"));
            return;
        }
        ProjectChartQueryParam schemeOrgChartQueryParam = ProjectChartServiceHelper.analyzeScheme(scheme);
        //此处不传入权限信息，权限在方案校验中单独处理
        ProjectSearchChartData schemeSearchChartData = ProjectChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam.setOrgs(orgIds), null, null);
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        List<Long> permProjectOrgs = getPermProjectOrgs(this);
        String errorDesc = ProjectChartServiceHelper.checkScheme(schemeSearchChartData, schemeOrgChartQueryParam.getCurrentOrgChartRootNodeId(), permOrgs, permProjectOrgs, orgIds);
        if (StringUtils.isNotEmpty(errorDesc)) {
            return;
        }
        Map<String, Object> queryShowParamsByScheme = ProjectChartServiceHelper.getQueryShowParamsByScheme(schemeOrgChartQueryParam, scheme);

        Date queryDate = ProjectChartServiceHelper.getQueryDate(schemeOrgChartQueryParam);
        JSONObject showOrgTeam = getShowOrgTeam(schemeOrgChartQueryParam.getCurrentOrgChartRootNodeId(), queryDate, schemeOrgChartQueryParam.getOrgs());
        Object chartStyle = queryShowParamsByScheme.get("MATCH_CHART_STYLE_KEY");
        if (!HRObjectUtils.isEmpty(chartStyle)) {
            result.put("showOrgTeam", showOrgTeam);
            result.putAll(queryShowParamsByScheme);
        }
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl("analyseScheme", result, customcontrol);
    }

    /**
     * Runs a validated scheme. It first caches the search data, org list and date, because
     * nodeClick, lazy loading and search read them. It then builds the left tree with its root as
     * the current node, expands the path to the scheme's root team and hands over to nodeClick
     * with the scheme's show parameters. The current root id must be a numeric string, and the row
     * for it must exist, or parsing or getString fails.
     */
    private void queryOrgChartByScheme(ProjectChartQueryParam schemeOrgChartQueryParam, ProjectSearchChartData schemeSearchChartData, FilterScheme scheme, String dataFlag) {
        getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(schemeSearchChartData));
        getPageCache().put("queryOrgId", JSONObject.toJSONString(schemeSearchChartData.getOrgs()));
        getPageCache().put("datefield", HRDateTimeUtils.format(schemeSearchChartData.getDateField(), "yyyy-MM-dd"));
        QFilter defaultFilter = ProjectChartServiceHelper.getSchemeFilter(schemeOrgChartQueryParam);
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(schemeOrgChartQueryParam.getOrgs()));
        DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(schemeSearchChartData.getCurrentOrgChartRootNodeId()));
        // The left tree gets a new scheme filter with the orgs passed separately, not the filter
        // that has the org condition added above.
        OrgChartTreeNode rootNode = (OrgChartTreeNode) getLeftTreeRootNode(ProjectChartServiceHelper.getSchemeFilter(schemeOrgChartQueryParam), schemeSearchChartData.getOrgs());
        // Passing the root as both arguments makes the tree root itself the current node before
        // nodeClick moves focus.
        setRootNodeToTreeView(rootNode, rootNode);
        // Column list shared with searchBuildTree; the aliases "number" and "name" are the keys
        // read from the rows afterwards.
        String fields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        searchBuildTree(fields, serviceHelper, rootDyn, schemeSearchChartData.getOrgs(), schemeSearchChartData.getDateField());
        Map<String, Object> queryShowParams = getQueryShowParams(schemeOrgChartQueryParam, null, scheme);
        nodeClick(rootDyn.getString("orgteam.boid"), this.getTreeListView().getTreeView(), schemeSearchChartData, dataFlag, queryShowParams);

    }

    /**
     * Runs the conditions posted by the search control. Missing date or style stops here with an
     * error. Otherwise the style is replaced if it was deleted and the conditions are cached. Then
     * either the whole page is rebuilt or only the chart for the current node is.
     */
    private void queryChart(String eventArgs) {
        ProjectSearchChartData searchChartData = JSONObject.parseObject(eventArgs, ProjectSearchChartData.class);
        if (checkSearchCharData(searchChartData)) {
            return;
        }
        String chartStyleId = checkChartStyleExistAndFindMatchChartStyle(searchChartData.getChartStyleId());
        if (!StringUtils.isEmpty(chartStyleId)) {
            searchChartData.setChartStyleId(chartStyleId);
        }
        getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(searchChartData));
        // A changed query date or org list rebuilds the whole left tree. Otherwise only the right
        // chart is re-queried for the selected node.
        boolean isChange = OrgChartServiceHelper.coreQueryConditionIsChange(searchChartData.getDateField(), getDate(),
                searchChartData.getOrgs(), JSONObject.parseArray(getPageCache().get("queryOrgId"), String.class));
        OrgChartTreeNode currentNode = null;
        // A full rebuild clears the right root so refreshTreeData starts from the first permitted
        // node under the new date and orgs; a null date is cached as today.
        if (isChange) {
            getPageCache().put("datefield", HRDateTimeUtils.format(searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField(), "yyyy-MM-dd"));
            getPageCache().put("queryOrgId", JSONObject.toJSONString(searchChartData.getOrgs()));
            searchChartData.setCurrentOrgChartRootNodeId(null);
            refreshTreeData(OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDateField()), "queryTreeNodeData", searchChartData);

        } else {
            // 刷新右侧树结构的根节点
            TreeNode rootOrgChartData = queryRootOrgChartData(searchChartData);
            // 在右侧树数据中，选中左侧树选中的节点
            currentNode = queryCurrentOrgChartData(rootOrgChartData, searchChartData);

            //设置总树层级
            Map<String, Object> queryShowParams = getQueryShowParams(null, searchChartData, null);
            // As in refreshTreeData, maxLevel 0 tells the front end there is no chart to page
            // through.
            if (currentNode == null) {
                queryShowParams.put("maxLevel", 0);
            }
            // 标记当前节点是否为空
            queryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(currentNode));
            List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_projectchart", RequestContext.get().getUserId(), true);
            queryShowParams.put("schemes", schemes);
            // The search control gets the show parameters first; the chart control then gets a
            // copy with the current node added under "data".
            OrgChartServiceHelper.setSimpleDataForSearchCustomControl("queryTreeNodeData", queryShowParams, (CustomControl) this.getView().getControl("customcontrolap1"));
            Map<String, Object> resultMap = new HashMap<>(queryShowParams);
            resultMap.put("data", currentNode);
            setSimpleDataForCustomControl("queryTreeNodeData", resultMap);
            resultMap.put("operateType", OrgChartOperateTypes.CONDITION_QUERY.getValue());
        }
    }

    /**
     * Returns true when the posted conditions are unusable, and the caller stops. The labels of
     * the missing fields are joined and followed by one suffix; with both date and style missing,
     * the message names both before "不能为空，请检查。". Both controls receive "queryError" payloads, the
     * chart one with code "500".
     */
    private boolean checkSearchCharData(ProjectSearchChartData searchChartData) {
        String schemeDateFiled = ResManager.loadKDString("“查询日期”", "ProjectChartPlugin_3", "odc-homs-formplugin");
        String schemeChartStyle = ResManager.loadKDString("“结构图样式”", "ProjectChartPlugin_13", "odc-homs-formplugin");
        StringBuilder builder = new StringBuilder();
        if (HRObjectUtils.isEmpty(searchChartData.getDateField())) {
            builder.append(schemeDateFiled);
        }
        if (HRStringUtils.isEmpty(searchChartData.getChartStyleId())) {
            builder.append(schemeChartStyle);
        }
        if (builder.length() > 0) {
            String tipMessage = ResManager.loadKDString("不能为空，请检查。", "ProjectChartPlugin_5", "odc-homs-formplugin");
            builder.append(tipMessage);
            CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
            this.getView().showErrorNotification(builder.toString());
            OrgChartServiceHelper.setErrorDataForSearchCustomControl("queryError", new HashMap<>(), customcontrol, " ");
            customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
            OrgChartServiceHelper.setSimpleDataForCustomControl("queryError", new HashMap(), customcontrol, "500", " ");
            return true;
        }
        return false;
    }

    /**
     * 查询根节点OrgChartTreeNode
     */
    private TreeNode queryRootOrgChartData(ProjectSearchChartData searchChartData) {
        // Builds the right chart for the posted root under the posted date and orgs. Returns null
        // when no root id is set or the root row is not found under that filter.
        String currentNodeId = searchChartData.getCurrentOrgChartRootNodeId();
        if (StringUtils.isEmpty(currentNodeId)) {
            return null;
        }
        QFilter qFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDateField());
        qFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        DynamicObject rootDyn = getRootDynByRootId(qFilter, Long.parseLong(currentNodeId));
        if (rootDyn == null) {
            return null;
        }
        getLeftTreeNodes(qFilter, rootDyn, searchChartData.getOrgs());
        return getRightOrgChartRootNode(qFilter, searchChartData, currentNodeId);
    }

    /**
     * 根据选中的节点获取左树或者右侧结构图数据结构
     *
     * @param rootDyn         选中的节点
     * @param isLeftTree      是否是左树
     */
    private OrgChartTreeNode getOrgChartTreeNode(ProjectSearchChartData searchChartData, DynamicObject rootDyn, boolean isLeftTree) {
        // Builds the tree under one root row. The left tree reads every level below it and also
        // caches MAX_LEVEL_KEY; the right chart reads by level and gets display fields from the
        // chosen chart style. An empty children list on the root is replaced by null.
        QFilter qFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDateField());
        DynamicObjectCollection treeViewCollection = getTreeViewCollection(qFilter, rootDyn.getInt("level"), rootDyn.getString("structlongnumber"), isLeftTree, searchChartData.getOrgs());
        List<OrgChartTreeNode> treeNodes = getOrgChartChildTreeNode(qFilter, rootDyn, treeViewCollection);
        // getOrgChartChildTreeNode always appends the root last, so the last element is the root
        // here.
        OrgChartTreeNode rootNode = treeNodes.get(treeNodes.size() - 1);
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        if (!isLeftTree) {
            //设置节点上显示信息
            setShowFieldInfos(treeNodes, searchChartData);
        }
        if (rootNode.getChildren() != null && rootNode.getChildren().size() == 0) {
            rootNode.setChildren(null);
        }
        return rootNode;
    }

    /**
     * Finds the node with the current root id inside an already built tree; null when the tree is
     * null or the id is not in it.
     */
    private OrgChartTreeNode queryCurrentOrgChartData(TreeNode rootNode, ProjectSearchChartData searchChartData) {
        if (rootNode == null) {
            return null;
        }
        OrgChartTreeNode currentNode = (OrgChartTreeNode) rootNode.getTreeNode(searchChartData.getCurrentOrgChartRootNodeId());
        return currentNode;
    }

    /**
     * 查询条件改变，获取查询条件信息
     */
    private void getChangeQueryConditionParams(List<String> orgIds, Date queryDate, String currentNodeId, Map<String, Object> result) {
        // Fills showOrgTeam, showLevel and maxLevel for a condition change. With no current node,
        // the first permitted node of the new left tree is used; otherwise the left subtree under
        // that node is built. maxLevel is one more than the number of levels found, and showLevel
        // is at most 3: 4 levels give maxLevel 5 and showLevel 3, while no node gives 0 for both.
        OrgChartTreeNode firstPermOrgNode;
        QFilter qFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
        if (StringUtils.isEmpty(currentNodeId)) {
            OrgChartTreeNode rootNode = (OrgChartTreeNode) getLeftTreeRootNode(qFilter, orgIds);
            AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
            firstPermOrgNode = ProjectChartServiceHelper.findFirstPermOrgNode(rootNode, permOrgs.isHasAllOrgPerm() ? null : getPermProjectOrgs(this), orgIds, permOrgs.isHasAllOrgPerm());
        } else {
            DynamicObject rootDyn = getRootDynByRootId(OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate), Long.parseLong(currentNodeId));
            firstPermOrgNode = getLeftTreeNodes(qFilter, rootDyn, orgIds);
        }
        // An empty JSON object, not null, is sent when no node is found, unlike getShowOrgTeam.
        JSONObject showOrgTeam = new JSONObject();
        if (firstPermOrgNode != null) {
            showOrgTeam.put("id", firstPermOrgNode.getId());
            showOrgTeam.put("name", firstPermOrgNode.getText());
            showOrgTeam.put("number", firstPermOrgNode.getNumber());
        }
        result.put("showOrgTeam", showOrgTeam);
        int showLevel = 0;
        int maxLevel = 0;
        if (firstPermOrgNode != null) {
            DynamicObject rootDyn = getRootDynByRootId(OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate), Long.parseLong(firstPermOrgNode.getId()));
            AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
            // 计算出当前查询日期下，当前部门层级下的组织最大层级
            Set<Integer> levels = OrgChartServiceHelper.calculateQueryLevelsByRootOrg(rootDyn.getInt("level"), rootDyn.getString("structlongnumber"), queryDate, permOrgs.isHasAllOrgPerm() ? new ArrayList<>() : getPermProjectOrgs(this), new ArrayList<>(), Collections.singletonList(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID), false, orgIds, null);
            maxLevel = levels.size() + 1;
            showLevel = Math.min(maxLevel, 3);
        }

        result.put("showLevel", showLevel);
        result.put("maxLevel", maxLevel);
    }

    /**
     * 设置根节点树左侧树
     **/
    protected TreeNode getLeftTreeRootNode(QFilter qFilter, List<String> orgIds) {
        // Finds the top structure row for the filter and orgs and builds the whole left tree below
        // it; null when no such row exists.
        DynamicObject rootNodeDynamicObj = getRootNodeDynamicObj(qFilter, orgIds);
        if (rootNodeDynamicObj == null) {
            return null;
        }
        LOG.info("getLeftTreeRootNode rootId={}", rootNodeDynamicObj.getString("orgteam.id"));
        return getLeftTreeNodes(qFilter, rootNodeDynamicObj, orgIds);
    }

    /**
     * 获取左树
     */
    private OrgChartTreeNode getLeftTreeNodes(QFilter qFilter, DynamicObject rootNodeDynamicObj, List<String> orgIds) {
        // Builds the left subtree under one row; because isLeftTree is true, the collection step
        // also updates MAX_LEVEL_KEY in the page cache. Returns the root node with its children
        // attached.
        DynamicObjectCollection treeViewCollection = getTreeViewCollection(qFilter, rootNodeDynamicObj.getInt("level"), rootNodeDynamicObj.getString("structlongnumber"), true, orgIds);
        List<OrgChartTreeNode> treeNodes = getOrgChartChildTreeNode(qFilter, rootNodeDynamicObj, treeViewCollection);
        OrgChartTreeNode rootNode = treeNodes.get(treeNodes.size() - 1);
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        return rootNode;
    }

    /**
     * 设置组织构造树
     */
    protected OrgChartTreeNode getRightOrgChartRootNode(QFilter qFilter, ProjectSearchChartData searchChartData, String firstPermOrgNodeId) {
        // Builds the right chart rooted at the given boid; null when the id is empty or no row
        // matches the filter. Before building, it counts the orgs on each level under the root,
        // respecting permissions and orgs.
        if (StringUtils.isEmpty(firstPermOrgNodeId)) {
            return null;
        }
        DynamicObject rootNodeDynamicObj = getRootDynByRootId(qFilter, Long.parseLong(firstPermOrgNodeId));
        if (rootNodeDynamicObj == null) {
            return null;
        }
        int rootLevel = rootNodeDynamicObj.getInt("level");
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        // 检测出要查询的组织树中，各组织层级内关联的组织的数量
        Map<Integer, Long> levelAndOrgCountMap = OrgChartServiceHelper.getLevelAndOrgCountByRootOrg(rootNodeDynamicObj.getInt("level"),
                rootNodeDynamicObj.getString("structlongnumber"), getDate(), permOrgs.isHasAllOrgPerm() ? new ArrayList<>() : getPermProjectOrgs(this),
                new ArrayList<>(), Collections.singletonList(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID),
                searchChartData.getOrgs(), null);
        // The tip is shown only when the level directly below the root holds more than 3000 orgs;
        // for a root at level 2 with 3001 orgs on level 3, the tip is shown with 1 as the level.
        if (levelAndOrgCountMap.getOrDefault(rootLevel + 1, 0L) > 3000L) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织数量较多，为保证您的使用体验，已自动将显示层级调整为“%s”。", "ProjectChartPlugin_6", "odc-homs-formplugin"), 1));
        }
        OrgChartTreeNode rootNode = getOrgChartTreeNode(searchChartData, rootNodeDynamicObj, false);
        return rootNode;
    }

    /**
     * 获取组织树节点数据，根节点位于列表末尾
     */
    private List<OrgChartTreeNode> getOrgChartChildTreeNode(QFilter qFilter, DynamicObject rootNodeDynamicObj, DynamicObjectCollection treeViewCollection) {
        // Adds the root row to the caller's collection first, so the org-type lookup and the node
        // wrapping cover it too. The list returned therefore holds a wrapped node for every row,
        // and the root node built by getRootTreeNode is appended last; callers depend on that last
        // position.
        treeViewCollection.add(rootNodeDynamicObj);
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = ProjectChartServiceHelper.getOrgTeamOrgType(treeViewCollection, getDate());
        List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(qFilter, treeViewCollection, orgTeamIdOrgTypeMap);
        OrgChartTreeNode treeNode = ProjectChartServiceHelper.getRootTreeNode(rootNodeDynamicObj, orgTeamIdOrgTypeMap, true);
        if (chartTreeNodeList.size() < 1) {
            treeNode = ProjectChartServiceHelper.getRootTreeNode(rootNodeDynamicObj, orgTeamIdOrgTypeMap, false);
        }
        chartTreeNodeList.add(treeNode);
        return chartTreeNodeList;
    }

    /**
     * Wraps each row into a node and then works out which nodes have children with one extra
     * query. Any id that appears as a parent id in that query becomes a non-leaf with an empty
     * children list, so it can be expanded; the rest become leaves with null children. For ids {A,
     * B} where only A has a child row, A is expandable and B is a leaf.
     */
    private List<OrgChartTreeNode> getOrgChartTreeNodes(QFilter qFilter, DynamicObjectCollection treeViewCollection, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap) {
        List<Long> orgTeamIds = new ArrayList<>();
        Map<Long, OrgChartTreeNode> orgTeamIdNodeMap = new HashMap<>();
        List<OrgChartTreeNode> chartTreeNodeList = treeViewCollection.stream().map(dy -> {
            OrgChartTreeNode orgChartTreeNode = ProjectChartServiceHelper.wrapTreeNode(dy, orgTeamIdOrgTypeMap);
            // The node id must be a numeric string, since it is parsed as a long here and used as
            // the key for the leaf pass.
            Long orgTeamId = Long.parseLong(orgChartTreeNode.getId());
            orgTeamIds.add(orgTeamId);
            orgTeamIdNodeMap.put(orgTeamId, orgChartTreeNode);
            return orgChartTreeNode;
        }).collect(Collectors.toList());
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        List<Long> permOrgIds=new ArrayList<>();
        if (!permOrgs.isHasAllOrgPerm()){
           permOrgIds = getPermProjectOrgs(this);
        }
        if (!CollectionUtils.isEmpty(orgTeamIds)) {
            IHRBaseDao instance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
            QFilter qParentOrgTeamFilter = new QFilter("parentorgteam.id", "in", orgTeamIds);
            // Without all-org permission, children are counted only among permitted teams, so a
            // node whose children are all hidden from the user shows as a leaf.
            if (!CollectionUtils.isEmpty(permOrgIds)) {
                QFilter qFilterPerms = new QFilter("orgteam.boid", "in", getPermProjectOrgs(this));
                qParentOrgTeamFilter.and(qFilterPerms);
            }
            // The same date filter as the tree query is applied, so a child that is not valid on
            // the query date does not make its parent expandable.
            DynamicObjectCollection dynamicObjects = instance.queryColl("orgteam.id,parentorgteam.id", new QFilter[]{qParentOrgTeamFilter, qFilter}, "index asc,orgteam.number asc");
            Set<Long> parentOrgTeamIds = new HashSet<>();
            dynamicObjects.forEach(dy -> parentOrgTeamIds.add(dy.getLong("parentorgteam.id")));
            //设置树节点是否叶子节点
            if (!CollectionUtils.isEmpty(orgTeamIds)) {
                orgTeamIds.forEach(orgTeamId -> {
                    OrgChartTreeNode orgChartTreeNode = orgTeamIdNodeMap.get(orgTeamId);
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
     * 判断当前布局方案是否存在
     * 不存在返回最匹配的布局方案id
     *
     * @return 不存在返回最匹配的布局方案id，存在返回null
     */
    public String checkChartStyleExistAndFindMatchChartStyle(String chartStyleId) {
        // Returns a replacement chart style id only when the given id no longer exists, and null
        // when the id is empty or still exists. The replacement is the best match among the styles
        // the user may use plus "1003", with "1003" passed as the preferred id; the result can
        // still be null if nothing matches.
        if (!StringUtils.isEmpty(chartStyleId)) {
            Map<String, ChartStyle> chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(Collections.singleton(chartStyleId));
            if (!CollectionUtils.isEmpty(chartStyleIdChartStyleMap)) {
                return null;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("结构图样式”选定的值发生变动，无法正常显示，已为您自动切换到常用过滤条件默认的值进行查看。",
                        "ProjectChartPlugin_7", "odc-homs-formplugin"));
                AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
                List<Long> permProjectOrgs = getPermProjectOrgs(this);
                Set<String> chartStyleIds = ProjectChartServiceHelper.getChartStyleIds(permOrgs, permProjectOrgs, ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID);
                //加入默认结构图样式
                chartStyleIds.add("1003");
                chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
                ChartStyle matchChartStyle = OrgChartServiceHelper.findBestMatchChartStyle(chartStyleIdChartStyleMap, "1003");
                return matchChartStyle != null ? matchChartStyle.getId() : null;
            }
        }
        return null;
    }

    /**
     * 设置节点上的显示信息
     */
    private void setShowFieldInfos(List<OrgChartTreeNode> chartTreeNodeList, ProjectSearchChartData searchChartData) {
        // Display fields are filled only when the chart style id resolves; a missing style leaves
        // the nodes without card fields.
        ChartStyle chartStyle = OrgChartServiceHelper.getChartStyleById(searchChartData.getChartStyleId());
        if (chartStyle != null) {
            ProjectChartServiceHelper.setShowFieldInfoToTreeNodes(chartTreeNodeList, chartStyle, searchChartData);
        }
    }

    /**
     * 树节点点击事件（点击左树）
     */
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // Handles a click on the left tree, starting from the cached conditions. A node found in
        // the model whose data is not "1020" only gets a prompt to pick a project team. Every
        // other node, including one not found in the model, goes to nodeClick. Nothing happens
        // while the model has no root.
        String currentNodeId = treeNodeEvent.getNodeId().toString();
        ProjectSearchChartData searchChartData = getSearchChartData();
        searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
        String showErrorInfo = "";
        if (treeListView.getTreeModel().getRoot() != null) {
            TreeNode treeNode = treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId);
            if (treeNode != null && !"1020".equals(treeNode.getData())) {
                showErrorInfo = ResManager.loadKDString("请选择需要查看的项目团队。", "ProjectChartPlugin_14", "odc-homs-formplugin");
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("showErrorInfo", ProjectChartServiceHelper.getShowErrorInfo("1", showErrorInfo));
                setSimpleDataForCustomControl("queryTreeNodeData", resultMap);
            } else {
                nodeClick(currentNodeId, (TreeView) treeNodeEvent.getSource(), searchChartData, "queryTreeNodeData", null);
            }
        }

    }

    /**
     * 展示方案查询有变动的问题信息
     */
    public void showSchemeQueryErrorInfo(String errorDesc) {
        // Opens a confirm dialog about a scheme that can no longer run. The callback id
        // "schemeQueryCallbackKey" is what confirmCallBack matches, and the Cancel and Yes buttons
        // get custom captions (later and delete now).
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("schemeQueryCallbackKey", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("稍后再说", "ProjectChartPlugin_8", "odc-homs-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即删除", "ProjectChartPlugin_9", "odc-homs-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到查询方案的条件不存在，无法查询，是否删除方案？", "ProjectChartPlugin_10", "odc-homs-formplugin");
        this.getView().showConfirm(msg, errorDesc, options, ConfirmTypes.Save, confirmCallBackListener, btnNameMaps);
    }

    /**
     * Rebuilds the left subtree and the right chart for one clicked node. The two fixed ids are
     * ignored. The search data, with the root set to the node, is cached first. The node's left
     * subtree replaces the children of the matching node in the existing model, the node is
     * focused, and the chart is built only when the user has permission. A missing row or a
     * missing permission still sends a payload, with hasOrgPerm 0 and an error text.
     */
    private void nodeClick(String currentNodeId, TreeView tv, ProjectSearchChartData searchChartData, String dataFlag, Map<String, Object> queryShowParams) {
        if ("notInit100000".equals(currentNodeId) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(currentNodeId)) {
            return;
        }
        searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
        getPageCache().put("CURRENT_SEARCH_CHART_ID", JSONObject.toJSONString(searchChartData));
        QFilter defaultFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDateField());
        defaultFilter.and(OrgChartServiceHelper.getOrgFilter(searchChartData.getOrgs()));
        // Besides date and orgs, the root row must also pass the org-type filter used for the tree
        // queries.
        defaultFilter.and(ProjectChartServiceHelper.getOtClassifyFilter());
        // 获取根节点
        DynamicObject rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(currentNodeId));
        OrgChartTreeNode orgChartRootNode = null;
        boolean hasOrgPerm = true;
        String showErrorInfo = "";
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        if (rootDyn != null) {
            if (!permOrgs.isHasAllOrgPerm()) {
                List<Long> permProjectOrgIds = getPermProjectOrgs(this);
                // Without all-org permission, a node outside the permitted list still updates the
                // left tree, but the right chart stays null.
                if (!permProjectOrgIds.contains(Long.parseLong(currentNodeId))) {
                    LOG.info("nodeClick not find1 currentNodeId:{}", currentNodeId);
                    hasOrgPerm = false;
                    showErrorInfo = String.format(ResManager.loadKDString("您没有“%s”的数据权限，请点击其他项目团队。", "ProjectChartPlugin_11", "odc-homs-formplugin"), rootDyn.getString("name"));
                }
            }

            OrgChartTreeNode leftRootNode = getLeftTreeNodes(defaultFilter, rootDyn, searchChartData.getOrgs());
            // The new subtree is grafted only when the node is already in the model; an empty
            // child list is stored as null so the node shows as a leaf.
            if (getTreeModel().getRoot().getTreeNode(leftRootNode.getId()) != null) {
                TreeNode rootNode = getTreeModel().getRoot().getTreeNode(leftRootNode.getId());
                if (!CollectionUtils.isEmpty(leftRootNode.getChildren())) {
                    rootNode.setChildren(leftRootNode.getChildren());
                } else {
                    rootNode.setChildren(null);
                }
                // Setting the same root again after the children change, as queryTreeNodeChildren
                // and searchBuildTree also do.
                getTreeListView().getTreeModel().setRoot(getTreeListView().getTreeModel().getRoot());
            }
            getTreeModel().setCurrentNodeId(currentNodeId);
            focusNode(tv, this.treeListView.getTreeModel().getRoot(), this.treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId));
            if (hasOrgPerm){
                orgChartRootNode = getRightOrgChartRootNode(defaultFilter, searchChartData, leftRootNode.getId());
            }
        } else {
            hasOrgPerm = false;
            TreeNode treeNode = getTreeModel().getRoot().getTreeNode(currentNodeId);
            // With no row for the id, the message uses the node's text from the tree, or an empty
            // name when the node is not in the model either.
            showErrorInfo = String.format(ResManager.loadKDString("您没有“%s”的数据权限，请点击其他项目团队。", "ProjectChartPlugin_11", "odc-homs-formplugin"), treeNode != null ? treeNode.getText() : "");
            LOG.info("nodeClick not find2 currentNodeId:{},defaultFilter={}", currentNodeId, defaultFilter.toString());
        }
        if (orgChartRootNode != null) {
            // CURRENT_NODE_ID moves only when a chart was built, so a click without permission
            // leaves the last good node cached.
            getPageCache().put("CURRENT_NODE_ID", currentNodeId);
        }
        if (queryShowParams == null) {
            queryShowParams = getQueryShowParams(null, searchChartData, null);
        }
        queryShowParams.put("currentNodeIsNull", HRObjectUtils.isEmpty(orgChartRootNode)); // 用于标记查询的根节点是否为空
        String maxLevel = getPageCache().get("MAX_LEVEL_KEY");
        // maxLevel is always reset from the cache, replacing whatever a scheme's show parameters
        // held, with "3" when nothing is cached yet.
        queryShowParams.put("maxLevel", StringUtils.isEmpty(maxLevel) ? "3" : maxLevel);
        CommonOrgChartServiceHelper.setTermRemaning(queryShowParams, getPageCache().get("termRemain"));
        getPageCache().remove("termRemain");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl(dataFlag, queryShowParams, (CustomControl) this.getView().getControl("customcontrolap1"));
        Map<String, Object> resultMap = new HashMap<>(queryShowParams);
        resultMap.put("data", orgChartRootNode);
        resultMap.put("operateType", OrgChartOperateTypes.NODE_CLICK.getValue());
        resultMap.put("hasOrgPerm", hasOrgPerm ? 1 : 0);
        resultMap.put("showErrorInfo", ProjectChartServiceHelper.getShowErrorInfo("1", showErrorInfo));
        setSimpleDataForCustomControl(dataFlag, resultMap);
    }

    /**
     * Handles the dialog from showSchemeQueryErrorInfo. Yes deletes the scheme whose id
     * schemeQuery cached and sends the updated scheme list; Cancel sends a "donothing" payload to
     * the search control. Other callback ids only reach the base class.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals("schemeQueryCallbackKey", callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String schemeId = this.getPageCache().get("schemeId");
                FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_projectchart");
                filterContainer.deleteScheme(schemeId);
                sendNewSchemesToCustom();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                CustomControl canControl = (CustomControl) this.getView().getControl("customcontrolap1");
                Map<String, Object> result = new HashMap<>();
                OrgChartServiceHelper.setSimpleDataForSearchCustomControl("donothing", result, canControl);
            }
        }
    }

    /**
     * 把筛选后的方案传到左侧树的自定义控件中，更新方案列表
     **/
    private void sendNewSchemesToCustom() {
        // Sends the user's current scheme list to the search control after a deletion so its
        // scheme menu drops the removed entry.
        Map<String, Object> result = new HashMap<>();
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_projectchart", RequestContext.get().getUserId(), true);
        result.put("schemes", schemes);
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap1");
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl("updateSchemesList", result, customcontrol);
    }

    /**
     * Returns the conditions last cached under CURRENT_SEARCH_CHART_ID. Failing that, it uses the
     * default scheme, or today's defaults when that scheme fails checkScheme. Each call parses a
     * new object, so changes to it reach the cache only when a caller puts it back, as nodeClick
     * and queryChart do.
     */
    private ProjectSearchChartData getSearchChartData() {
        String searchChartDataStr = getPageCache().get("CURRENT_SEARCH_CHART_ID");
        if (StringUtils.isNotEmpty(searchChartDataStr)) {
            return JSONObject.parseObject(searchChartDataStr, ProjectSearchChartData.class);
        }
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_projectchart", RequestContext.get().getUserId());
        ProjectChartQueryParam orgChartQueryParam = ProjectChartServiceHelper.analyzeScheme(defaultScheme);
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        List<Long> permProjectOrgs = getPermProjectOrgs(this);
        ProjectSearchChartData schemeSearchChartData = ProjectChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam, permOrgs, permProjectOrgs);
        if (defaultScheme != null) {
            String error = ProjectChartServiceHelper.checkScheme(schemeSearchChartData, orgChartQueryParam.getCurrentOrgChartRootNodeId(), permOrgs, permProjectOrgs, orgIds);
            if (StringUtils.isNotEmpty(error)) {
                schemeSearchChartData = ProjectChartServiceHelper.getDefaultSearchChartData(new Date(), permOrgs, permProjectOrgs);
            }
        }
        //未设置结构图样式时，使用缓存中匹配的样式ID
        if (StringUtils.isEmpty(schemeSearchChartData.getChartStyleId())) {
            // A missing style is filled from MATCH_CHART_STYLE_ID in the page cache, which this
            // class reads but does not write.
            schemeSearchChartData.setChartStyleId(getPageCache().get("MATCH_CHART_STYLE_ID"));
        }
        return schemeSearchChartData;
    }

    /**
     * 获取左边树节点
     */
    public DynamicObjectCollection getTreeViewCollection(QFilter qFilter, long parentId, List<String> orgIds) {
        // Loads the direct children of one parent for lazy expansion. It applies the permission
        // limit, the given date filter, the orgs and the org-type filter, and sorts by index and
        // then by number.
        QFilter qParentFilter = new QFilter("parentorgteam.id", "=", parentId);
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        if (!permOrgs.isHasAllOrgPerm()) {
            QFilter qFilterPerms = new QFilter("orgteam.boid", "in", getPermProjectOrgs(this));
            qParentFilter.and(qFilterPerms);
        }
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        IHRBaseDao instance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        DynamicObjectCollection coll = instance.queryColl(selectFields, new QFilter[]{qParentFilter, qFilter, OrgChartServiceHelper.getOrgFilter(orgIds), ProjectChartServiceHelper.getOtClassifyFilter()}, "index asc,orgteam.number asc");
        return coll;
    }

    /**
     * 获取左边树节点
     *
     * @param rootOrgLevel           根节点所在部门的层级
     * @param rootOrgStructLongNumber 根节点所在部门的结构长编码
     * @param isLeftTree             是否是左树查询，左树从当前节点查询全部，右树从当前节点按层级查询
     */
    public DynamicObjectCollection getTreeViewCollection(QFilter qFilter, int rootOrgLevel, String rootOrgStructLongNumber, boolean isLeftTree, List<String> orgIds) {
        // Loads the rows below a root in two steps. The first step collects the levels to read,
        // all levels for the left tree or a limited set for the right chart. The second step reads
        // the rows on those levels and narrows them to the root's descendants. For the left tree
        // it also caches MAX_LEVEL_KEY as the level count plus one, so 3 levels below the root
        // store "4".
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());

        // 计算出当前查询日期下，当前部门层级下的组织最大层级
        Set<Integer> levels = OrgChartServiceHelper.calculateQueryLevelsByRootOrg(rootOrgLevel, rootOrgStructLongNumber, getDate(), permOrgs.isHasAllOrgPerm() ? new ArrayList<>() : getPermProjectOrgs(this), new ArrayList<>(), Collections.singletonList(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID), isLeftTree, orgIds, null);
        if (isLeftTree) {
            getPageCache().put("MAX_LEVEL_KEY", String.valueOf(levels.size() + 1));
        }
        QFilter qLevels = new QFilter("level", "in", levels);
        Set<QFilter> qFilters = new HashSet<>();
        qFilters.add(qFilter);
        qFilters.add(qLevels);
        qFilters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
        qFilters.add(ProjectChartServiceHelper.getOtClassifyFilter());
        DynamicObjectCollection belongAdminOrgStructCollection = getBuildTreeDynamicObjects(qFilters);
        return queryTreeDynamicObjects(qFilter, rootOrgStructLongNumber, belongAdminOrgStructCollection);
    }

    /**
     * Reads structure rows for a filter set with no ordering. Without all-org permission, the
     * permission filter is added to the caller's collection itself, so the caller's set grows by
     * one filter.
     */
    private DynamicObjectCollection getBuildTreeDynamicObjects(Collection<QFilter> qFilters) {
        String buildstructfields = "id,orgteam.id,orgteam.number,orgteam.boid ,orgteam.org, structlongnumber, parentorgteam,orgteam.name name,orgteam.otclassify, isleaf,level";
        IHRBaseDao instance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
        if (!permOrgs.isHasAllOrgPerm()) {
            QFilter qFilterPerms = new QFilter("orgteam.boid", "in", getPermProjectOrgs(this));
            qFilters.add(qFilterPerms);
        }
        return instance.queryColl(buildstructfields, qFilters.toArray(new QFilter[0]), null);
    }

    /**
     * 根据根节点查询树节点集合
     */
    private DynamicObjectCollection queryTreeDynamicObjects(QFilter qFilter, String rootOrgStructLongNumber, DynamicObjectCollection belongAdminOrgStructCollection) {
        // 查询根节点的所有子节点
        Set<String> childStructLongNumbers = buildChildStructLongNumbers(belongAdminOrgStructCollection, rootOrgStructLongNumber);

        // The root's own long number is removed so the root row is not read a second time; callers
        // add it themselves.
        childStructLongNumbers.remove(rootOrgStructLongNumber);
        // The child long numbers are turned into structure numbers for the "orgteam.structnumber"
        // filter below.
        Set<String> childStructNumbers = OrgChartServiceHelper.getChildStructNumbers(childStructLongNumbers);
        String selectFields = "orgteam.id,orgteam.boid,orgteam.org,orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
        QFilter qFilter1 = new QFilter("orgteam.structnumber", "in", childStructNumbers);
        QFilter f2 = new QFilter("orgteam.otclassify", "in", new Long[]{1010L, 1020L}); // 项目组织 和 项目团队


        LOG.info("queryTreeDynamicObjects orgFilter.and(qFilter)={}", JSONObject.toJSONString(qFilter1.and(qFilter).toString()));
        IHRBaseDao instance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        // Besides the structure numbers and the given filter, rows must be of the two org types
        // named above and pass the shared structure filter, sorted by index and then by number.
        return instance.queryColl(selectFields, new QFilter[]{qFilter1, qFilter, f2, (QFilter) StructProjectConstants.ORG_STRUCTURE_FILTER.get()}, "index asc,orgteam.number asc");
    }

    /**
     * Lazy loading for an expanded left node. It reads the direct children with the cached orgs
     * and the page date, marks which of them are expandable, sorts them and replaces the expanded
     * node's children. The two placeholder ids are skipped, and the node must already be in the
     * tree model.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // 查询子节点
        String id = (String) event.getNodeId();
        String queryOrgIds = getPageCache().get("queryOrgId");
        QFilter qFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(getDate());
        if ("notInit100000".equals(id) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id)) {
            return;
        }
        DynamicObjectCollection treeViewCollection = getTreeViewCollection(qFilter, Long.parseLong(id), JSONObject.parseArray(queryOrgIds, String.class));
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = ProjectChartServiceHelper.getOrgTeamOrgType(treeViewCollection, getDate());
        List<OrgChartTreeNode> chartTreeNodeList = getOrgChartTreeNodes(qFilter, treeViewCollection, orgTeamIdOrgTypeMap);
        List<TreeNode> treeNodes = OrgChartServiceHelper.sortTreeNodes(chartTreeNodeList);
        TreeNode treeNode = getTreeListView().getTreeModel().getRoot().getTreeNode(id);
        treeNode.setChildren(treeNodes);
        // 更新
        getTreeListView().getTreeModel().setRoot(getTreeListView().getTreeModel().getRoot());
    }

    /********************检索树*******************************/


    /**
     * 根据搜索内容定位左侧树节点
     */
    public void search(SearchEnterEvent evt) {
        // Handles Enter in the tree search box. The matches found among loaded nodes are cached
        // per page, and each Enter with the same text moves to the next match. When no loaded node
        // matches, the database is searched by team name, and the first hit is expanded into the
        // tree and clicked.
        TreeView treeView = this.getTreeListView().getTreeView();
        String searchText = evt.getText();
        TreeNode rootNode = getTreeModel().getRoot();

        // 缓存：用于获取相同搜索条件下缓存内容
        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        // 缓存：选中节点的子集
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        // 缓存：搜索范围的集合
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        // 缓存：上一次搜索的内容
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        // 缓存：当前搜索的 index
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";

        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        List<TreeNode> treeNodes;
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // The && binds first: the list is rebuilt when the text differs from a previous one, or
        // when no match list is cached. On the very first search, the null old text leaves only
        // the empty-cache condition.
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {
            // Searches the loaded tree by text, with loadChildNodes as the callback and at most
            // 100 matches; the index restarts at 0.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }

        }

        // An empty list means no loaded node matched. The database search below matches names with
        // like and a wildcard at each end, under the same permission, date, orgs and org type used
        // for the tree.
        if (treeNodes.isEmpty()) {
            // 未找到数据，通过搜索框内容查询项目团队
            String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            QFilter orgNameFilter = new QFilter("orgteam.name", "like", "%" + searchText + "%");
            AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
            if (!permOrgs.isHasAllOrgPerm()) {
                QFilter qFilterPerms = new QFilter("orgteam.boid", "in", getPermProjectOrgs(this));
                orgNameFilter.and(qFilterPerms);
            }
            String queryOrgIds = getPageCache().get("queryOrgId");
            QFilter[] filters = new QFilter[]{orgNameFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(getDate()), OrgChartServiceHelper.getOrgFilter(JSONObject.parseArray(queryOrgIds, String.class)), ProjectChartServiceHelper.getOtClassifyFilter()};
            DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(selectFields, filters);
            if (!ArrayUtils.isEmpty(dynamicObjects)) {
                // Expands the tree down to the first hit before clicking it, so nodeClick finds
                // the node in the model and can focus it.
                searchBuildTree(selectFields, serviceHelper, dynamicObjects[0], JSONObject.parseArray(queryOrgIds, String.class), getDate());
                // 定位到第一个匹配的项目团队
                ProjectSearchChartData searchChartData = getSearchChartData();
                searchChartData.setCurrentOrgChartRootNodeId(dynamicObjects[0].getString("orgteam.id")); // 设置右侧树根节点为匹配到的项目团队
                nodeClick(dynamicObjects[0].getString("orgteam.boid"), this.getTreeListView().getTreeView(), searchChartData, "queryTreeNodeData", null);
            } else {
                // When the database has no hit either, the empty result is cached with index 0
                // before the tip is shown.
                treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes, 100);
                pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，未找到匹配项。", "ProjectChartPlugin_12", "bos-form-core"));
            }
        } else {
            // 找到相应的内容，定位内容
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // Cycles through the matches. With 3 matches the cached index goes 0, 1, 2; on the
                // next Enter it equals 3, the size, and wraps back to 0.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                focusNode(treeView, rootNode, treeNodes.get(indexCache));
                // Clicking the node in the view starts the same handling as a user click, which
                // rebuilds the right chart.
                treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId()); // 增加点击事件，触发右树树构造
                indexCache++;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                focusNode(treeView, rootNode, treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId()); // 增加点击事件，触发右树树构造
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The list is saved again so the next Enter walks the same matches.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }

    }

    /**
     * 点击查询建树后，需要展开当前节点的父级
     */
    private void searchBuildTree(String selectFields, HRBaseServiceHelper serviceHelper, DynamicObject reqOrg, List<String> orgIds, Date queryDate) {
        // Makes sure a team found outside the loaded tree can be shown, and does nothing when the
        // node is already in the model. It finds the nearest ancestor already loaded and reads the
        // rows between that ancestor and the team, plus the team's siblings. It then builds the
        // subtree under the ancestor and grafts it into the model.
        String structLongNumber = reqOrg.getString("structlongnumber");
        TreeNode treeNode = getTreeModel().getRoot().getTreeNode(reqOrg.getString("orgteam.boid"));
        if (treeNode == null) {
            QFilter qFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
            String topParentStructLongNumber = OrgChartServiceHelper.findTopParentStructLongNumber(structLongNumber, getTreeModel(), qFilter);
            if (!StringUtils.isEmpty(topParentStructLongNumber)) {
                // Counts the "!"-separated parts of the ancestor's long number as its depth; for
                // "a!b!c" that is 3, and only rows deeper than it and above the team are read.
                int treeMaxLevel = topParentStructLongNumber.split("!").length;
                QFilter qStructLongNumber = new QFilter("structlongnumber", "like", topParentStructLongNumber + "%");
                Set<QFilter> qFilters = new HashSet<>();
                qFilters.add(qFilter);
                qFilters.add(OrgChartServiceHelper.getOrgFilter(orgIds));
                qFilters.add(ProjectChartServiceHelper.getOtClassifyFilter());
                qFilters.add(new QFilter("level", ">", treeMaxLevel));
                qFilters.add(new QFilter("level", "<", reqOrg.getInt("level")));
                qFilters.add(qStructLongNumber);
                DynamicObjectCollection belongAdminOrgStructCollection = getBuildTreeDynamicObjects(qFilters);
                // 查询同级节点
                QFilter parentOrgTeamFilter = new QFilter("parentorgteam.id", "=", reqOrg.getLong("parentorgteam"));
                QFilter[] peerOrgsFilters = new QFilter[]{parentOrgTeamFilter, qFilter, OrgChartServiceHelper.getOrgFilter(orgIds)};
                AuthorizedOrgResultWithSub permOrgs = getPermOrgResultWithSub(this, getView());
                if (!permOrgs.isHasAllOrgPerm()) {
                    QFilter qFilterPerms = new QFilter("orgteam.boid", "in", getPermProjectOrgs(this));
                    parentOrgTeamFilter.and(qFilterPerms);
                }
                DynamicObjectCollection peerOrgs = serviceHelper.queryOriginalCollection(selectFields, peerOrgsFilters);
                belongAdminOrgStructCollection.addAll(peerOrgs);
                DynamicObjectCollection dynamicObjectCollection = queryTreeDynamicObjects(qFilter, topParentStructLongNumber, belongAdminOrgStructCollection);

                DynamicObject topParentOrg = serviceHelper.queryOriginalOne(selectFields, new QFilter[]{new QFilter("structlongnumber", "=", topParentStructLongNumber), qFilter});
                // The ancestor row is treated as the root, so the built list ends with the
                // ancestor node, read back through the last index.
                List<OrgChartTreeNode> orgChartTreeNodes = getOrgChartChildTreeNode(qFilter, topParentOrg, dynamicObjectCollection);
                OrgChartTreeNode root = orgChartTreeNodes.get(orgChartTreeNodes.size() - 1);
                if (getTreeModel().getRoot().getTreeNode(root.getId()) != null) {
                    TreeNode rootNode = getTreeModel().getRoot().getTreeNode(root.getId());
                    OrgChartServiceHelper.addChildNodes(rootNode, orgChartTreeNodes);
                    getTreeListView().getTreeModel().setRoot(getTreeListView().getTreeModel().getRoot());
                }
            }
        }
    }

    /**
     * 设置节点类型
     */
    protected void loadChildNodes(TreeNode node) {
        // Callback for the text search; it stores the node's type again in string form, so a null
        // type becomes the text "null".
        node.setType(node.getType() + "");
    }


    /**
     * 展开节点及其父级
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Ignores a null node. Otherwise it expands every ancestor, scrolls the view to the node's
        // parent and focuses the node.
        if (node != null) {
            expandParents(treeView, rootNode, node);
            treeView.showNode(node.getParentid());
            treeView.focusNode(node);
        }
    }

    /**
     * 展开并更新父节点及其父级
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Climbs to the top first, then expands on the way back down, so each parent is expanded
        // after its own ancestors. The node itself is updated when its parent is the root, when
        // the parent is not in the model, or when it has no parent. Recursion depth equals the
        // node's depth in the tree.
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode p = rootNode.getTreeNode(parentid);
            if (p != null) {
                expandParents(treeView, rootNode, p);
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

}

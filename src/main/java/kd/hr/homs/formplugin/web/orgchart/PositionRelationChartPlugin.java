/*
 * Runs a position relation chart page whose drawing is done by a custom front-end control. The
 * page lifecycle hooks build the first chart. customEvent dispatches requests from the control,
 * and closedCallBack routes F7 list selections back to it. Every reply goes through
 * setDataToCustomControl, which wraps the payload and hands it to the control "customcontrolap".
 * The plugin keeps no instance fields, so state shared between requests lives in the page cache.
 * That state covers the current search (CURRENT_SEARCH_POSITION_ID), two permission results, the
 * query date, org ids, scheme id and a one-shot termRemain flag. Search conditions travel as
 * SearchChartData and are checked before use. The root position is then found by boid within the
 * permitted admin orgs and the chosen orgs.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.orgchart.CommonOrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.PositionRelationServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;

/**
 * Every handler starts from the page cache or from the event arguments, so handlers can run in any
 * order after afterCreateNewData, as long as the cache keys they read have been written by an
 * earlier request.
 */
public class PositionRelationChartPlugin  extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(PositionRelationChartPlugin.class);


    /**
     * Service name passed with app HRCS to HRMServiceHelper.invokeHRMPService by both permission
     * lookups, getAuthorizedOrgResult and getPermOrgResultWithSub.
     */
    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";

    private static final String HRCS = "hrcs";

    /**
     * Column list used by every POSITION_HELPER lookup; callers read boid, id and name from the
     * returned rows.
     */
    private static final String POSITION_FIELD = "id,boid,name,number,parent,workrole,workrole,isleader,org";

    /**
     * Single shared helper over entity hbpm_positionhr, used for every position query, existence
     * check and single-row load in this class.
     */
    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

    /**
     * Serves both as the org system parameter name sent to SystemParamHelper and as the page cache
     * key under which the filtered result is stored.
     */
    private static final String POSITION_CHART_COOPPERM = "positionchartcoopperm";

    /**
     * Cache key for the with-sub permission result that drives chart style lookup; removePageCache
     * clears it so refresh fetches it again.
     */
    private static final String CACHE_PERM_ORG_RESULT_WITHSUB = "perm_org_result_withsub";


    /**
     * Cache key for the plain permission result whose org ids filter positions by adminorg;
     * removePageCache also clears this one.
     */
    private static final String CACHE_PERM_ORG_RESULT_ALL = "cache_perm_org_result_all";


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The two custom parameters are set on the form show parameter before the form is built,
        // so the rest of this form's lifecycle can read them from the show parameter.
        super.preOpenForm(e);
        // 自定义参数
        e.getFormShowParameter().setCustomParam("customHREntityNumber", "homs_position");
        e.getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the first chart in a set order. getQueryShowParams must run before
        // cachePositionChartCoopPerm, because it writes the "orgs" cache entry that
        // cachePositionChartCoopPerm reads and then deletes.
        super.afterCreateNewData(e);
        // The current user's default filter scheme may be null. analyzeScheme is still called on
        // it, and the service helper then yields the default search data.
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_positionrelation", (RequestContext.get().getUserId()));
        OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
        AuthorizedOrgResult authorizedOrgResult = getAuthorizedOrgResult();

        // termRemain is read and removed by getQueryShowParams, so it only affects this first
        // payload.
        getPageCache().put("termRemain", "1");
        SearchChartData schemeSearchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(orgChartQueryParam);
        // A scheme that stores no chart style gets one chosen from the user's authorized styles,
        // with the literal 1002 as the fallback.
        if(schemeSearchChartData.getChartStyleId() == null){
            this.setChartStyleId(schemeSearchChartData);
        }

        // 校验常用条件过滤器条件是否变动，不可查询时改用默认条件
        if (defaultScheme != null && !this.checkSearchChartData(schemeSearchChartData, "initData")){
            defaultScheme = null;
            schemeSearchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(null);
            this.setChartStyleId(schemeSearchChartData);
        }

        // The scheme id is attached only when the scheme survived the check; getQueryShowParams
        // uses it to fill showScheme, otherwise showScheme is null.
        if (defaultScheme != null){
            schemeSearchChartData.setSchemeId(defaultScheme.getId());
        }

        // Side effect: writes the selected org ids to the "orgs" cache entry consumed on the next
        // line.
        Map<String, Object> result = getQueryShowParams(schemeSearchChartData);

        // 缓存允许使用岗位协作的组织
        this.cachePositionChartCoopPerm();

        OrgChartTreeNode rootTreeNode = null;
        // Without a scheme, the root is the top position found by getRootNodeDynamic. Its boid
        // overwrites positionId both in the reply and in the search data cached below, so later
        // refreshes start from that position. With a scheme, the root is the scheme's own
        // position.
        if (defaultScheme == null) {
            // 无方案时，取最上级岗位作为根节点查询
            DynamicObject rootDy = this.getRootNodeDynamic(authorizedOrgResult);
            if (rootDy != null) {
                rootTreeNode = PositionRelationServiceHelper.getRootTreeNode(rootDy, schemeSearchChartData, authorizedOrgResult);
                result.put("positionId", PositionRelationServiceHelper.getPositionInfo(rootDy.getString("boid"),
                        schemeSearchChartData.getDateField()));
                schemeSearchChartData.setPositionId(rootDy.getString("boid"));
            }
        } else {
            rootTreeNode = this.getRootNodeDynamicByScheme(schemeSearchChartData, authorizedOrgResult);
        }
        //缓存当前方案
        getPageCache().put("CURRENT_SEARCH_POSITION_ID", JSONObject.toJSONString(schemeSearchChartData));
        // 设置根节点信息
        result.put("positionNodeData", rootTreeNode);

        // A null root means no position matched inside the user's permission. The front end gets
        // hasOrgPerm set to 1 plus a message instead of a tree.
        if (rootTreeNode == null) {
            // 权限范围内无岗位数据
            result.put("hasOrgPerm", 1);
            result.put("showErrorInfo", ResManager.loadKDString("您权限范围内无岗位数据，请联系管理员确认或获取。",
                    "PositionRelationChartPlugin_19", "odc-homs-formplugin", new Object[]{}));
        }
        // Adds permission flags to the payload, including hasPositionExportPerm, which
        // positionChartPermQuery reads the same way.
        PositionRelationServiceHelper.positionPermQuery(result);
        this.setDataToCustomControl("initData", result, "200", "init");

    }

    /**
     * 用于判断协作类型是否可以使用：缓存参数为true的组织
     */
    private void cachePositionChartCoopPerm(){
        // Reads the org ids that getQueryShowParams cached as strings and turns them into Long
        // values; a non-numeric id throws NumberFormatException.
        String orgs = this.getView().getPageCache().get("orgs");
        List<String>  orgIds = SerializationUtils.fromJsonStringToList(orgs, String.class);
        Set<Long> orgSet = orgIds.stream().map(orgId -> Long.parseLong(orgId)).collect(Collectors.toSet());

        // Looks up the coop permission parameter for every org in one batch call, giving org id to
        // Boolean.
        Map<Long, Boolean> chartParameter = SystemParamHelper.getBatchOrgParameter(orgSet,
                POSITION_CHART_COOPPERM);
        // Keeps only orgs whose parameter is true. For example, {10: true, 20: false} becomes {10:
        // true}.
        Iterator<Map.Entry<Long, Boolean>> iterator = chartParameter.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Boolean> entry = iterator.next();
            if (!entry.getValue()) {
                iterator.remove(); // 移除参数为 false 的组织
            }
        }
        // 最后不需要该缓存了，进行移除
        this.getView().getPageCache().remove("orgs");

        // When no org allows coop, nothing new is written, so getRootNodeDynamicByScheme reads
        // whatever this key already holds, or uses an empty map if it holds nothing.
        if (chartParameter == null || chartParameter.isEmpty()) {
            return;
        }else {
            LOG.info("positionchartcoopperm = {}", SerializationUtils.toJsonString(chartParameter));
            this.getView().getPageCache().put(POSITION_CHART_COOPPERM, SerializationUtils.toJsonString(chartParameter));
        }
    }


    /**
     * 根据条件过滤器查岗位关系图
     */
    private OrgChartTreeNode getRootNodeDynamicByScheme(SearchChartData schemeSearchChartData, AuthorizedOrgResult authorizedOrgResult) {
        // Builds one filter from four parts: position validity at the search date, the searched
        // boid, the permitted admin orgs (skipped with all-org permission) and the search's orgs.
        // The search's org ids are strings and are parsed to Long.
        QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(schemeSearchChartData.getDateField());
        filter.and(new QFilter("boid", "=", Long.parseLong(schemeSearchChartData.getPositionId())));
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
            filter.and(new QFilter("adminorg", "in", hasPermOrgs));
        }
        List<Long> orgsIdList = schemeSearchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList());
        filter.and(new QFilter("org", "in", orgsIdList));

        // At most one position version is read. If none matches the combined filter, the result is
        // null and callers treat that as having no data.
        DynamicObject rootDy = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{filter});
        if (HRObjectUtils.isEmpty(rootDy)) {
            LOG.info("getRootNodeDynamicByScheme rootDy is null");
            return null;
        }
        // Only the first selected relation type decides how the tree is built.
        List<String> cooprelTypes = schemeSearchChartData.getCoopRelTypes();
        if (!CollectionUtils.isEmpty(cooprelTypes)) {
            String cooprelTypeId = cooprelTypes.get(0);
            // 类型为1010时不用判断岗位协作权限参数，否则按组织的岗位协作权限参数查询
            if (HRStringUtils.equals("1010", cooprelTypeId) ){
                return PositionRelationServiceHelper.getRootTreeNode(rootDy, schemeSearchChartData, authorizedOrgResult);
            } else {
                String batchOrgParameter = this.getView().getPageCache().get(POSITION_CHART_COOPPERM);
                Map<Long, Boolean>  positionCooppermMap = StringUtils.isEmpty(batchOrgParameter) ? new HashMap<>() :
                        (Map) SerializationUtils.fromJsonString(this.getView().getPageCache().get(POSITION_CHART_COOPPERM), Map.class);

                return PositionRelationServiceHelper.getRootTreeNodeByCooperationType(rootDy, schemeSearchChartData, authorizedOrgResult, positionCooppermMap);
            }
        }
        // A search without relation types yields no root, the same as a missing position.
        LOG.info("getRootNodeDynamicByScheme cooprelTypes is null");
        return null;
    }

    /**
     * 按授权样式匹配结构图样式，无匹配时使用默认预设样式
     */
    private void setChartStyleId(SearchChartData schemeSearchChartData) {
        // Chart style ids come from the with-sub permission result under dimension 1110. The
        // literal 1002 is always added, so it is also the last fallback. That fallback needs
        // getChartStyles to return an entry for 1002, otherwise getId fails.
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, Long.parseLong("1110"));

        chartStyleIds.add("1002");
        Map<String, ChartStyle> chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
        ChartStyle matchChartStyle = OrgChartServiceHelper.findBestMatchChartStyle(chartStyleIdChartStyleMap, "1002");
        if (matchChartStyle == null) {
            matchChartStyle = chartStyleIdChartStyleMap.get("1002");
        }
        schemeSearchChartData.setChartStyleId(matchChartStyle.getId());
    }



    /**
     * Builds the display payload shared by init, refresh, scheme query and scheme save. It has two
     * cache side effects: it writes "orgs" and consumes termRemain.
     */
    private Map<String,Object> getQueryShowParams(SearchChartData searchChartData) {
        Map<String, Object> result = new HashMap<>();
        result.put("queryDate", searchChartData.getDateField());
        result.put("orgs", OrgChartServiceHelper.getOrgInfo(searchChartData.getOrgs()));
        // Cached as a JSON list of org id strings for cachePositionChartCoopPerm.
        this.getView().getPageCache().put("orgs", SerializationUtils.toJsonString(searchChartData.getOrgs()));

        result.put("positionId", PositionRelationServiceHelper.getPositionInfo(searchChartData.getPositionId(),
                searchChartData.getDateField()));
        // 回显已选的汇报及协作关系
        if (!CollectionUtils.isEmpty(searchChartData.getCoopRelTypes())) {
            List<Long> cooprelTypeIds = searchChartData.getCoopRelTypes().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showCooprelTypes", PositionRelationServiceHelper.getCoopRelTypes(cooprelTypeIds));
        } else {
            result.put("showCooprelTypes", new ArrayList<>());
        }
        // isShowEye combines the selected style with the desensitize fields configured for the
        // position card dimension.
        ChartStyle chartStyle = OrgChartServiceHelper.getChartStyleById(searchChartData.getChartStyleId());
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        //是否隐藏隐私字段
        result.put("isShowEye",OrgChartServiceHelper.getIsShowEye(chartStyle, OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.POSITION_CARDDISSION)));
        result.put("showLevel", searchChartData.getShowLevel());

        //查询方案
        if (!StringUtils.isEmpty(searchChartData.getSchemeId())){
            result.put("showScheme", (new SchemeQuery()).getScheme(searchChartData.getSchemeId()));
        } else {
            result.put("showScheme" , null);
        }

        result.put("orgchartdirection", searchChartData.getOrgChartDirection());

        // 获取所有条件过滤器
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(),
                true);
        result.put("schemes", schemes);

        // 剩余功能打点
        CommonOrgChartServiceHelper.setTermRemaning(result, getPageCache().get("termRemain"));
        this.getPageCache().remove("termRemain");
        return result;
    }



    /**
     * Finds the default root position at the current date; results are ordered by number, so the
     * lowest number wins. With all-org permission it tries three steps in order: a leader position
     * under the platform root admin org, then any position there, then any position in the default
     * orgs. Without all-org permission it delegates to getPositionRootId by org level.
     */
    private DynamicObject getRootNodeDynamic(AuthorizedOrgResult authorizedOrgResult) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("org", "in", OrgChartServiceHelper.getDefaultOrg("homs_positionrelation"));
            QFilter leaderFilter = new QFilter("isleader", "=", "1");
            QFilter adminOrgFilter = new QFilter("adminorg", "=", PlatformRootUtils.getLongRootIdOfPlatform());
            DynamicObject positionDy = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{adminOrgFilter,orgFilter, leaderFilter,
                    OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
            if (!HRObjectUtils.isEmpty(positionDy)) {
                return positionDy;
            } else {
                DynamicObject positionNotLeader = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{adminOrgFilter,
                        orgFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
                if (!HRObjectUtils.isEmpty(positionNotLeader)) {
                    return positionNotLeader;
                } else {
                    DynamicObject positionNotRoot  = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[]{orgFilter,
                            OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
                    if (!HRObjectUtils.isEmpty(positionNotRoot)) {
                        return positionNotRoot;
                    }
                }
            }
        } else {
            List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
            Map<Integer, List<Long>> levelToOrgIds;
            QFilter adminOrgFilter = new QFilter("orgteam", "in", hasPermOrgs);
            //只查询当前版本的管理团队
            QFilter currentFilter = new QFilter("iscurrentversion", "=", '1');
            // Reads current versions of admin org structure rows whose org team is permitted,
            // further narrowed by the project's structure filter.
            DynamicObject[] query = serviceHelper.query("id,boid,level,orgteam",
                    new QFilter[]{adminOrgFilter, currentFilter, StructProjectConstants.ORG_STRUCTURE_FILTER.get()});
            // No structure rows means the user can see no org team, so there is no root.
            if (null == query || query.length <= 0) {
                return null;
            }
            // Groups org team ids by level. For example, rows (level 2, A), (level 1, B), (level
            // 2, C) give {1: [B], 2: [A, C]}, and the sorted levels are [1, 2].
            levelToOrgIds =
                    Arrays.stream(query).collect(Collectors.groupingBy(dy -> (dy.getInt("level")), Collectors.mapping(dy -> (dy.getLong("orgteam.id")), Collectors.toList())));
            List<Integer> levelList = new ArrayList<>(levelToOrgIds.keySet());
            Collections.sort(levelList);
            return getPositionRootId(levelToOrgIds, levelList);
        }
        return null;
    }

    /**
     * Walks the levels from lowest to highest. At each level it first looks for a leader position,
     * then for any position, in the default orgs. The first hit wins, so a level with no positions
     * at all falls through to the next.
     */
    private DynamicObject getPositionRootId(Map<Integer, List<Long>> levelToOrgIds, List<Integer> levelList) {
        if (CollectionUtils.isEmpty(levelToOrgIds) || CollectionUtils.isEmpty(levelList)) {
            return null;
        }
        List<Long> defaultOrg = OrgChartServiceHelper.getDefaultOrg("homs_positionrelation");
        QFilter orgFilter = new QFilter("org", "in", defaultOrg);
        // 从最小层级的组织开始查找
        for (Integer level : levelList) {
            List<Long> adminOrgIds = levelToOrgIds.get(level);
            QFilter adminOrgFilter = new QFilter("adminorg", "in", adminOrgIds);
            QFilter leaderFilter = new QFilter("isleader", "=", "1");

            DynamicObject positionDy = POSITION_HELPER.queryOne(POSITION_FIELD,
                    new QFilter[]{orgFilter,adminOrgFilter, leaderFilter,
                            OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
            if (!HRObjectUtils.isEmpty(positionDy)) {
                return positionDy;
            } else {
                DynamicObject positionNotLeader = POSITION_HELPER.queryOne(POSITION_FIELD,
                        new QFilter[]{orgFilter, adminOrgFilter,
                                OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date())}, "number");
                if (!HRObjectUtils.isEmpty(positionNotLeader)) {
                    return positionNotLeader;
                }
            }
        }
        return null;
    }



    /**
     * Returns the page-cached permission result if present. Otherwise it calls
     * getAuthorizedAdminOrgSet with user id, app id, resolved entity number, permission item and
     * "boid", then caches the result. Later calls on this page reuse it until removePageCache
     * runs.
     */
    private AuthorizedOrgResult getAuthorizedOrgResult() {
        String orgResultString = getPageCache().get(CACHE_PERM_ORG_RESULT_ALL);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return (AuthorizedOrgResult) SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResult.class);
        }
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String permEntityId = "haos_adminorgdetail";
        //查看权限项
        String permItemId = "47150e89000000ac";
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appIdFromShowParam = HRPermUtil.getAppIdFromShowParam(formShowParameter);
        // The permission app id comes from the app id on this form's show parameter combined with
        // the entity number, the same derivation as getAppIdWithDealThirdApp.
        String appId = AppIdServiceHelper.getPermAppId(appIdFromShowParam, permEntityId);

        AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS,
                IHRCS_PERM_SERVICE, "getAuthorizedAdminOrgSet",
                new Object[]{userId, appId, permEntityId, permItemId, "boid"});

        getPageCache().put(CACHE_PERM_ORG_RESULT_ALL, SerializationUtils.toJsonString(permResult));
        return permResult;
    }


    /**
     * Dispatches requests from the custom control by event name. eventArgs is a JSON string whose
     * shape depends on the event, and unknown event names are ignored.
     */
    public void customEvent(final CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        switch (operateName) {
            case "openOrgF7":
                // 条件查询选择组织
                JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
                // queryDate and positionId are cached so that, once orgs are picked,
                // isExistPositionByOrgs can tell whether the chosen position still exists in them.
                this.getPageCache().put("queryDate", jsonObject.getString("queryDate"));
                this.getPageCache().put("positionId", jsonObject.getString("positionId"));
                JSONArray orgList = jsonObject.getJSONArray("orgs");
                this.openOrgsF7(orgList);
                break;
            case "openPositionF7":
                this.openPositionF7(eventArgs);
                break;
            case "openOrgChartStyleF7":
                this.openOrgChartStyleF7(OrgChartConstants.POSITION_CARDDISSION);
                break;
            case "searchChartData":
                // The control sends a complete SearchChartData; queryChart only checks that its
                // required fields are present.
                SearchChartData searchChartData = JSONObject.parseObject(eventArgs, SearchChartData.class);
                this.queryChart(searchChartData);
                break;
            case "schemeQueryOrgChart":
                JSONObject schemeObject = JSONObject.parseObject(eventArgs, JSONObject.class);
                String schemeId = schemeObject.getString("schemeId");
                // 缓存方案id，方案条件不可用时供删除确认使用
                this.getPageCache().put("schemeId", schemeId);
                this.queryOrgChartByScheme(schemeId);
                break;
            case "saveOrUpdateScheme":
                this.saveOrUpdateScheme(eventArgs);
                break;
            case "setDefaultScheme":
                // 设为默认条件过滤
                this.setDefaultScheme(eventArgs);
                break;
            case "deleteScheme":
                // 删除条件过滤器
                this.deleteScheme(eventArgs);
                break;
            case "viewdetails":
                //查看岗位信息
                this.openPositionDetailView(eventArgs);
                break;
            case "closePositionChart":
                // 关闭岗位关系图页面
                this.getView().close();
                break;
            case "refreshPositionChart":
                // 用于工具栏刷新按钮，刷新岗位关系视图页面
                this.refresh(eventArgs);
                break;
            case "openTeamCooprelTypeF7":
                // 用于高级查询选择协作关系
                this.openTeamCoopRelTypeF7(
                        Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
                break;
            case "positionChartPermQuery":
                // 用于请求导出权限
                this.positionChartPermQuery();
                break;
            case "desensitizeInfoQuery":
                // 用加密和解密脱敏信息查看事件
                this.desensitizeInfoQuery(eventArgs);
                break;
            case "nodeUpholeQuery":
                // 节点向上钻取事件
                JSONObject jsonObjectUphole = JSONObject.parseObject(eventArgs, JSONObject.class);
                String parentNodeId = jsonObjectUphole.getString("parentNodeId");
                this.changeTopNodeQuery(parentNodeId);
                break;
            case "changeTopNodeQuery":
                // 节点切换事件
                JSONObject jsonObjectChange = JSONObject.parseObject(eventArgs, JSONObject.class);
                String currentNodeId = jsonObjectChange.getString("currentNodeId");
                this.changeTopNodeQuery(currentNodeId);
                break;
            case  "addChartExportOperateLog" :
                // 记录导出操作日志
                CommonOrgChartServiceHelper.addChartExportOperateLog("homs_positionrelation",operateName);
                break;
            default:
                break;
        }
    }

    /***
     * 节点切换查询
     */
    private void changeTopNodeQuery(String currentNodeId) {
        // Works only when a search is cached and a node id is given, otherwise it sends nothing.
        // The node becomes both the chart root and the searched position, and queryChart re-caches
        // the updated search.
        String searchChartDataStr = getPageCache().get("CURRENT_SEARCH_POSITION_ID");
        if (StringUtils.isNotEmpty(searchChartDataStr) && StringUtils.isNotEmpty(currentNodeId)) {
            SearchChartData searchChartData = JSONObject.parseObject(searchChartDataStr,SearchChartData.class);
            searchChartData.setCurrentOrgChartRootNodeId(currentNodeId);
            searchChartData.setPositionId(currentNodeId);
            this.queryChart(searchChartData);
        }
    }

    /***
     * 隐私信息查询
     */
    private void desensitizeInfoQuery(String eventArgs) {
        // The query date comes from "datefield", which queryChart caches; it falls back to now if
        // the entry is missing or cannot be parsed. isDesensitize must be present in the payload,
        // since it is unboxed to int.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String currentNodeId = jsonObject.getString("positionId");
        String personName = jsonObject.getString("personname");
        String datefieldStr = this.getPageCache().get("datefield");
        Date queryDate = new Date();
        if (!StringUtils.isEmpty(datefieldStr)) {
            try {
                queryDate = HRDateTimeUtils.parseDate(datefieldStr, "yyyy-MM-dd");
            } catch (ParseException e) {
                LOG.error(MessageFormat.format("date:{0}", datefieldStr));
            }
        }
        int isDesensitize = jsonObject.getInteger("isDesensitize");
        Map<String, Object> result = new HashMap<>();
        Object resultValue = PositionRelationServiceHelper.getPersonDesensitizeValue(currentNodeId, personName, isDesensitize, queryDate);
        result.put("personname", resultValue);
        this.setDataToCustomControl("desensitizeInfoQuery",result, "200", "update");
    }


    /***
     * 导出权限
     */
    private void positionChartPermQuery()  {
        // The flags are always sent back, even after the missing-permission notification; a
        // missing flag counts as 0, meaning no export permission.
        Map<String, Object> result = new HashMap<>();
        PositionRelationServiceHelper.positionPermQuery(result);
        int hasPositionExportPerm =  (int) result.getOrDefault("hasPositionExportPerm", 0);
        if (hasPositionExportPerm != 1){
            // 无导出权限
            this.getView().showErrorNotification(ResManager.loadKDString("无“岗位关系图”的“导出”权限，请联系管理员。",
                    "PositionRelationChartPlugin_16", "hrmp-hbpm-formplugin", new Object[]{}));
        }
        this.setDataToCustomControl("positionChartPermQuery",result, "200", "update");
    }


    /***
     * 选择协作关系类型
     */
    private void openTeamCoopRelTypeF7(Collection<Long> otclassifyIds) {
        // 选择协作关系类型过滤条件
        QFilter filter = this.getTeamCoopRelTypeQFilter(otclassifyIds);

        // Opens a list F7 over relation types sorted by number. Its close callback id,
        // openTeamCooprelTypeF7, is routed by closedCallBack to afterSelectTeamCoopRelType.
        ListShowParameter teamCoopRelTypeShowParameter = OrgChartServiceHelper.getListShowParameter(
                "hbpm_reportcoreltype",
                "bos_listf7", filter, "number asc");
        teamCoopRelTypeShowParameter.setCloseCallBack(new CloseCallBack(this, "openTeamCooprelTypeF7"));
        teamCoopRelTypeShowParameter.setHasRight(true);
        this.getView().showForm(teamCoopRelTypeShowParameter);
    }

    /**
     * Starts from types that are enabled or disabled and in status C. It narrows them to types
     * whose orgteamtype list contains one of the given classification ids. For example, types A
     * (class X) and B (class Y) with input {X} give id in {A}. If no type matches, the id filter
     * is not added and the base filter stays unnarrowed.
     */
    private QFilter getTeamCoopRelTypeQFilter(Collection<Long> otclassifyIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportcoreltype");
        QFilter filter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        filter.and(new QFilter("status","=","C"));
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(filter.toArray());
        Set<Long> teamCoopRelTypeIds = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("orgteamtype");
            dynamicObjectCollection.forEach( dy -> {
                if (otclassifyIds.contains((dy.getLong("fbasedataid.id")))) {
                    teamCoopRelTypeIds.add(dynamicObject.getLong("id"));
                }
            });
        }
        if (!CollectionUtils.isEmpty(teamCoopRelTypeIds)) {
            QFilter idFilter = new QFilter("id", "in", teamCoopRelTypeIds);
            filter.and(idFilter);
        }
        // Without all-org permission, base data control for the permitted orgs is added; an empty
        // permitted list skips this step.
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_positionrelation");
        if (!permOrg.hasAllOrgPerm() && !CollectionUtils.isEmpty(permOrg.getHasPermOrgs())) {
            QFilter baseDataFilter = BaseDataHelper.getBaseDataFilter("hbpm_reportcoreltype", permOrg.getHasPermOrgs());
            filter.and(baseDataFilter);
        }
        return filter;
    }

    /**
     * 刷新控件页面，当前查询条件失效时按默认条件查询
     */
    private void refresh(String eventArgs) {
        // Clears the cached permissions before anything reads them, so refresh always uses current
        // permissions.
        this.removePageCache();
        SearchChartData searchChartData = this.getSearchChartDate();
        this.getPageCache().put("termRemain", "1");
        Map<String, Object> result = new HashMap<>();
        OrgChartTreeNode rootTreeNode = null;
        AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedOrgResult();
        // With event "refreshPositionChart", a failed check shows a tip notification and falls
        // through to the default search.
        if (checkSearchChartData(searchChartData, "refreshPositionChart")) {
            rootTreeNode = this.getRootNodeDynamicByScheme(searchChartData, authorizedOrgResult);
            result = this.getQueryShowParams(searchChartData);
        } else {
            // 条件发生变更时，使用默认条件查询
            SearchChartData schemeSearchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(null);
            DynamicObject rootDy = this.getRootNodeDynamic(authorizedOrgResult);
            if (rootDy != null) {
                // 以最上级岗位作为根节点查询
                this.setChartStyleId(schemeSearchChartData);
                rootTreeNode = PositionRelationServiceHelper.getRootTreeNode(rootDy, schemeSearchChartData, authorizedOrgResult);
                schemeSearchChartData.setPositionId(rootDy.getString("boid"));
                result = this.getQueryShowParams(schemeSearchChartData);
            } else {
                schemeSearchChartData.setChartStyleId("1002");
                result = this.getQueryShowParams(schemeSearchChartData);
            }
        }
        result.put("positionNodeData", rootTreeNode);
        PositionRelationServiceHelper.positionPermQuery(result);
        this.setDataToCustomControl("refreshPositionChart", result, "200", "update");
    }

    /**
     * Only the two permission results are dropped; the cached search, coop map and dates stay.
     */
    private void removePageCache(){
        this.getPageCache().remove(CACHE_PERM_ORG_RESULT_WITHSUB);
        this.getPageCache().remove(CACHE_PERM_ORG_RESULT_ALL);
    }

    /**
     * Prefers the cached current search. Failing that, it uses the user's default scheme, with its
     * id attached. Failing that, it uses default search data with a chosen style.
     */
    private SearchChartData getSearchChartDate(){
        String searchChartDataStr = this.getPageCache().get("CURRENT_SEARCH_POSITION_ID");
        if (HRStringUtils.isNotEmpty(searchChartDataStr)) {
            return JSONObject.parseObject(searchChartDataStr,SearchChartData.class);
        }
        SearchChartData searchChartData = new SearchChartData();
        FilterScheme defaultScheme = OrgChartServiceHelper.getDefaultScheme("homs_positionrelation", (RequestContext.get().getUserId()));
        if ( defaultScheme != null){
            OrgChartQueryParam orgChartQueryParam = OrgChartServiceHelper.analyzeScheme(defaultScheme);
            searchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(orgChartQueryParam);
            searchChartData.setSchemeId(defaultScheme.getId());
        } else {
            searchChartData = PositionRelationServiceHelper.getPositionSchemeSearchChartData(null);
            this.setChartStyleId(searchChartData);
        }
        return searchChartData;
    }


    // 选择结构图样式
    private void openOrgChartStyleF7(long crtsStyDimensionId) {
        // Lists only enabled styles among the authorized ids for the given dimension. Unlike
        // setChartStyleId and checkChartStyle, the literal 1002 is not added here.
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, crtsStyDimensionId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<Long> chartStyleIdList = new ArrayList<>();

        if (!CollectionUtils.isEmpty(chartStyleIds)) {
            chartStyleIdList = chartStyleIds.stream().map(Long::parseLong).collect(Collectors.toList());
        }
        QFilter idFilter = new QFilter("id", "in", chartStyleIdList);
        enableFilter.and(idFilter);
        ListShowParameter chartStyleShowParameter = OrgChartServiceHelper.getListShowParameter(
                "homs_position_chartstyle",
                "bos_listf7", enableFilter, "number asc");
        chartStyleShowParameter.setCloseCallBack(new CloseCallBack(this, "openOrgChartStyleF7"));
        chartStyleShowParameter.setHasRight(true);
        this.getView().showForm(chartStyleShowParameter);
    }




    private void openPositionDetailView(String eventArgs) {
        // Checks the specific function permission first and stops with an error notification if it
        // is missing.
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_positionrelation");
        // 校验“查询岗位详情”功能权限
        boolean hasPositionDetailsPerm = PermissionServiceHelper.hasSpecificPerm(
                RequestContext.get().getCurrUserId(), "11", appId,
                "homs_positionrelation", "2O23NJWUF=WK");

        if (!hasPositionDetailsPerm) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“岗位关系图”的“查询岗位详情”权限，请联系管理员。",
                            "PositionRelationChartPlugin_15", "hrmp-hbpm-formplugin", new Object[]{}));
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String positionId = jsonObject.getString("id");
        Date date = jsonObject.getDate("date");
        // Both a position id and a date are needed; if either is missing the method returns
        // without a message.
        if (!HRStringUtils.isNotEmpty(positionId) || HRObjectUtils.isEmpty(date)) {
            return;
        }
        QFilter boidFilter = new QFilter("boid", "=", Long.parseLong(positionId));
        // Loads the position version valid on the given date; its row id, not the boid, is passed
        // to the bill as "position".
        DynamicObject dy = POSITION_HELPER.queryOne(POSITION_FIELD, new QFilter[] {boidFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(date)});
        if (HRObjectUtils.isEmpty(dy)) {
            LOG.info("openPositionDetailView get positionInfo is null");
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        // Opens the position bill read-only in a new main tab, in history mode for that date, with
        // the history fields adminorg and parent.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //岗位详情单据
        showParameter.setFormId("homs_positionbill");
        // 岗位隐藏任职信息
        showParameter.setCustomParam("position_chart_hideInfo", "1");
        showParameter.setCustomParam("position", dy.getString("id"));
        showParameter.setCustomParam("hasPositionBill", "false");
        showParameter.setCustomParam("historyDate", date);
        showParameter.setCustomParam("historyField", "adminorg,parent");
        showParameter.setCustomParam("operationStatus", "showHistory");
        String message = String.format(Locale.ROOT, ResManager.loadKDString("岗位 - %1$s", "PositionRelationChartPlugin_0", "odc-homs-formplugin", new Object[0]), dy.getString("name"));
        showParameter.setCaption(message);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    private void deleteScheme(String eventArgs) {
        // Deletes through the page's filter container, then sends the refreshed scheme list so the
        // front end drops the entry.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_positionrelation");
        filterContainer.deleteScheme(schemeId);

        HashMap<String, Object> result = new HashMap<>();
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
        result.put("schemes", schemes);

        this.setDataToCustomControl("deleteScheme", result, "200", "update");
    }

    private void setDefaultScheme(String eventArgs) {
        // isDefault is passed as given to the filter container. The reply carries the refreshed
        // list and the scheme itself as showScheme.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String schemeId = jsonObject.getString("schemeId");
        Boolean isDefault = jsonObject.getBoolean("isDefault");
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_positionrelation");
        filterContainer.setDefaultScheme(schemeId, isDefault);
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", (RequestContext.get().getUserId()), true);
        Map<String, Object> result = new HashMap<>();
        result.put("schemes", schemes);
        result.put("showScheme", (new SchemeQuery()).getScheme(schemeId));
        this.setDataToCustomControl("setDefaultScheme", result, "200", "update");
    }

    private void saveOrUpdateScheme(String eventArgs) {
        // Stores the whole query as JSON text in the FieldName of one scheme row, with an empty
        // Compare and Value. A query date on the current day is saved as "today", so reopening the
        // scheme later queries the date it is opened on.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> filterSchemeMap = new HashMap<>();
        filterSchemeMap.put("schemeName", jsonObject.getString("schemeName") == null ? "" : jsonObject.getString("schemeName").trim());
        filterSchemeMap.put("entryEntity", "homs_positionrelation");
        List<Map<String, List<Object>>> schemeRows = new ArrayList<>();
        Map<String, List<Object>> map = new HashMap<>();
        schemeRows.add(map);
        OrgChartQueryParam orgChartQueryParam = jsonObject.getObject("scheme", OrgChartQueryParam.class);

        boolean isSameDay = CommonOrgChartServiceHelper.isSameDay(orgChartQueryParam.getQueryDate(), new Date());
        if (isSameDay){
            orgChartQueryParam.setQueryDate("today");
        }
        map.put("FieldName", Collections.singletonList(JSONObject.toJSONString(orgChartQueryParam)));
        map.put("Compare", Lists.newArrayList(""));
        map.put("Value", new ArrayList<>());
        filterSchemeMap.put("scheme", schemeRows);
        // With a scheme id the save targets that scheme; without one, a new scheme is saved.
        if (!StringUtils.isEmpty(jsonObject.getString("schemeId"))){
            filterSchemeMap.put("id", jsonObject.getString("schemeId"));
        }
        FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_positionrelation");

        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(orgChartQueryParam);
        //check 方案名称是否重复 ,查询必填条件是否为空
        if (!schemeCheck(filterSchemeMap, schemeSearchChartData)) {
            filterContainer.saveScheme(filterSchemeMap);
            List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
            result.put("schemes", schemes);
            // Finds the saved scheme by exact name to learn its id. The first match wins, and its
            // full show parameters are sent as showScheme.
            for (FilterScheme filterScheme : schemes) {
                if (filterScheme.getSchemeName().equals(jsonObject.getString("schemeName"))) {
                    String scheme = filterScheme.getScheme();
                    OrgChartQueryParam positionQueryParam = JSONObject.parseObject(scheme, OrgChartQueryParam.class);
                    SearchChartData searchChartData = OrgChartServiceHelper.getSchemeSearchChartData(positionQueryParam);
                    searchChartData.setSchemeId(filterScheme.getId());
                    Map<String, Object> showParams = getQueryShowParams(searchChartData);
                    result.put("showScheme", showParams);
                    break;
                }
            }
            this.setDataToCustomControl("saveOrUpdateScheme", result, "200", "update");
        }else {
            this.setDataToCustomControl("saveOrUpdateScheme", result, "200", "update");
        }
    }

    private void queryOrgChartByScheme(String schemeId) {
        // Loads the scheme by id and turns its stored query into SearchChartData before checking
        // it.
        FilterScheme scheme = ((new SchemeQuery()).getScheme(schemeId));
        Map<String, Object> result = new HashMap<>();
        OrgChartQueryParam schemeOrgChartQueryParam = OrgChartServiceHelper.analyzeScheme(scheme);
        SearchChartData schemeSearchChartData = OrgChartServiceHelper.getSchemeSearchChartData(schemeOrgChartQueryParam);

        // With event "schemeQueryOrgChart", a failed check opens the delete confirmation, and an
        // empty payload lets the front end finish its request.
        if (checkSearchChartData(schemeSearchChartData, "schemeQueryOrgChart")) {
            AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedOrgResult();
            schemeSearchChartData.setSchemeId(schemeId);
            OrgChartTreeNode rootTreeNode = getRootNodeDynamicByScheme(schemeSearchChartData, authorizedOrgResult);
            result = getQueryShowParams(schemeSearchChartData);
            result.put("positionNodeData", rootTreeNode);
            //缓存当前方案
            getPageCache().put("CURRENT_SEARCH_POSITION_ID", JSONObject.toJSONString(schemeSearchChartData));
            this.setDataToCustomControl("schemeQueryOrgChart", result, "200", "update");
        } else {
            this.setDataToCustomControl("schemeQueryOrgChart", result, "200", "update");
        }
    }


    private void showSchemeQueryErrorInfo(String errorDesc) {
        // Asks whether to delete a scheme that can no longer be queried. The Cancel button is
        // relabelled "later" and Yes "delete now", and the answer arrives in confirmCallBack under
        // callback id "schemeQueryCallbackKey".
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("schemeQueryCallbackKey", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("稍后再说",
                        "PositionRelationChartPlugin_1", "odc-homs-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("立即删除",
                        "PositionRelationChartPlugin_2", "odc-homs-formplugin", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到查询方案的条件不存在，无法查询，是否删除方案？",
                "PositionRelationChartPlugin_3", "odc-homs-formplugin", new Object[0]);
        getView().showConfirm(msg, errorDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles only the scheme confirmation. Yes deletes the scheme whose id was cached by
        // schemeQueryOrgChart and sends the new list with updateSchemeList true. Cancel sends
        // updateSchemeList false, and any other result sends nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        Map<String, Object> result = new HashMap<>();
        if (HRStringUtils.equals("schemeQueryCallbackKey", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String schemeId = this.getPageCache().get("schemeId");
                FilterContainer filterContainer = OrgChartServiceHelper.getFilterContainer(this.getView(), "homs_positionrelation");
                filterContainer.deleteScheme(schemeId);
                List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
                result.put("schemes", schemes);
                result.put("updateSchemeList", true);
                this.setDataToCustomControl("dealtScheme", result, "200", "update");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                result.put("updateSchemeList", false);
                this.setDataToCustomControl("dealtScheme", result, "200", "update");
            }
        }
    }

    /**
     * Caches the search date as yyyy-MM-dd (today when the date is null) before anything else, so
     * desensitizeInfoQuery uses the same date. Only field presence is checked here, not
     * permission. On failure an empty payload is still sent so the front end ends its request.
     */
    private void queryChart(SearchChartData searchChartData){
        // 缓存查询日期，用于脱敏信息查询
        this.getPageCache().put("datefield", HRDateTimeUtils.format(searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField(), "yyyy-MM-dd"));
        Map<String, Object> result = new HashMap<>();
        // 校验查询条件是否缺失
        if (searchChartData != null && this.checkQueryParam(searchChartData)) {
            AuthorizedOrgResult authorizedOrgResult = getAuthorizedOrgResult();
            OrgChartTreeNode rootNodeDynamicByScheme = this.getRootNodeDynamicByScheme(searchChartData, authorizedOrgResult);
            ChartStyle chartStyle = OrgChartServiceHelper.getChartStyleById(searchChartData.getChartStyleId());
            // Only the first card style of the chosen chart style is sent.
            List<CardStyle> cardStyles = chartStyle.getCardStyles();
            if (cardStyles != null && !cardStyles.isEmpty()) {
                result.put("cardstyle", cardStyles.get(0));
            }
            //是否隐藏隐私字段
            result.put("isShowEye", OrgChartServiceHelper.getIsShowEye(chartStyle, OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.POSITION_CARDDISSION)));
            result.put("positionId", PositionRelationServiceHelper.getPositionInfo(searchChartData.getPositionId(), searchChartData.getDateField()));
            result.put("positionNodeData", rootNodeDynamicByScheme);
            //缓存当前方案
            getPageCache().put("CURRENT_SEARCH_POSITION_ID", JSONObject.toJSONString(searchChartData));
        }
        this.setDataToCustomControl("searchChartData", result, "200", "update");
    }


    /**
     * 校验查询条件：组织体系管理组织、查询岗位、结构图样式、汇报及协作关系是否仍可用
     */
    private boolean checkSearchChartData(SearchChartData searchChartData, String event) {
        // Runs all four checks and collects a label for each failure, so one message names every
        // failing part. Each label ends with a list separator character, which is cut off once at
        // the end.
        StringBuilder sb = new StringBuilder();
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_positionrelation");
        Set<Long> orgs = searchChartData.getOrgs().stream().map(org -> Long.parseLong(org)).collect(Collectors.toSet());
        // && binds tighter than ||, so the org part fails when no org is selected, or when the
        // user lacks all-org permission and at least one selected org is outside the permitted
        // set.
        if (CollectionUtils.isEmpty(searchChartData.getOrgs()) || !permOrg.hasAllOrgPerm()
                && !permOrg.getHasPermOrgs().containsAll(orgs)){
            sb.append(ResManager.loadKDString("组织体系管理组织、",
                    "PositionRelationChartPlugin_4", "odc-homs-formplugin", new Object[]{}));
        }
        // 判断查询岗位是否在权限范围内
        if (!this.checkQueryPosition(searchChartData, event, permOrg)) {
            sb.append(ResManager.loadKDString("查询岗位、",
                    "PositionRelationChartPlugin_5", "odc-homs-formplugin", new Object[]{}));
        }

        if (!checkChartStyle(searchChartData)) {
            sb.append(ResManager.loadKDString("结构图样式、",
                    "PositionRelationChartPlugin_6", "odc-homs-formplugin", new Object[]{}));
        }
        if (!this.checkCoopRelTypes(searchChartData)) {
            sb.append(ResManager.loadKDString("汇报及协作关系、",
                    "PositionRelationChartPlugin_7", "odc-homs-formplugin", new Object[]{}));
        }
        // The outcome depends on the event: "schemeQueryOrgChart" opens the delete confirmation,
        // "refreshPositionChart" and "initData" show a tip, and any other event only returns
        // false.
        if (sb.length() > 0) {
            String error = sb.substring(0, sb.length() - 1);
            if (HRStringUtils.equals("schemeQueryOrgChart", event)) {
                // 根据常用条件过滤查询无数据
                error =
                        error.concat(ResManager.loadKDString("发生变动，方案不可查询，可能为以下原因：①没有对应权限 ②字段的值被删除。",
                                "OrgChartPlugin_30", "odc-homs-formplugin", new Object[]{}))
                                .concat("\n").concat(
                                        ResManager.loadKDString("您可删除方案或切换其它方案进行查询。",
                                                "OrgChartPlugin_31", "odc-homs-formplugin", new Object[]{}));
                this.showSchemeQueryErrorInfo(error);
                return false;
            }
            if (HRStringUtils.equals("refreshPositionChart", event) || HRStringUtils.equals("initData", event)) {
                String tipMessage = ResManager.loadKDString("当前查询条件中，“%s”选定的值发生变动，无法正常显示，已为您自动切换到常用条件过滤默认的值进行查看。",
                        "PositionRelationChartPlugin_10", "odc-homs-formplugin", new Object[]{error});
                this.getView().showTipNotification(tipMessage);
            }
            return false;
        }
        return true;
    }

    /**
     * An empty position id fails at once. Otherwise the position must exist at the search date
     * with that boid, inside the admin orgs from one permission source and the orgs from the
     * other, each applied only without all-org permission.
     */
    private boolean checkQueryPosition(SearchChartData searchChartData, String event, HasPermOrgResult permOrg) {
        if (StringUtils.isEmpty(searchChartData.getPositionId())) {
            return false;
        }

        Date date = searchChartData.getDateField();
        String positionId = searchChartData.getPositionId();
        QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(date);
        AuthorizedOrgResult authorizedOrgResult = this.getAuthorizedOrgResult();
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
            filter.and(new QFilter("adminorg", "in", hasPermOrgs));
        }
        if (!permOrg.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrg.getHasPermOrgs();
            filter.and(new QFilter("org", "in", hasPermOrgs));
        }
        filter.and("boid", "=", Long.parseLong(positionId));

        return POSITION_HELPER.isExists(new QFilter[]{filter});
    }


    /**
     * 当前协作关系类型分类下，是否拥有协作关系类型
     */
    private boolean checkCoopRelTypes(SearchChartData searchChartData) {
        // Only the first relation type is checked, and it must still be among the types
        // getTeamCoopRelTypeQFilter allows. An empty list fails, so a search with no relation type
        // is invalid.
        if (!CollectionUtils.isEmpty(searchChartData.getCoopRelTypes())) {
            String coopRelType = searchChartData.getCoopRelTypes().get(0);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportcoreltype");
            QFilter filter = this.getTeamCoopRelTypeQFilter(
                    Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
            DynamicObject[] coopRelTypes = helper.query(filter.toArray());

            return Arrays.stream(coopRelTypes).map(dy -> dy.getString("id"))
                    .anyMatch(id -> id.equals(coopRelType));
        }
        return false;
    }

    /**
     * 从样式维度的授权结果 是否含当前样式
     */
    private boolean checkChartStyle(SearchChartData searchChartData) {
        // Uses the same candidate set as setChartStyleId, including 1002; an empty style id fails.
        if (!StringUtils.isEmpty(searchChartData.getChartStyleId())) {
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
            Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIds(permOrgResultWithSub, Long.parseLong("1110"));
            chartStyleIds.add("1002");
            return chartStyleIds.contains(searchChartData.getChartStyleId());
        }
        return false;
    }



    private void openPositionF7(String eventArgs) {
        // Shows enabled positions within the permitted admin orgs, further limited to the selected
        // orgs when any are given.
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        AuthorizedOrgResult authorizedOrgResult = getAuthorizedOrgResult();
        // 已启用且在权限范围内的岗位
        QFilter enableQfilter = new QFilter("enable", "=", "1");
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            enableQfilter.and(new QFilter("adminorg", "in", authorizedOrgResult.getHasPermOrgs()));
        }
        List<String> orgList = jsonObject.getJSONArray("orgs").toJavaList(String.class);
        if (!CollectionUtils.isEmpty(orgList)) {
            List<Long> orgIds = orgList.stream().map(Long::parseLong).collect(Collectors.toList());
            enableQfilter.and(new QFilter("org", "in", orgIds));
        }

        String queryDate = jsonObject.getString("queryDate");
        Date date = new Date();
        // With a query date, the list also gets a date filter, datastatus 1 or 2, initstatus 2 and
        // iscurrentversion 0. An unparsable date keeps the current time and still applies these
        // filters. Without a query date none of them are added, but the current time is still
        // passed as positionChartDate.
        if (HRStringUtils.isNotEmpty(queryDate)) {
            // 按传入的查询日期过滤
            try{
                date = HRDateTimeUtils.parseDate(queryDate, "yyyy-MM-dd");
            }catch (Exception exception){
                LOG.error("isUpdatePositionByOrgs date error" + queryDate);
            }

            enableQfilter.and(PositionRelationServiceHelper.getDateFilterWithDate(date));
            QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
            QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
            QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "0");
            enableQfilter.and(dataStatusFilter);
            enableQfilter.and(initStatusFilter);
            enableQfilter.and(currentVersionFilter);
        }
        // 树形列表
        ListShowParameter showParameter = OrgChartServiceHelper.getListShowParameter("hbpm_positionhr", "hbpm_positiontreelistf7"
                , enableQfilter, "number asc");

        showParameter.setCustomParam("selData", false);
        showParameter.setCustomParam("showEnableDate", "1");
        /*岗位关系图的查询日期*/
        showParameter.setCustomParam("positionChartDate", date);
        showParameter.setCustomParam("useDefaultDate", false);
        /*岗位f7的日期范围类型*/
        showParameter.setCustomParam("effDateFieldType", "effDate");

        showParameter.setHasRight(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "openPositionF7"));
        this.getView().showForm(showParameter);
    }

    private void openOrgsF7(JSONArray orgList) {
        // Lists enabled orgs, limited to the permitted ones. If the permitted list is empty the
        // limit is skipped, so all enabled orgs show.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_positionrelation");
        if (!permOrg.hasAllOrgPerm() && !permOrg.getHasPermOrgs().isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", permOrg.getHasPermOrgs());
            enableFilter.and(qFilter);
        }
        ListShowParameter showParameter = OrgChartServiceHelper.getListShowParameter("bos_org", "bos_listf7", enableFilter, "number asc");
        // Preselects the orgs already in the search and allows several to be picked; the close
        // callback id is openOrgF7.
        showParameter.setListSelectedRowCollection(OrgChartServiceHelper.getListSelectedRowCollection(orgList));
        showParameter.setMultiSelect(true);
        showParameter.setCaption(ResManager.loadKDString("组织体系管理组织", "PositionRelationChartPlugin_11", "odc-homs-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "openOrgF7"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Routes each F7 result by the callback id set when the list was opened; unknown ids are
        // ignored.
        String actionId = closedCallBackEvent.getActionId();
        if ("openOrgF7".equals(actionId)) {
            afterOrgF7Select(closedCallBackEvent);
        } else if ("openPositionF7".equals(actionId)) {
            this.afterPositionF7Select(closedCallBackEvent);
        } else if ("openOrgChartStyleF7".equals(actionId)) {
            this.afterSelectChartStyle(closedCallBackEvent);
        } else if ("openTeamCooprelTypeF7".equals(actionId)) {
            this.afterSelectTeamCoopRelType(closedCallBackEvent);
        }
    }


    private void afterSelectTeamCoopRelType(ClosedCallBackEvent closedCallBackEvent) {
        // Only the first selected row is used, reloaded for id, name and number. With no selection
        // an empty payload still goes back.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        Map<String, Object> data = new HashMap<>();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportcoreltype");
            DynamicObject teamCoopRelTypeObj = serviceHelper.queryOne("id,name,number",(Object) selectedRows.get(0).getPrimaryKeyValue());
            if (teamCoopRelTypeObj != null) {
                JSONObject teamCoopRelType = new JSONObject();
                teamCoopRelType.put("id", teamCoopRelTypeObj.getString("id"));
                teamCoopRelType.put("name",teamCoopRelTypeObj.getString("name"));
                teamCoopRelType.put("number", teamCoopRelTypeObj.getString("number"));
                data.put("data", teamCoopRelType);
            }
        }
        this.setDataToCustomControl("openTeamCooprelTypeF7", data, "200", "update");
    }

    private void afterSelectChartStyle(ClosedCallBackEvent closedCallBackEvent) {
        // Only the first selected style is used, and its full ChartStyle is sent so the front end
        // can restyle without another request.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        Map<String, Object> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            String chartStyleId = selectedRows.get(0).getPrimaryKeyValue().toString();
            List<String> chartStyleIds = new ArrayList<>();
            chartStyleIds.add(chartStyleId);
            Map<String, ChartStyle> chartStyles = OrgChartServiceHelper.getChartStyles(chartStyleIds);
            result.put("data", chartStyles.get(chartStyleId));
            this.setDataToCustomControl("openOrgChartStyleF7", result, "200", "update");
        } else {
            this.setDataToCustomControl("openOrgChartStyleF7", result, "200", "update");
        }
    }

    private void afterPositionF7Select(ClosedCallBackEvent closedCallBackEvent) {
        // The F7 returns a position row id, and the boid is read from that row. The front end
        // therefore holds the boid that every chart query filters on.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        Map<String, Object> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(selectedRows) && selectedRows.size() > 0) {
            JSONObject positionInfo = new JSONObject();
            DynamicObject positionDy = POSITION_HELPER.queryOne(POSITION_FIELD,(Object) selectedRows.get(0).getPrimaryKeyValue());
            positionInfo.put("id", positionDy.getString("boid"));
            positionInfo.put("number", selectedRows.get(0).getNumber());
            positionInfo.put("name", selectedRows.get(0).getName());
            result.put("positionInfo", positionInfo);
        }
        this.setDataToCustomControl("openPositionF7", result, "200", "update");
    }

    private void afterOrgF7Select(ClosedCallBackEvent closedCallBackEvent) {
        // Org ids go to the front end as strings, and a Long copy drives isExistPositionByOrgs.
        // existPosition tells the front end whether the chosen position is still valid for the new
        // orgs.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        Map<String, Object> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            ArrayList<JSONObject> orgInfos = Lists.newArrayListWithExpectedSize(selectedRows.size());
            List<Long> orgIds = Lists.newArrayListWithExpectedSize(selectedRows.size());
            selectedRows.forEach( org -> {
                JSONObject orgInfo = new JSONObject();
                orgInfo.put("id", String.valueOf(org.getPrimaryKeyValue()));
                orgInfo.put("number", org.getNumber());
                orgInfo.put("name", org.getName());
                orgInfos.add(orgInfo);
                // 存储时，需要整型
                orgIds.add(Long.parseLong(org.getPrimaryKeyValue().toString()));
            });
            result.put("orgs", orgInfos);
            result.put("existPosition", this.isExistPositionByOrgs(orgIds));
        }
        this.setDataToCustomControl("openOrgF7", result, "200", "update");
    }

    private boolean isExistPositionByOrgs(List<Long> orgIds) {
        // Uses the positionId and queryDate cached by the openOrgF7 event and removes them once
        // read. If orgs, position or date are missing, it returns true and the cache entries stay.
        // For example, orgs [10, 20] with rows of boid 500 and 501 and position 500 give true.
        String positionId = this.getPageCache().get("positionId");
        String queryDate = this.getPageCache().get("queryDate");

        if (!CollectionUtils.isEmpty(orgIds) && HRStringUtils.isNotEmpty(positionId) && HRStringUtils.isNotEmpty(queryDate)) {
            this.getPageCache().remove("positionId");
            this.getPageCache().remove("queryDate");
            Date date = new Date();
            // 判断传入日期下，当前组织集合内是否存在该岗位
            try{
                date = HRDateTimeUtils.parseDate(queryDate, "yyyy-MM-dd");
            }catch (Exception exception){
                LOG.error("isUpdatePositionByOrgs date error" + queryDate);
            }

            QFilter orgsFilter = new QFilter("org", "in", orgIds);
            QFilter dateFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(date);
            // Only rows with iscurrentversion 0 that are valid at the date count; an unparsable
            // date falls back to now.
            QFilter currentFilter = new QFilter("iscurrentversion", "=", "0");
            DynamicObject[] query = POSITION_HELPER.query("id,boid",
                    new QFilter[]{orgsFilter, dateFilter, currentFilter});

            if (null == query || query.length <= 0) {
                return false;
            }
            List<Long> idList = Arrays.stream(query).map(dy -> (dy.getLong("boid"))).collect(Collectors.toList());
            return idList.contains(Long.parseLong(positionId));
        } else {
            return true;
        }
    }


    /**
     * 触发自定义控件的监听函数
     *
     * @param dataFlag 动作标识
     * @param data 数据
     * @param code 状态码
     * @param status 动作执行状态
     **/
    private void setDataToCustomControl(String dataFlag, Map<String, Object> data, String code, String status) {
        // Wraps every reply in one envelope: code, success (always true), data, event name, status
        // and a timestamp. It adds today's date formatted in the user's time zone and the user's
        // date format. Each call replaces the control's data.
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("success", true);
        result.put("data", data);
        result.put("eventName", dataFlag);
        result.put("eventStatus", status);
        result.put("time", System.currentTimeMillis());
        DateFormat dateFormat = KDDateFormatUtils.getUserZoneDateFormat();
        result.put("today", dateFormat.format(new Date()));
        result.put("dateFormat", InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));

        CustomControl customControl = (CustomControl) this.getView().getControl("customcontrolap");
        customControl.setData(result);
    }





    /***
     * 查询有样式组织授权结果
     * @return AuthorizedOrgResultWithSub
     */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // Works like getAuthorizedOrgResult, but calls getAuthorizedAdminOrgsWithSub and keeps its
        // own cache key; the result feeds chart style lookup.
        String orgResultString = getPageCache().get(CACHE_PERM_ORG_RESULT_WITHSUB);
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return (AuthorizedOrgResultWithSub) SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
        }
        Long userId = Long.valueOf((RequestContext.get().getUserId()));
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String permEntityId = "haos_adminorgdetail";
        //查看权限项
        String permItemId = "47150e89000000ac";
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = getAppIdWithDealThirdApp(formShowParameter, permEntityId);


        AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                HRCS, IHRCS_PERM_SERVICE,
                "getAuthorizedAdminOrgsWithSub", new Object[]{userId, appId, permEntityId,permItemId, "boid"});

        getPageCache().put(CACHE_PERM_ORG_RESULT_WITHSUB, SerializationUtils.toJsonString(permResult));
        return permResult;
    }


    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        // Combines the app id on the show parameter with the entity number to get the permission
        // app id.
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }


    /**
     * Returns true when any problem was found, after showing all problems in one error
     * notification. Empty required fields are wrapped in the "cannot be empty" message, then the
     * length over 100, the reserved default name and duplicates are appended.
     */
    private boolean schemeCheck(Map<String, Object> filterSchemeMap, SearchChartData searchChartData) {
        StringBuilder sb = checkFieldsIfEmpty(searchChartData);

        Object schemeNameObject = filterSchemeMap.get("schemeName");
        if (HRStringUtils.isEmpty(schemeNameObject.toString().trim())) {
            sb.append(ResManager.loadKDString("方案名称、",
                    "PositionRelationChartPlugin_14", "odc-homs-formplugin", new Object[]{}));
        }
        if (sb.length() > 0) {
            String error = sb.substring(0, sb.length() - 1);
            sb = new StringBuilder(ResManager.loadKDString("“%s”不能为空，请检查。",
                    "PositionRelationChartPlugin_8", "odc-homs-formplugin", new Object[]{error}));
        }

        // 方案名称长度校验
        if (schemeNameObject.toString().length()> 100){
            sb.append(ResManager.loadKDString("字段“方案名称”输入长度超出限定范围[0，100]",
                    "PositionRelationChartPlugin_12", "odc-homs-formplugin", new Object[]{}));
        }

        //方案名称不能为常用条件过滤
        String defaultSchemeName = ResManager.loadKDString("常用条件过滤",
                "PositionRelationChartPlugin_17","odc-homs-formplugin",new Object[]{});
        if(HRStringUtils.equals(defaultSchemeName,schemeNameObject.toString().trim())){
            sb.append(ResManager.loadKDString("方案名称不能为“常用条件过滤”，请修改。",
                    "PositionRelationChartPlugin_18", "odc-homs-formplugin", new Object[]{}));
        }



        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_positionrelation", RequestContext.get().getUserId(), true);
        // Duplicates compare case-insensitively but ignore the scheme being updated. Saving a new
        // "Team" while "team" exists is a duplicate; updating scheme 5 named "Team" against itself
        // is not. Each clashing scheme appends the message once.
        for (FilterScheme scheme : schemes) {
            if (!schemeNameObject.toString().equalsIgnoreCase(scheme.getSchemeName())) {
                continue;
            }
            if (filterSchemeMap.get("id") == null || (filterSchemeMap.get("id") != null && !HRStringUtils.equals(filterSchemeMap.get("id").toString(), scheme.getId()))){
                sb.append(ResManager.loadKDString("方案名称重复，请检查。",
                        "PositionRelationChartPlugin_13", "odc-homs-formplugin", new Object[]{}));
            }

        }

        if (sb.length() > 0) {
            getView().showErrorNotification(sb.toString());
            return true;
        }
        return false;
    }

    /**
     * Each label ends with a list separator character so callers can cut the last character off
     * the joined text.
     */
    private StringBuilder checkFieldsIfEmpty(SearchChartData searchChartData) {
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isEmpty(searchChartData.getOrgs())){
            sb.append(ResManager.loadKDString("组织体系管理组织、",
                    "PositionRelationChartPlugin_4", "odc-homs-formplugin", new Object[]{}));
        }
        if (StringUtils.isEmpty(searchChartData.getPositionId())) {
            sb.append(ResManager.loadKDString("查询岗位、",
                    "PositionRelationChartPlugin_5", "odc-homs-formplugin", new Object[]{}));
        }
        if (StringUtils.isEmpty(searchChartData.getChartStyleId())) {
            sb.append(ResManager.loadKDString("结构图样式、",
                    "PositionRelationChartPlugin_6", "odc-homs-formplugin", new Object[]{}));
        }

        if (CollectionUtils.isEmpty(searchChartData.getCoopRelTypes())) {
            sb.append(ResManager.loadKDString("汇报及协作关系、",
                    "PositionRelationChartPlugin_7", "odc-homs-formplugin", new Object[]{}));
        }
        return sb;
    }




    /**
     * Shows the missing fields in one error notification and returns false; queryChart uses it
     * before building a chart.
     */
    private boolean checkQueryParam(SearchChartData searchChartData) {
        StringBuilder sb = checkFieldsIfEmpty(searchChartData);
        if (sb.length() > 0) {
            String error = sb.substring(0, sb.length() - 1);
            error = ResManager.loadKDString("“%s”不能为空，请检查。",
                    "PositionRelationChartPlugin_8", "odc-homs-formplugin", new Object[]{error});
            this.getView().showErrorNotification(error);
            return false;
        }
        return true;
    }

}

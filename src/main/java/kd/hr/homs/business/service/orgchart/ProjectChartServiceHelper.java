/*
 * Builds the project-team org chart by turning a saved filter scheme into query conditions,
 * checking them against the user's permissions, and preparing tree nodes and card fields.
 * analyzeScheme reads the stored JSON into a ProjectChartQueryParam. getSchemeSearchChartData or
 * getDefaultSearchChartData turn that into ProjectSearchChartData, and checkScheme reports which
 * conditions no longer hold. Rows from the admin-org structure become nodes through wrapTreeNode
 * or getRootTreeNode, findFirstPermOrgNode picks a starting team, and setShowFieldInfoToTreeNodes
 * fills team cards from the dated team-info table. Project teams are told apart from
 * administrative orgs by the classify value each node carries in its data.
 */
package kd.hr.homs.business.service.orgchart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.orgchart.ProjectChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.ProjectChartQueryParam;
import kd.hr.homs.common.model.ProjectSearchChartData;

/**
 * 项目组织结构图服务：项目团队（组织团队分类 1020）挂在行政组织架构（haos_adminorgstructure）中，
 * 团队的信息在 haos_projteambaseinfo（按 boid，有版本）。节点 id 为组织团队的 id（与 boid 相同）。
 */
public class ProjectChartServiceHelper {

    private static final String FORM_ID = "homs_projectchart";
    private static final String TEAM_INFO = "haos_projteambaseinfo";
    /** 预置的项目团队结构图样式 */
    private static final String DEFAULT_CHART_STYLE_ID = "1003";
    /**
     * Node data holds the classify id as a string, so findFirstPermOrgNode and
     * setShowFieldInfoToTreeNodes compare against this string form.
     */
    private static final String PROJECT_TEAM = String.valueOf(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID);
    /**
     * Permission item numbers passed to PermissionServiceHelper.hasSpecificPerm in
     * projectChartPermQuery.
     */
    private static final String EXPORT_PERM_ITEM = "4730fc9f000004ae";
    private static final String DETAIL_PERM_ITEM = "2O23MLUIT2BS";

    private ProjectChartServiceHelper() {
    }

    /** 项目团队的架构行 */
    public static QFilter getOtClassifyFilter() {
        return new QFilter("orgteam.otclassify", "=", ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID);
    }

    // ---- 查询方案

    /** 方案第一行 FieldName 中保存的查询条件（带上方案 id）；没有方案时为 null */
    public static ProjectChartQueryParam analyzeScheme(FilterScheme scheme) {
        if (scheme == null) {
            return null;
        }
        ProjectChartQueryParam param = null;
        // The scheme text is a JSON array of rows. Only the first string of the first row's
        // FieldName array is read, and that string holds the whole parameter object as nested
        // JSON.
        JSONArray rows = JSON.parseArray(scheme.getScheme());
        if (rows != null && !rows.isEmpty()) {
            JSONArray fieldName = rows.getJSONObject(0).getJSONArray("FieldName");
            if (fieldName != null && !fieldName.isEmpty()) {
                param = JSON.parseObject(fieldName.getString(0), ProjectChartQueryParam.class);
            }
        }
        // A scheme with no rows or no FieldName still yields an empty parameter, so the scheme id
        // is always attached and callers get null only when there is no scheme.
        if (param == null) {
            param = new ProjectChartQueryParam();
        }
        param.setSchemeId(scheme.getId());
        return param;
    }

    /**
     * 方案的查询条件：查询日期（today 为当天，认不出的日期为空）、组织体系管理组织（方案没有时为默认的）、
     * 根节点、样式、层级（默认 3）、方向与方案；没有方案时为默认条件
     */
    public static ProjectSearchChartData getSchemeSearchChartData(ProjectChartQueryParam param,
            AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permProjectOrgs) {
        if (param == null) {
            return getDefaultSearchChartData(new Date(), permOrgResultWithSub, permProjectOrgs);
        }
        ProjectSearchChartData data = new ProjectSearchChartData();
        // The date may be null when the stored text cannot be parsed; checkScheme reports that as
        // a changed query date.
        data.setDateField(getQueryDate(param));
        // A null or empty org list falls back to the form's default orgs.
        data.setOrgs(param.getOrgs() == null || param.getOrgs().isEmpty() ? getDefaultOrgs() : param.getOrgs());
        data.setCurrentOrgChartRootNodeId(param.getCurrentOrgChartRootNodeId());
        data.setChartStyleId(param.getChartStyleId());
        data.setShowLevel(param.getShowLevel() == null ? 3 : param.getShowLevel());
        data.setOrgChartDirection(param.getOrgChartDirection());
        data.setSchemeId(param.getSchemeId());
        return data;
    }

    /**
     * 默认条件：该日期、默认的组织体系管理组织、用户可用的项目团队结构图样式中最匹配的（预置样式 1003
     * 之外编码最小的一个，没有时为 1003）、显示 3 级；不指定根节点
     */
    public static ProjectSearchChartData getDefaultSearchChartData(Date date,
            AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permProjectOrgs) {
        ProjectSearchChartData data = new ProjectSearchChartData();
        data.setDateField(OrgChartServiceHelper.dayStart(date));
        data.setOrgs(getDefaultOrgs());
        // Without permission data no user styles are looked up. Adding the preset id afterwards
        // means the candidate set always holds at least the preset style.
        Set<String> styleIds = permOrgResultWithSub == null ? new LinkedHashSet<>()
                : getChartStyleIds(permOrgResultWithSub, permProjectOrgs, ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID);
        styleIds.add(DEFAULT_CHART_STYLE_ID);
        ChartStyle style = OrgChartServiceHelper.findBestMatchChartStyle(OrgChartServiceHelper.getChartStyles(styleIds),
                DEFAULT_CHART_STYLE_ID);
        // If no style matches, the preset id is used directly, so the result always carries a
        // style id.
        data.setChartStyleId(style == null ? DEFAULT_CHART_STYLE_ID : style.getId());
        data.setShowLevel(3);
        return data;
    }

    private static List<String> getDefaultOrgs() {
        return OrgChartServiceHelper.getDefaultOrg(FORM_ID).stream().map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * 方案中变动了的条件名称，每个后跟“、”；没有变动时为空串：查询日期须认得出；根节点须是查询日期在
     * 所选组织体系管理组织中的项目团队，且（没有全部权限时）有权限；结构图样式须仍启用且用户可用
     */
    public static String checkScheme(ProjectSearchChartData searchChartData, String rootId,
            AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permProjectOrgs, List<String> orgIds) {
        StringBuilder error = new StringBuilder();
        Date date = searchChartData.getDateField();
        if (date == null) {
            error.append(ResManager.loadKDString("查询日期、", "ProjectChartServiceHelper_1", "odc-homs-business"));
        }
        // rootId must be all digits before Long.parseLong runs, and a null date skips the lookup.
        // So an unreadable date reports both the query date and the query organization.
        boolean rootValid = rootId != null && rootId.matches("\\d+") && date != null;
        if (rootValid) {
            // The root must exist as a structure row valid on the query date, under one of the
            // selected orgs, and be classified as a project team.
            QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(date)
                    .and(new QFilter("orgteam.boid", "=", Long.parseLong(rootId)))
                    .and(OrgChartServiceHelper.getOrgFilter(orgIds)).and(getOtClassifyFilter());
            rootValid = new HRBaseServiceHelper("haos_adminorgstructure").queryOriginalOne("id", filter.toArray()) != null;
        }
        // The permission check runs only after the root was found. With full permission it is
        // skipped; otherwise the root's id must be in permProjectOrgs.
        if (rootValid && !permOrgResultWithSub.isHasAllOrgPerm()) {
            rootValid = permProjectOrgs != null && permProjectOrgs.contains(Long.parseLong(rootId));
        }
        if (!rootValid) {
            error.append(ResManager.loadKDString("查询组织、", "ProjectChartServiceHelper_2", "odc-homs-business"));
        }
        // The permitted styles are computed at check time, so a style whose owning org the user no
        // longer has rights on is flagged even if the scheme still names it.
        Set<String> permitted = getChartStyleIds(permOrgResultWithSub, permProjectOrgs,
                ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID);
        permitted.add(DEFAULT_CHART_STYLE_ID);
        String chartStyleId = searchChartData.getChartStyleId();
        // Being permitted is not enough: getChartStyles must still return the style, or it is
        // reported too.
        if (chartStyleId == null || !permitted.contains(chartStyleId)
                || OrgChartServiceHelper.getChartStyles(Collections.singleton(chartStyleId)).isEmpty()) {
            error.append(ResManager.loadKDString("结构图样式、", "ProjectChartServiceHelper_3", "odc-homs-business"));
        }
        // Example: a valid date and root with a style that getChartStyles no longer returns give
        // only the style label.
        return error.toString();
    }

    /** 方案的显示参数：查询日期、组织、结构图样式（没有时为 null）、是否可看明文、显示层级、方向与方案 */
    public static Map<String, Object> getQueryShowParamsByScheme(ProjectChartQueryParam param, FilterScheme scheme) {
        Map<String, Object> result = new HashMap<>();
        result.put("queryDate", getQueryDate(param));
        result.put("orgs", OrgChartServiceHelper.getOrgInfo(param.getOrgs()));
        ChartStyle chartStyle = OrgChartServiceHelper.getChartStyleById(param.getChartStyleId());
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        // isShowEye is derived from the same style object and the dimension's desensitized fields,
        // so both entries describe one style.
        result.put("isShowEye", OrgChartServiceHelper.getIsShowEye(chartStyle,
                OrgChartServiceHelper.getDesensitizeFields(ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID)));
        result.put("showLevel", param.getShowLevel() == null ? 3 : param.getShowLevel());
        result.put("orgchartdirection", param.getOrgChartDirection());
        result.put("showScheme", scheme);
        return result;
    }

    /** 方案的查询日期：空或 today 为当天，yyyy-MM-dd 为那天，认不出时为 null */
    public static Date getQueryDate(ProjectChartQueryParam param) {
        String queryDate = param.getQueryDate();
        // An empty or literal today value is relative, so a saved scheme keeps following the
        // current day.
        if (HRStringUtils.isEmpty(queryDate) || "today".equals(queryDate)) {
            return OrgChartServiceHelper.dayStart(new Date());
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Strict parsing rejects out-of-range parts such as a month value of 13 instead of
            // rolling them over. The resulting null is what checkScheme reports.
            format.setLenient(false);
            return format.parse(queryDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /** 方案的查询条件：查询日期有效的架构版本 */
    public static QFilter getSchemeFilter(ProjectChartQueryParam param) {
        // Uses the same date rule as getQueryDate, so a today scheme always filters on the current
        // day.
        return OrgChartServiceHelper.getBaseCommonFilterWithDate(getQueryDate(param));
    }

    /** 查询面板的初始参数：今天、可脱敏的卡片字段；需要时带上功能权限 */
    public static Map<String, Object> getInitQueryParams(boolean isQueryPerm) {
        Map<String, Object> params = new HashMap<>();
        params.put("today", OrgChartServiceHelper.dayStart(new Date()));
        params.put("cardDimensionId", String.valueOf(ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID));
        // The permission lookups call the platform permission service, so they run only when the
        // caller asks for them.
        if (isQueryPerm) {
            projectChartPermQuery(params);
        }
        return params;
    }

    // ---- 节点

    /**
     * 按层次先序找第一个有权限的项目团队（permIds 为 null 或有全部权限时每个团队都有权限）；行政组织
     * 节点只是团队的上级，不会被选中。树已按组织体系管理组织查出，orgIds 不再过滤。
     */
    public static OrgChartTreeNode findFirstPermOrgNode(OrgChartTreeNode root, List<Long> permIds,
            List<String> orgIds, boolean hasAllOrgPerm) {
        if (root == null) {
            return null;
        }
        // Uses an explicit stack; children are pushed right to left so the leftmost pops first,
        // giving pre-order. Example: a root with children A and B pushes B then A, so A and its
        // whole subtree are checked before B.
        Deque<TreeNode> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            TreeNode node = stack.pop();
            // Only nodes whose data is the project-team classify qualify. Any other node is still
            // expanded, so teams under administrative orgs are reached.
            if (node instanceof OrgChartTreeNode && PROJECT_TEAM.equals(node.getData())) {
                String boid = ((OrgChartTreeNode) node).getBoid();
                // && binds tighter than ||, so the contains check runs only for a non-null boid
                // when neither shortcut applies. A team without a boid is then passed over.
                if (hasAllOrgPerm || permIds == null || boid != null && permIds.contains(Long.parseLong(boid))) {
                    return (OrgChartTreeNode) node;
                }
            }
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (int i = children.size() - 1; i >= 0; i--) {
                    stack.push(children.get(i));
                }
            }
        }
        return null;
    }

    /** 这些架构行中行政组织在该日期的类型（项目团队没有类型） */
    public static Map<Long, ChartOrgInfo> getOrgTeamOrgType(DynamicObjectCollection rows, Date date) {
        return OrgChartServiceHelper.getOrgTeamOrgType(rows, date);
    }

    /**
     * 架构行（orgteam.id、orgteam.boid、name、number、parentorgteam、orgteam.otclassify）的节点：
     * id 为组织团队 id，data 为组织团队分类（"1020" 项目团队，"1010" 行政组织）
     */
    public static OrgChartTreeNode wrapTreeNode(DynamicObject row, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap) {
        OrgChartTreeNode node = new OrgChartTreeNode();
        node.setId(row.getString("orgteam.id"));
        node.setBoid(row.getString("orgteam.boid"));
        node.setText(row.getString("name"));
        node.setNumber(row.getString("number"));
        // parentorgteam is read as a long and turned into a string, so the parent id has the same
        // string form as node ids.
        node.setParentid(String.valueOf(row.getLong("parentorgteam")));
        String otClassify = row.getString("orgteam.otclassify");
        // data and otclassify get the same value; data is what the type checks in this class read.
        node.setData(otClassify);
        node.setOtclassify(otClassify);
        // The name is put into showFields here so administrative org nodes, which
        // setShowFieldInfoToTreeNodes leaves alone, still show it.
        node.getShowFields().put("name", row.getString("name"));
        // The type map is keyed by orgteam.id; a row with no entry, or with no admin org type,
        // leaves adminOrgTypeId unset.
        ChartOrgInfo info = orgTeamIdOrgTypeMap.get(row.getLong("orgteam.id"));
        if (info != null && info.getAdminOrgTypeId() != null) {
            node.setAdminOrgTypeId(String.valueOf(info.getAdminOrgTypeId()));
        }
        return node;
    }

    /** 根节点；没有下级时为叶子 */
    public static OrgChartTreeNode getRootTreeNode(DynamicObject row, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap,
            boolean hasChildren) {
        OrgChartTreeNode node = wrapTreeNode(row, orgTeamIdOrgTypeMap);
        node.setLeaf(!hasChildren);
        // A node with children gets an empty mutable list so children can be appended later; a
        // leaf gets null.
        node.setChildren(hasChildren ? new ArrayList<>() : null);
        return node;
    }

    /**
     * 卡片上的字段：结构图样式中项目团队卡片的字段，取各团队在查询日期的团队信息；脱敏字段只显示首字。
     * 行政组织节点只显示名称。
     */
    public static void setShowFieldInfoToTreeNodes(List<OrgChartTreeNode> nodes, ChartStyle chartStyle,
            ProjectSearchChartData searchChartData) {
        String dimension = String.valueOf(ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID);
        List<String> keys = new ArrayList<>();
        // Only card styles of the project-team dimension contribute keys. If several match, their
        // keys are concatenated in order.
        for (CardStyle cardStyle : chartStyle.getCardStyles()) {
            if (dimension.equals(cardStyle.getCarddimensionId())) {
                cardStyle.getCardStyleSelectFields().forEach(field -> keys.add(field.getString("key")));
            }
        }
        Map<Long, OrgChartTreeNode> teams = new HashMap<>();
        // Teams are indexed by boid because team-info rows are matched by boid. Two nodes with the
        // same boid leave only the last one in the map.
        nodes.stream().filter(node -> PROJECT_TEAM.equals(node.getData()))
                .forEach(node -> teams.put(Long.parseLong(node.getBoid()), node));
        // Returning early skips the team-info query when the style shows no fields or the list
        // holds no teams.
        if (keys.isEmpty() || teams.isEmpty()) {
            return;
        }
        List<String> desensitizeFields = OrgChartServiceHelper.getDesensitizeFields(
                ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID);
        QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDateField())
                .and(new QFilter("boid", "in", new ArrayList<>(teams.keySet())));
        // One query fetches the team-info rows valid on the query date for all teams at once.
        for (DynamicObject info : new HRBaseServiceHelper(TEAM_INFO).query("", filter.toArray())) {
            OrgChartTreeNode node = teams.get(info.getLong("boid"));
            for (String key : keys) {
                Object value = info.get(key);
                // A base-data reference is shown by its name, and a multilingual value by its text
                // in the current locale. Other values pass through.
                value = value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value;
                value = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
                // Only non-null values of listed fields are masked; a null is stored as null.
                node.getShowFields().put(key, desensitizeFields.contains(key) && value != null
                        ? OrgChartServiceHelper.desensitize(value.toString()) : value);
            }
        }
    }

    // ---- 样式与团队信息

    /**
     * 卡片维度的结构图样式中用户可用的（可改的集合）：全部权限时每个，否则预置的，及所属组织在用户有权的
     * 行政组织或项目团队中的
     */
    public static Set<String> getChartStyleIds(AuthorizedOrgResultWithSub permOrgResultWithSub,
            List<Long> permProjectOrgs, Long cardDimensionId) {
        // The allowed owner set merges the admin orgs the user has rights on, including sub-orgs,
        // with the permitted project teams.
        Set<Long> permOrgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(OrgSubInfo::getOrgId)
                .collect(Collectors.toSet());
        if (permProjectOrgs != null) {
            permOrgIds.addAll(permProjectOrgs);
        }
        Set<String> ids = new LinkedHashSet<>();
        // Aliasing orgteam.boid as orgteam lets the loop read the owner's boid with
        // getLong("orgteam"). Ordering by id fixes the iteration order of the linked set.
        for (DynamicObject style : new HRBaseServiceHelper("homs_chartstyle").queryOriginalArray(
                "id,issyspreset,orgteam.boid orgteam", new QFilter("carddimensionid", "=", cardDimensionId).toArray(),
                "id")) {
            // Example: without full permission, a non-preset style owned by org 5 is kept only
            // when 5 is in the merged set; preset styles are kept regardless of owner.
            if (permOrgResultWithSub.isHasAllOrgPerm() || style.getBoolean("issyspreset")
                    || permOrgIds.contains(style.getLong("orgteam"))) {
                ids.add(style.getString("id"));
            }
        }
        // Returns a fresh mutable set, which callers rely on when they add the preset id.
        return ids;
    }

    /** 项目团队的信息（id、boid、name、number、personname），按 boid；过滤条件如查询日期与组织 */
    public static Map<Long, DynamicObject> getProjectBaseInfo(Set<Long> boids, QFilter filter) {
        Map<Long, DynamicObject> infos = new LinkedHashMap<>();
        // Null or empty input returns an empty map without querying.
        if (boids == null || boids.isEmpty()) {
            return infos;
        }
        QFilter boidFilter = new QFilter("boid", "in", new ArrayList<>(boids));
        // The caller's filter is ANDed with the boid filter as a second array element.
        QFilter[] filters = filter == null ? boidFilter.toArray() : new QFilter[] {boidFilter, filter};
        for (DynamicObject info : new HRBaseServiceHelper(TEAM_INFO).queryOriginalArray("id,boid,name,number,personname",
                filters)) {
            // Keyed by boid, so if the filter lets several versions of a team through, the last
            // row read wins.
            infos.put(info.getLong("boid"), info);
        }
        return infos;
    }

    /** 结构图上显示的提示：类型（1 提示）与内容 */
    public static Object getShowErrorInfo(String type, String message) {
        // A linked map keeps type before message when iterated.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("type", type);
        info.put("message", message);
        return info;
    }

    /** 项目团队负责人的姓名：isDesensitize 为 1 时脱敏，否则为明文；团队在该日期没有信息时原样返回 */
    public static Object getPersonDesensitizeValue(String nodeId, String personName, int isDesensitize, Date date) {
        // A non-numeric node id cannot be a team boid, so the given name is returned unchanged.
        if (nodeId == null || !nodeId.matches("\\d+")) {
            return personName;
        }
        DynamicObject info = getProjectBaseInfo(Collections.singleton(Long.parseLong(nodeId)),
                OrgChartServiceHelper.getBaseCommonFilterWithDate(date)).get(Long.parseLong(nodeId));
        if (info == null) {
            return personName;
        }
        // When the team is found, the name comes from the team info, not from the personName
        // argument. Any isDesensitize value other than 1 yields plain text.
        String name = info.getString("personname");
        return isDesensitize == 1 ? OrgChartServiceHelper.desensitize(name) : name;
    }

    /** 项目团队结构图的功能权限：导出、项目团队详情（1 有，0 无） */
    public static void projectChartPermQuery(Map<String, Object> result) {
        // Both checks are for the current user against this form, in the app that owns the form.
        long userId = RequestContext.get().getCurrUserId();
        String appId = BizAppServiceHelp.getAppIdByFormNum(FORM_ID);
        // Results are stored as 1 or 0 rather than booleans.
        result.put("hasProjectChartExportPerm", PermissionServiceHelper.hasSpecificPerm(userId, "11", appId, FORM_ID,
                EXPORT_PERM_ITEM) ? 1 : 0);
        result.put("hasProjectDetailPerm", PermissionServiceHelper.hasSpecificPerm(userId, "11", appId, FORM_ID,
                DETAIL_PERM_ITEM) ? 1 : 0);
    }
}

/*
 * Static helpers for the org chart and its left tree. They read and check saved query schemes, and
 * build QFilters over dated haos_adminorgstructure rows for a query date, permission scope and
 * structure project. They turn those rows into OrgChartTreeNode trees, then fill in card fields,
 * cooperation links and chart and card styles. analyzeScheme pulls an OrgChartQueryParam out of a
 * scheme, getSchemeSearchChartData turns it into SearchChartData (or defaults when there is none),
 * and checkScheme adds a chart-style test on top of checkSchemeNew.
 * getHisPermStructLongNumberLikeAndOutSub splits the permission scope from
 * AuthorizedOrgResultWithSub into plain org ids and long-number prefixes, and several filters
 * reuse that split. Apart from constants, the only static state is the colour map filled once in
 * the static block.
 */
package kd.hr.homs.business.service.orgchart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartFilterConfig;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;
import java.util.Collections;
import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.homs.common.model.PersonalStyleData;

/**
 * 组织结构图服务：查询方案、行政组织架构（haos_adminorgstructure）的过滤条件、左树与结构图的节点、
 * 汇报及协作关系与结构图样式。节点 id 为行政组织的 boid。
 */
public class OrgChartServiceHelper {

    /** 各卡片维度（行政组织 1010、项目团队 1020、岗位 1110）卡片的默认颜色：背景、边框、顶边 */
    public static final Map<String, JSONObject> CARDDIMENSION_ID_DEFAULT_COLOR = new HashMap<>();

    static {
        // Keyed by card dimension id. Each value holds backgroundcolor, bordercolor and
        // topbordercolor in insertion order. The three dimensions share background and border and
        // differ only in the top-border colour.
        CARDDIMENSION_ID_DEFAULT_COLOR.put("1010", defaultColor("#FFFFFF", "#D9D9D9", "#276FF5"));
        CARDDIMENSION_ID_DEFAULT_COLOR.put("1020", defaultColor("#FFFFFF", "#D9D9D9", "#1BA854"));
        CARDDIMENSION_ID_DEFAULT_COLOR.put("1110", defaultColor("#FFFFFF", "#D9D9D9", "#FF991C"));
    }

    /**
     * Entity of the dated structure rows (orgteam.boid, parentorgteam, structlongnumber, level)
     * that the tree, level and permission filters query.
     */
    private static final String STRUCTURE = "haos_adminorgstructure";
    private static final String ADMIN_ORG_DETAIL = "haos_adminorgdetail";
    /**
     * Cooperation rows link org (the lower org) to cooporgteam (the upper org) under a
     * coopreltype; getAllCoopRelInfos reads them.
     */
    private static final String COOP_REL = "haos_adminorgcooprel";
    /**
     * Links a saved filter scheme to the structure projects it belongs to; getSchemeWithFilter
     * reads every row of it.
     */
    private static final String STRUCT_PROTO_FILTER = "homs_strprotofilter";
    /** 行政关系（上下级） */
    private static final String ADMIN_COOP_REL_TYPE = "1010";
    /**
     * Id and boid of the synthetic node from getVirtualNode. findFirstPermOrgNode skips it, so it
     * is not returned as a permitted org.
     */
    private static final String VIRTUAL_NODE_ID = "virtual100000";
    /**
     * Fixed id of the placeholder node from getNotInitOrgNode; it is not a numeric boid.
     */
    private static final String NOT_INIT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String CHART_STYLE = "homs_chartstyle";
    /** 卡片字段分录中字段的位置与样式 */
    private static final String[] CARD_FIELD_LAYOUT = {"beforecontent", "aftercontent", "rows", "wordsize", "bold",
        "xcoordinate", "ycoordinate", "wide", "high", "fontjustification"};

    /**
     * Not instantiable; every member is static.
     */
    private OrgChartServiceHelper() {
    }

    // ---- 查询方案

    public static FilterContainer getFilterContainer(IFormView view, String formId) {
        // The control is found by the fixed key filtercontainerap on the given view.
        return view.getControl("filtercontainerap");
    }

    /** 用户在表单上保存的查询方案 */
    public static List<FilterScheme> getScheme(String formId, String userId, boolean withDefault) {
        // userId must be a decimal string, otherwise Long.parseLong throws before any query runs;
        // form and user must both match.
        QFilter filter = new QFilter("formid", "=", formId).and("userid", "=", Long.parseLong(userId));
        // Rows are read with schemename, isdefault and scheme, ordered by id, and each becomes a
        // FilterScheme, so the list follows id order.
        return Arrays.stream(new HRBaseServiceHelper(FilterScheme.ENTITY)
                .query("schemename,isdefault,scheme", filter.toArray(), "id"))
                .map(FilterScheme::new).collect(Collectors.toList());
    }

    /**
     * 用户在表单上为该架构方案保存的查询方案：homs_strprotofilter 记录方案所属的架构方案，没有记录的方案
     * 属于每个架构方案。
     */
    public static List<FilterScheme> getSchemeWithFilter(String formId, String userId, boolean withDefault,
            String structProjectId) {
        // Maps a scheme id to every structure project linked to it. One scheme can appear on
        // several link rows, hence a set per scheme.
        Map<String, Set<Long>> schemeProjects = new HashMap<>();
        // All link rows are read with no filter and matched in memory against the user's schemes.
        for (DynamicObject link : new HRBaseServiceHelper(STRUCT_PROTO_FILTER).queryOriginalArray("scheme,structproject",
                null)) {
            schemeProjects.computeIfAbsent(link.getString("scheme"), k -> new HashSet<>()).add(link.getLong("structproject"));
        }
        // Parsed once. A non-numeric structProjectId throws here before the user's schemes are
        // read.
        long project = Long.parseLong(structProjectId);
        // A scheme with no link row passes for every project; a linked scheme passes only if its
        // set holds this project. Example: links {A: [5, 7]} keep A for project 7 and drop it for
        // project 9, while an unlinked B is kept for both.
        return getScheme(formId, userId, withDefault).stream().filter(scheme -> !schemeProjects.containsKey(scheme.getId())
                || schemeProjects.get(scheme.getId()).contains(project)).collect(Collectors.toList());
    }

    public static FilterScheme getDefaultScheme(String formId, String userId) {
        // The first scheme flagged default in id order, or null when none is flagged.
        return getScheme(formId, userId, true).stream().filter(FilterScheme::isDefault).findFirst().orElse(null);
    }

    public static FilterScheme getDefaultSchemeWithFilter(String formId, String userId, String structProjectId) {
        // Same choice as getDefaultScheme, but only among the schemes kept for this structure
        // project.
        return getSchemeWithFilter(formId, userId, true, structProjectId).stream().filter(FilterScheme::isDefault)
                .findFirst().orElse(null);
    }

    /** 方案第一行 FieldName 中保存的查询条件；列表条件为空时给空列表 */
    public static OrgChartQueryParam analyzeScheme(FilterScheme scheme) {
        // A null scheme gives null, which getSchemeSearchChartData turns into the default search
        // data.
        if (scheme == null) {
            return null;
        }
        // The stored scheme text is a JSON array of rows. Only the first value of the first row's
        // FieldName array is used, and that value is itself the JSON text of an
        // OrgChartQueryParam.
        JSONArray rows = JSON.parseArray(scheme.getScheme());
        OrgChartQueryParam param = new OrgChartQueryParam();
        // An empty row array or a missing FieldName leaves the freshly built empty param, so a
        // non-null scheme yields a param object.
        if (rows != null && !rows.isEmpty()) {
            JSONArray fieldName = rows.getJSONObject(0).getJSONArray("FieldName");
            if (fieldName != null && !fieldName.isEmpty()) {
                param = JSON.parseObject(fieldName.getString(0), OrgChartQueryParam.class);
            }
        }
        // The three lists are normalised so later code can stream them without null checks.
        param.setAdminOrgTypes(orEmpty(param.getAdminOrgTypes()));
        param.setOrgs(orEmpty(param.getOrgs()));
        param.setCoopRelTypes(orEmpty(param.getCoopRelTypes()));
        return param;
    }

    /** 方案的查询条件；没有方案时为默认条件 */
    public static SearchChartData getSchemeSearchChartData(OrgChartQueryParam param) {
        // No param means default search data for the current moment, with an empty chart filter
        // config list.
        if (param == null) {
            return getNewDefaultSearchChartData(new Date(), new ArrayList<>());
        }
        SearchChartData searchChartData = new SearchChartData();
        Date date = new Date();
        // A blank value or 'today' keeps the current moment. A value that fails to parse also
        // falls back to now instead of failing the whole scheme.
        if (HRStringUtils.isNotEmpty(param.getQueryDate()) && !"today".equals(param.getQueryDate())) {
            try {
                date = HRDateTimeUtils.parseDate(param.getQueryDate());
            } catch (ParseException e) {
                date = new Date();
            }
        }
        searchChartData.setDateField(date);
        searchChartData.setOrgs(orEmpty(param.getOrgs()));
        searchChartData.setAdminOrgTypes(orEmpty(param.getAdminOrgTypes()));
        // An empty relation-type list falls back to the single administrative relation 1010, so
        // the search has at least one relation type.
        searchChartData.setCoopRelTypes(param.getCoopRelTypes() == null || param.getCoopRelTypes().isEmpty()
                ? new ArrayList<>(Arrays.asList(ADMIN_COOP_REL_TYPE)) : param.getCoopRelTypes());
        searchChartData.setCurrentOrgChartRootNodeId(param.getCurrentOrgChartRootNodeId());
        searchChartData.setChartFilterConfigs(param.getChartFilterConfigs());
        // Ext search data is merged into the map the new SearchChartData already holds rather than
        // replacing it.
        searchChartData.getExtSearchData().putAll(param.getExtSearchData());
        searchChartData.setTeamOtClassify(param.getTeamOtClassify());
        searchChartData.setChartStyleId(param.getChartStyleId());
        searchChartData.setPersonalStyleId(param.getPersonalStyleId());
        searchChartData.setOpenPersonalStyle(param.isOpenPersonalStyle());
        searchChartData.setPositionId(param.getPositionId());
        searchChartData.setOrgChartDirection(param.getOrgChartDirection());
        // Show level defaults to 3 when the scheme stored none.
        searchChartData.setShowLevel(param.getShowLevel() == null ? 3 : param.getShowLevel());
        return searchChartData;
    }

    /** 默认条件：有权的组织体系管理组织、全部行政组织类型、行政关系 */
    public static SearchChartData getNewDefaultSearchChartData(Date date, List<ChartFilterConfig> configs) {
        // Unlike getDefaultSearchChartData, the date is kept as given (not cut to day start), and
        // no chart style or show level is set.
        SearchChartData searchChartData = new SearchChartData();
        searchChartData.setDateField(date);
        // Orgs are the whole selectable range from getDefaultOrg, turned into strings to match the
        // scheme's string ids.
        searchChartData.setOrgs(getDefaultOrg().stream().map(String::valueOf).collect(Collectors.toList()));
        List<String> adminOrgTypes = new ArrayList<>();
        // Every enabled admin org type, ordered by number, since getAdminOrgTypeFilter only checks
        // enable.
        for (DynamicObject type : new HRBaseServiceHelper("haos_adminorgtype").queryOriginalArray("id",
                getAdminOrgTypeFilter().toArray(), "number")) {
            adminOrgTypes.add(type.getString("id"));
        }
        searchChartData.setAdminOrgTypes(adminOrgTypes);
        searchChartData.setCoopRelTypes(new ArrayList<>(Arrays.asList(ADMIN_COOP_REL_TYPE)));
        searchChartData.setChartFilterConfigs(configs);
        return searchChartData;
    }

    /**
     * 方案中变动了的条件名称，每个后跟“、”；没有变动时为空串。组织体系管理组织须仍有权，行政组织类型
     * 与汇报及协作关系须仍存在，查询组织须在查询日期存在且有权。
     */
    public static String checkSchemeNew(SearchChartData searchChartData, String rootId,
            AuthorizedOrgResultWithSub permOrgResultWithSub, HasPermOrgResult permOrg, String structProjectId) {
        // Each failed check appends its own localized label, so the result lists every changed
        // condition in a fixed order: orgs, types, relations, query org.
        StringBuilder error = new StringBuilder();
        List<String> orgs = orEmpty(searchChartData.getOrgs());
        // Orgs fail when the list is empty, or when the user lacks all-org permission and any
        // chosen org is outside the permitted set. Every org id must be numeric or parseLong
        // throws.
        if (orgs.isEmpty() || !permOrg.hasAllOrgPerm() && !orgs.stream().map(Long::parseLong)
                .allMatch(permOrg.getHasPermOrgs()::contains)) {
            error.append(ResManager.loadKDString("组织体系管理组织、", "OrgChartPlugin_22", "odc-homs-formplugin"));
        }
        // allExist returns false for an empty list too, so a scheme with no types is reported as
        // changed.
        if (!allExist("haos_adminorgtype", searchChartData.getAdminOrgTypes())) {
            error.append(ResManager.loadKDString("行政组织类型、", "OrgChartPlugin_15", "odc-homs-formplugin"));
        }
        if (!allExist("haos_teamcoopreltype", searchChartData.getCoopRelTypes())) {
            error.append(ResManager.loadKDString("汇报及协作关系、", "OrgChartServiceHelper_12", "odc-homs-business"));
        }
        // The root is missing when its id is null, not all digits, or has no org version on the
        // query date. Because rootMissing short-circuits the permission check, the parseLong there
        // only ever sees a digit string.
        boolean rootMissing = rootId == null || !rootId.matches("\\d+")
                || CommonOrgChartServiceHelper.getHisOrgTeam(searchChartData.getDateField(), Long.parseLong(rootId)) == null;
        // Users with all-org permission skip the database permission lookup; the others need the
        // root row to pass getPermOrgQFilter on the query date.
        if (rootMissing || !permOrgResultWithSub.isHasAllOrgPerm() && !getPermOrgQFilterMatches(permOrgResultWithSub,
                searchChartData.getDateField(), structProjectId, Long.parseLong(rootId))) {
            error.append(ResManager.loadKDString("查询组织、", "OrgChartPlugin_23", "odc-homs-formplugin"));
        }
        // Example: lost org permission plus a disabled type gives both labels in a row, each with
        // its trailing separator; an empty string means nothing changed.
        return error.toString();
    }

    /**
     * True only when every id matches an enabled row: the row count must equal the list size. A
     * duplicate id in the list therefore makes it false, because the in filter returns that row
     * once.
     */
    private static boolean allExist(String entity, List<String> ids) {
        List<String> values = orEmpty(ids);
        if (values.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("id", "in", values.stream().map(Long::parseLong).collect(Collectors.toList()))
                .and("enable", "=", "1");
        return new HRBaseServiceHelper(entity).queryOriginalArray("id", filter.toArray()).length == values.size();
    }

    /** 两个日期是同一天（都为空也算） */
    public static boolean isEquals(Date date, Date other) {
        // Two nulls count as equal, and exactly one null does not.
        if (date == null || other == null) {
            return date == other;
        }
        // Compared as yyyy-MM-dd strings, so different times on the same day are equal.
        return HRDateTimeUtils.format(date, "yyyy-MM-dd").equals(HRDateTimeUtils.format(other, "yyyy-MM-dd"));
    }

    /** 查询日期（按天）或组织体系管理组织变了时，左树要重建 */
    public static boolean coreQueryConditionIsChange(Date newDate, Date oldDate, List<String> newOrgs,
            List<String> oldOrgs) {
        // Each date is reduced to its day (null stays null), and the orgs are compared as sets, so
        // order and duplicates do not count. Example: orgs [1,2] against [2,1,1] on the same day
        // is no change.
        String newDay = newDate == null ? null : HRDateTimeUtils.format(newDate, "yyyy-MM-dd");
        String oldDay = oldDate == null ? null : HRDateTimeUtils.format(oldDate, "yyyy-MM-dd");
        return !HRStringUtils.equals(newDay, oldDay)
                || !new HashSet<>(orEmpty(newOrgs)).equals(new HashSet<>(orEmpty(oldOrgs)));
    }

    // ---- 过滤条件

    /** 查询日期有效的架构版本 */
    public static QFilter getBaseCommonFilterWithDate(Date date) {
        // A null date means the current moment.
        return QFilterHelper.createValidHisVersionFilterByOnePoint(date == null ? new Date() : date);
    }

    /** 查询日期有效且启用的架构 */
    public static QFilter getDefaultFilter(Date date) {
        return getBaseCommonFilterWithDate(date).and(new QFilter("enable", "=", "1"));
    }

    public static QFilter getSchemeFilter(OrgChartQueryParam param, Date date) {
        return getDefaultFilter(date);
    }

    /** 行政组织属于所选的组织体系管理组织 */
    public static QFilter getOrgFilter(List<String> orgIds) {
        // A null list is treated as empty; each org id must be numeric.
        return new QFilter("orgteam.org", "in", orEmpty(orgIds).stream().map(Long::parseLong).collect(Collectors.toList()));
    }

    /** 可选的行政组织类型 */
    public static QFilter getAdminOrgTypeFilter() {
        return new QFilter("enable", "=", "1");
    }

    /** 适用于这些组织团队分类的汇报及协作关系类型 */
    public static QFilter getTeamCoopRelTypeFilters(Collection<Long> otClassifyIds) {
        return new QFilter("enable", "=", "1").and(new QFilter("otclassify", "in", otClassifyIds));
    }

    /** 组织体系管理组织选择的范围：有 HR 权限的组织，全部权限时为组织视图 21 中的组织 */
    public static Collection<Long> getDefaultOrg() {
        // Without all-org permission, the range is exactly the permitted org ids from the HR
        // permission result.
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
        if (!permOrg.hasAllOrgPerm()) {
            orgIds.addAll(permOrg.getHasPermOrgs());
            return orgIds;
        }
        // With all-org permission, the range is read from bos_org_structure rows whose view number
        // is 21, one org id per row.
        QFilter viewFilter = new QFilter("view.number", "=", "21");
        for (DynamicObject structure : new HRBaseServiceHelper("bos_org_structure").query("org.id", viewFilter.toArray())) {
            orgIds.add(structure.getLong("org.id"));
        }
        return orgIds;
    }

    /** 根组织长编码下的架构；长编码为空时不限制 */
    public static QFilter getRealRootOrgStructLongNumberQFilter(String realRootOrgStructLongNumber) {
        // Returns null, not a filter, for a blank long number, so the result has to be checked
        // before it goes into a filter array.
        if (HRStringUtils.isEmpty(realRootOrgStructLongNumber)) {
            return null;
        }
        // Prefix like match on the long number, covering the root's own row as well as rows
        // beneath it.
        return new QFilter("structlongnumber", "like", realRootOrgStructLongNumber + "%");
    }

    /**
     * 有权限的组织：授权含下级的组织，取其长编码（调用方加“%”做 like）；不含下级的，取其 id。
     * 有全部权限时两者都不填。
     */
    public static void getHisPermStructLongNumberLikeAndOutSub(AuthorizedOrgResultWithSub permOrgResultWithSub,
            List<Long> orgIdWithOutSub, List<String> structLongNumbers, Date date, String structProjectId) {
        // With all-org permission both output lists stay untouched. The level query reads two
        // empty lists as no permission restriction.
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            return;
        }
        List<Long> withSub = new ArrayList<>();
        // Each grant goes to exactly one side: grants with sub go to the long-number lookup,
        // grants without sub go straight into orgIdWithOutSub.
        for (OrgSubInfo orgSubInfo : permOrgResultWithSub.getHasPermOrgsWithSub()) {
            if (orgSubInfo.isContainsSub()) {
                withSub.add(orgSubInfo.getOrgId());
            } else {
                orgIdWithOutSub.add(orgSubInfo.getOrgId());
            }
        }
        if (withSub.isEmpty()) {
            return;
        }
        // Long numbers come from the structure versions valid on the date, optionally limited to
        // one structure project; a granted org with no such row adds no long number.
        QFilter filter = getBaseCommonFilterWithDate(date).and(new QFilter("orgteam.boid", "in", withSub));
        if (structProjectId != null) {
            filter.and(new QFilter("structproject", "=", Long.parseLong(structProjectId)));
        }
        for (DynamicObject structure : new HRBaseServiceHelper(STRUCTURE).queryOriginalArray("structlongnumber",
                filter.toArray())) {
            structLongNumbers.add(structure.getString("structlongnumber"));
        }
    }

    /** 有权限的架构行：在授权组织之下（含下级）或就是授权组织（不含下级）；没有授权时不匹配任何行 */
    public static QFilter getPermOrgQFilter(AuthorizedOrgResultWithSub permOrgResultWithSub, Date date,
            String structProjectId) {
        // Fresh output lists, so every call recomputes the permission scope from the grants and
        // the date.
        List<Long> orgIdWithOutSub = new ArrayList<>();
        List<String> structLongNumbers = new ArrayList<>();
        getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumbers, date,
                structProjectId);
        // An in filter on the org ids granted without sub, then one or-branch per prefix. Example:
        // grant A without sub and grant B with sub at long number 01!03 give boid in [A] or
        // structlongnumber like 01!03%.
        QFilter filter = new QFilter("orgteam.boid", "in", orgIdWithOutSub);
        structLongNumbers.forEach(longNumber -> filter.or(new QFilter("structlongnumber", "like", longNumber + "%")));
        return filter;
    }

    private static boolean getPermOrgQFilterMatches(AuthorizedOrgResultWithSub permOrgResultWithSub, Date date,
            String structProjectId, long boid) {
        // True when the row with this boid, valid on the date, also passes the permission filter.
        // checkSchemeNew calls this only for users without all-org permission.
        QFilter filter = getBaseCommonFilterWithDate(date).and(new QFilter("orgteam.boid", "=", boid))
                .and(getPermOrgQFilter(permOrgResultWithSub, date, structProjectId));
        return new HRBaseServiceHelper(STRUCTURE).isExists(filter);
    }

    // ---- 节点

    /**
     * 架构行（orgteam.boid、name、parentorgteam、orgteam.otclassify）的节点；类型与是否虚拟组织取自
     * 查询日期的组织信息。
     */
    public static OrgChartTreeNode wrapTreeNode(DynamicObject row, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap) {
        // Both id and boid hold the boid string, so tree lookups and permission checks compare ids
        // as boids.
        OrgChartTreeNode node = new OrgChartTreeNode();
        String boid = row.getString("orgteam.boid");
        node.setId(boid);
        node.setBoid(boid);
        node.setText(row.getString("name"));
        // The parent id is the string form of parentorgteam. getAdminOrgOrg and setNodeIsUphole
        // treat '0' as having no parent.
        long parent = row.getLong("parentorgteam");
        node.setParentid(String.valueOf(parent));
        node.setOtclassify(row.getString("orgteam.otclassify"));
        node.getShowFields().put("name", row.getString("name"));
        // Type info is looked up by orgteam.id. A row with no entry keeps the node's default admin
        // org type and virtual flag.
        ChartOrgInfo info = orgTeamIdOrgTypeMap.get(row.getLong("orgteam.id"));
        if (info != null) {
            // A null type id stays null rather than becoming the text 'null'.
            node.setAdminOrgTypeId(info.getAdminOrgTypeId() == null ? null : String.valueOf(info.getAdminOrgTypeId()));
            node.setVirtualOrgFlag(info.isVirtualOrg());
        }
        return node;
    }

    /** 根节点；没有下级时为叶子 */
    public static OrgChartTreeNode getRootTreeNode(DynamicObject row, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap,
            boolean hasChildren) {
        OrgChartTreeNode node = wrapTreeNode(row, orgTeamIdOrgTypeMap);
        // A leaf gets null children. A non-leaf starts with an empty list that addChildNodes or
        // buildCoopRelOrgTreeNode fill.
        node.setLeaf(!hasChildren);
        node.setChildren(hasChildren ? new ArrayList<>() : null);
        return node;
    }

    /** 这些架构行的行政组织在查询日期的类型与是否虚拟组织，按组织 id */
    public static Map<Long, ChartOrgInfo> getOrgTeamOrgType(DynamicObjectCollection rows, Date date) {
        // Duplicate org ids collapse in the set, so each org's dated version is fetched once.
        Set<Long> orgTeamIds = rows.stream().map(row -> row.getLong("orgteam.id")).collect(Collectors.toSet());
        Map<Long, ChartOrgInfo> result = new HashMap<>();
        QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(date).and(new QFilter("boid", "in", orgTeamIds));
        for (DynamicObject detail : new HRBaseServiceHelper(ADMIN_ORG_DETAIL).queryOriginalArray(
                "boid,adminorgtype.id type,isvirtualorg", filter.toArray())) {
            // Keyed by the detail row's boid, with the type id read through the alias type.
            result.put(detail.getLong("boid"), new ChartOrgInfo(detail.getLong("type"), detail.getBoolean("isvirtualorg")));
        }
        return result;
    }

    /** 节点名称取查询日期的组织名称 */
    public static void calculateName(List<OrgChartTreeNode> nodes, Date date, String structProjectId,
            boolean showCompanyName) {
        // Every node boid must parse as a long, or the call throws before any query.
        Set<Long> boids = nodes.stream().map(node -> Long.parseLong(node.getBoid())).collect(Collectors.toSet());
        QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(date).and(new QFilter("boid", "in", boids));
        Map<String, String> names = new HashMap<>();
        for (DynamicObject detail : new HRBaseServiceHelper(ADMIN_ORG_DETAIL).queryOriginalArray("boid,name",
                filter.toArray())) {
            names.put(detail.getString("boid"), detail.getString("name"));
        }
        for (OrgChartTreeNode node : nodes) {
            String name = names.get(node.getBoid());
            // Nodes with no version on that date keep their current text and show-field name.
            if (name != null) {
                node.setText(name);
                node.getShowFields().put("name", name);
            }
        }
    }

    /** 按上级 id 把节点挂到根节点树上；列表中与根节点同 id 的一项略过 */
    public static void addChildNodes(TreeNode root, List<OrgChartTreeNode> nodes) {
        // A LinkedHashMap keeps list order, which becomes the child order under each parent.
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (OrgChartTreeNode node : nodes) {
            // Skipping the root's own id stops the root from becoming its own child.
            if (!node.getId().equals(root.getId())) {
                byId.put(node.getId(), node);
            }
        }
        for (TreeNode node : byId.values()) {
            // The parent is looked up first as the root, then as another node in this list, then
            // as any node already in the root's tree. Because every node is indexed before any is
            // attached, list [B(parent A), A(parent R)] still puts A under R and B under A.
            TreeNode parent = node.getParentid().equals(root.getId()) ? root : byId.get(node.getParentid());
            if (parent == null) {
                parent = root.getTreeNode(node.getParentid());
            }
            // A node whose parent is found nowhere is not attached and does not appear in the
            // tree.
            if (parent != null) {
                parent.addChild(node);
            }
        }
    }

    /** 下级节点，按查询的顺序（序号、编码） */
    public static List<TreeNode> sortTreeNodes(List<OrgChartTreeNode> nodes) {
        // A new list in the given order, so later changes to it do not touch the caller's list.
        return new ArrayList<>(nodes);
    }

    /** 没有上级组织的行政组织挂在这个虚拟节点下 */
    public static OrgChartTreeNode getVirtualNode() {
        // The empty parent id makes it a top-level node. It starts with an empty child list so
        // orphan orgs can be added.
        OrgChartTreeNode node = new OrgChartTreeNode();
        node.setId(VIRTUAL_NODE_ID);
        node.setBoid(VIRTUAL_NODE_ID);
        node.setParentid("");
        node.setText(ResManager.loadKDString("无上级组织", "OrgChartServiceHelper_13", "odc-homs-business"));
        node.setChildren(new ArrayList<>());
        return node;
    }

    /** 没有可显示的组织时左树的节点 */
    public static OrgChartTreeNode getNotInitOrgNode() {
        // Unlike the virtual node it has no boid, and it is a leaf with no child list.
        OrgChartTreeNode node = new OrgChartTreeNode();
        node.setId(NOT_INIT_NODE_ID);
        node.setParentid("");
        node.setText(ResManager.loadKDString("暂无数据", "OrgChartServiceHelper_14", "odc-homs-business"));
        node.setLeaf(true);
        return node;
    }

    /** 按层次找第一个有权限的节点 */
    public static OrgChartTreeNode findFirstPermOrgNode(OrgChartTreeNode root, List<Long> permOrgIds,
            List<String> orgs, boolean hasAllOrgPerm) {
        if (root == null) {
            return null;
        }
        // Breadth-first, so a permitted node nearer the root wins over a deeper one; among nodes
        // at the same depth, child order decides.
        Deque<TreeNode> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            // Only OrgChartTreeNode instances other than the virtual node qualify. Without all-org
            // permission the node id must parse as a long and be in permOrgIds, and a null
            // permOrgIds matches nothing.
            if (node instanceof OrgChartTreeNode && !VIRTUAL_NODE_ID.equals(node.getId())
                    && (hasAllOrgPerm || permOrgIds != null && permOrgIds.contains(Long.parseLong(node.getId())))) {
                return (OrgChartTreeNode) node;
            }
            if (node.getChildren() != null) {
                queue.addAll(node.getChildren());
            }
        }
        // Null when no node in the tree qualifies.
        return null;
    }

    /** 结构图的层数 */
    public static int calculateLevel(OrgChartTreeNode root) {
        // Counts the nodes on the longest root-to-leaf path. A lone root gives 1; a root whose
        // child has a child gives 3.
        if (root == null) {
            return 0;
        }
        int level = 0;
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                // Every child must be an OrgChartTreeNode, or the cast throws.
                level = Math.max(level, calculateLevel((OrgChartTreeNode) child));
            }
        }
        return level + 1;
    }

    /**
     * 剪掉不符合条件的节点：不符合的节点被去掉，它符合条件的下级上移到它的上级下。newChart 为真时
     * 扩展条件也要符合（OrgChartNewServiceHelper.isMatchConditionNew）。
     */
    public static void findTreeNode(OrgChartTreeNode root, SearchChartData searchChartData, boolean newChart) {
        // A null root or a leaf is left as it is.
        if (root == null || root.getChildren() == null) {
            return;
        }
        List<TreeNode> kept = new ArrayList<>();
        for (TreeNode child : root.getChildren()) {
            OrgChartTreeNode node = (OrgChartTreeNode) child;
            // Children are pruned first, bottom-up, so when a node is judged its own children have
            // already been filtered and can be lifted as they are.
            findTreeNode(node, searchChartData, newChart);
            boolean match = newChart ? OrgChartNewServiceHelper.isMatchConditionNew(node, searchChartData)
                    : OrgChartNewServiceHelper.isMatchAdminOrgType(node, searchChartData);
            if (match) {
                kept.add(node);
            } else if (node.getChildren() != null) {
                for (TreeNode grandChild : node.getChildren()) {
                    grandChild.setParentid(root.getId());
                    kept.add(grandChild);
                }
            }
        }
        // The child list is replaced as a whole. Lifted grandchildren take the position of their
        // removed parent, and the root itself is never tested.
        root.setChildren(kept);
    }

    /** 上级行政组织所属的组织体系管理组织；没有上级时为空串 */
    public static String getAdminOrgOrg(QFilter filter, String parentId) {
        // A blank, non-numeric or '0' parent id means no parent and gives an empty string without
        // a query.
        if (parentId == null || !parentId.matches("\\d+") || "0".equals(parentId)) {
            return "";
        }
        // The caller's filter is combined with the boid match, and it decides which version of the
        // parent row is read.
        DynamicObject parent = new HRBaseServiceHelper(STRUCTURE).queryOriginalOne("orgteam.org org",
                new QFilter[] {new QFilter("orgteam.boid", "=", Long.parseLong(parentId)), filter});
        // Returned as a string so it can be compared with the string org ids kept in
        // SearchChartData.
        return parent == null ? "" : parent.getString("org");
    }

    /**
     * 顶点可以向上查看：有上级、上级属于所选的组织体系管理组织且有权限。其余节点都不可。
     */
    public static void setNodeIsUphole(OrgChartTreeNode root, AuthorizedOrgResultWithSub permOrgResultWithSub,
            List<Long> permOrgIds, String parentOrg, SearchChartData searchChartData) {
        String parentId = root.getParentid();
        // Every part must hold: a non-empty parentOrg that is one of the chosen orgs, a numeric
        // non-zero parent id, and either all-org permission or the parent id in permOrgIds.
        // Example: parent 12 in org 3, with orgs [3] and permission on 12, gives '1'.
        boolean uphole = HRStringUtils.isNotEmpty(parentOrg) && orEmpty(searchChartData.getOrgs()).contains(parentOrg)
                && parentId != null && parentId.matches("\\d+") && !"0".equals(parentId)
                && (permOrgResultWithSub.isHasAllOrgPerm() || permOrgIds.contains(Long.parseLong(parentId)));
        root.setIsUphole(uphole ? "1" : "0");
    }

    // ---- 层级

    /**
     * 要查询的层级：行政组织的左树只查根组织的下一级（其余展开时再查），结构图与项目团队的左树查根组织
     * 之下有这些分类的组织的每一级（项目团队挂在行政组织下，左树要一次带出各团队与其上级）。
     */
    public static Set<Integer> calculateQueryLevelsByRootOrg(int rootLevel, String rootStructLongNumber, Date date,
            List<Long> orgIdWithOutSub, List<String> structLongNumberLikes, List<Long> otClassifies,
            boolean isLeftTree, List<String> orgIds, String structProjectId) {
        // On the left tree, a classify list containing 1010 fetches only the next level, whatever
        // other classifies are listed. Example: root level 2 gives {3}.
        if (isLeftTree && otClassifies.contains(1010L)) {
            return new TreeSet<>(Arrays.asList(rootLevel + 1));
        }
        // Otherwise every level that has at least one matching row, in ascending order thanks to
        // the TreeSet.
        return new TreeSet<>(getLevelAndOrgCountByRootOrg(rootLevel, rootStructLongNumber, date, orgIdWithOutSub,
                structLongNumberLikes, otClassifies, orgIds, structProjectId).keySet());
    }

    /** 根组织之下每一级（有权限、在所选组织体系管理组织中）的组织数 */
    public static Map<Integer, Long> getLevelAndOrgCountByRootOrg(int rootLevel, String rootStructLongNumber,
            Date date, List<Long> orgIdWithOutSub, List<String> structLongNumberLikes, List<Long> otClassifies,
            List<String> orgIds, String structProjectId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(getDefaultFilter(date));
        // The '!' before '%' limits the match to descendants. Long number 01!02 matches 01!02!05
        // but not 01!02 itself or 01!020.
        filters.add(new QFilter("structlongnumber", "like", rootStructLongNumber + "!%"));
        // level > rootLevel also leaves out the root row.
        filters.add(new QFilter("level", ">", rootLevel));
        filters.add(new QFilter("orgteam.otclassify", "in", otClassifies));
        // A null or empty org list adds no org limit.
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(getOrgFilter(orgIds));
        }
        if (structProjectId != null) {
            filters.add(new QFilter("structproject", "=", Long.parseLong(structProjectId)));
        }
        // Permission applies only when a list is non-empty; all-org permission leaves both empty
        // and so adds no limit. Like values are used as given, so a prefix match needs the '%'
        // already appended.
        if (!orgIdWithOutSub.isEmpty() || !structLongNumberLikes.isEmpty()) {
            QFilter perm = new QFilter("orgteam.boid", "in", orgIdWithOutSub);
            structLongNumberLikes.forEach(like -> perm.or(new QFilter("structlongnumber", "like", like)));
            filters.add(perm);
        }
        Map<Integer, Long> counts = new TreeMap<>();
        for (DynamicObject row : new HRBaseServiceHelper(STRUCTURE).queryOriginalArray("level",
                filters.toArray(new QFilter[0]))) {
            // Counts rows per level. Example: levels 3, 3 and 4 give {3=2, 4=1}, kept in key order
            // by the TreeMap.
            counts.merge(row.getInt("level"), 1L, Long::sum);
        }
        return counts;
    }

    /** 长编码的最后一段即组织的结构编码 */
    public static Set<String> getChildStructNumbers(Set<String> structLongNumbers) {
        // Takes the text after the last '!'; a long number with no '!' comes back whole, since
        // lastIndexOf gives -1. Example: 01!02!05 gives 05. Equal last segments from different
        // long numbers merge in the set.
        return structLongNumbers.stream().map(longNumber -> longNumber.substring(longNumber.lastIndexOf('!') + 1))
                .collect(Collectors.toSet());
    }

    /** 左树中已有的、离这个长编码最近的上级组织的长编码；没有时为空串 */
    public static String findTopParentStructLongNumber(String structLongNumber, ITreeModel treeModel, QFilter filter) {
        String longNumber = structLongNumber;
        HRBaseServiceHelper helper = new HRBaseServiceHelper(STRUCTURE);
        // Walks up one segment at a time. Example: 01!02!05 tries 01!02, then 01, and stops once
        // no '!' remains after index 0. The number passed in is never tested itself.
        while (longNumber.lastIndexOf('!') > 0) {
            longNumber = longNumber.substring(0, longNumber.lastIndexOf('!'));
            // At each step the row with exactly this long number under the caller's filter is
            // read. Its boid must already be a node under the tree model's root, so the nearest
            // ancestor already shown wins.
            DynamicObject parent = helper.queryOriginalOne("orgteam.boid boid",
                    new QFilter[] {new QFilter("structlongnumber", "=", longNumber), filter});
            if (parent != null && treeModel.getRoot() != null
                    && treeModel.getRoot().getTreeNode(parent.getString("boid")) != null) {
                return longNumber;
            }
        }
        return "";
    }

    // ---- 卡片字段

    /**
     * 卡片上显示的字段：按实体取各节点的字段值（实体以 boid 关联组织，有版本的取查询日期的版本）；
     * 引用字段（如 adminorgtype.name）另带所引用的 id（adminorgtype.id）。
     */
    public static void setTreeNodeShowFieldsNew(Map<String, Set<String>> entityFields, List<OrgChartTreeNode> nodes,
            OrgChartTreeNode root, SearchChartData searchChartData, String structProjectId) {
        // Nodes are indexed by boid; two nodes with the same boid keep only the last one.
        Map<String, OrgChartTreeNode> byBoid = new HashMap<>();
        nodes.forEach(node -> byBoid.put(node.getBoid(), node));
        for (Map.Entry<String, Set<String>> entity : entityFields.entrySet()) {
            // Blank entity keys are skipped, so their fields are not filled.
            if (HRStringUtils.isEmpty(entity.getKey())) {
                continue;
            }
            QFilter filter = new QFilter("boid", "in", byBoid.keySet().stream().map(Long::parseLong)
                    .collect(Collectors.toList()));
            // Only haos_adminorgdetail is limited to the version valid on the query date. Other
            // entities take every row whose boid matches.
            if (ADMIN_ORG_DETAIL.equals(entity.getKey())) {
                filter.and(QFilterHelper.createValidHisVersionFilterByOnePoint(searchChartData.getDateField()));
            }
            List<String> fields = new ArrayList<>(entity.getValue());
            // One query per entity, selecting boid plus that entity's requested fields.
            for (DynamicObject row : new HRBaseServiceHelper(entity.getKey()).query("boid," + String.join(",", fields),
                    filter.toArray())) {
                OrgChartTreeNode node = byBoid.get(row.getString("boid"));
                for (String field : fields) {
                    Object value = row.get(field);
                    // Reference values are stored as their primary key, and plain values as they
                    // are.
                    node.getShowFields().put(field, value instanceof DynamicObject
                            ? ((DynamicObject) value).getPkValue() : value);
                    // Example: adminorgtype.name also stores adminorgtype.id; for a path such as
                    // a.b.name the id field is a.b.id, cut at the last dot.
                    if (field.contains(".")) {
                        // a referenced field also carries the referenced id, which colour rules match on
                        String idField = field.substring(0, field.lastIndexOf('.')) + ".id";
                        node.getShowFields().put(idField, row.get(idField));
                    }
                }
            }
        }
    }

    // ---- 汇报及协作关系

    /** 查询日期有效的这些类型的协作关系：org 为下级组织，cooporgteam 为上级组织 */
    public static DynamicObjectCollection getAllCoopRelInfos(List<String> coopRelTypes, Date date) {
        // Relation type ids must be numeric; a null type list is treated as empty.
        QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(date).and(new QFilter("coopreltype", "in",
                orEmpty(coopRelTypes).stream().map(Long::parseLong).collect(Collectors.toList())));
        // One row per relation valid on the date, carrying both sides' ids and each side's org.
        return new HRBaseServiceHelper(COOP_REL).queryOriginalCollection(
                "cooporgteam.id,cooporgteam.org,org.id,org.org", filter.toArray());
    }

    /** 从当前组织起沿协作关系向下，取出经过的组织（含当前组织）与各自的下级组织 */
    public static void findCoopOrgIds(Map<Long, Set<Long>> allCoopOrgIds, Map<Long, Set<Long>> coopOrgIds,
            List<Long> nodeIds, long currentId) {
        // nodeIds doubles as the visited list, so a cycle such as 1 to 2 to 1 stops instead of
        // recursing without end.
        if (nodeIds.contains(currentId)) {
            return;
        }
        nodeIds.add(currentId);
        // The set object from allCoopOrgIds itself goes into coopOrgIds; an org with no lower orgs
        // gets a fresh empty set.
        Set<Long> children = allCoopOrgIds.getOrDefault(currentId, new LinkedHashSet<>());
        coopOrgIds.put(currentId, children);
        // Depth-first. Example with insertion-ordered sets: {1:[2,3], 2:[4]} starting at 1 gives
        // nodeIds [1,2,4,3] and coopOrgIds entries for all four.
        children.forEach(child -> findCoopOrgIds(allCoopOrgIds, coopOrgIds, nodeIds, child));
    }

    /** 沿协作关系建出根节点以下的节点，加入列表 */
    public static void buildCoopRelOrgTreeNode(Map<Long, Set<Long>> coopOrgIds, Map<Long, ChartOrgInfo> orgTypes,
            Map<Long, DynamicObject> orgRows, OrgChartTreeNode parent, List<OrgChartTreeNode> nodes) {
        // The parent id must be numeric. Children missing from orgRows, or already in nodes, are
        // skipped, and the nodes check also stops a cycle from adding an org twice.
        for (Long childId : coopOrgIds.getOrDefault(Long.parseLong(parent.getId()), new HashSet<>())) {
            DynamicObject row = orgRows.get(childId);
            if (row == null || nodes.stream().anyMatch(node -> node.getId().equals(String.valueOf(childId)))) {
                continue;
            }
            OrgChartTreeNode node = wrapTreeNode(row, orgTypes);
            // The relation parent overwrites the structure parent that wrapTreeNode set, so the
            // tree follows the cooperation links.
            node.setParentid(parent.getId());
            parent.addChild(node);
            nodes.add(node);
            // Recurses depth-first into the new node before the next sibling is handled.
            buildCoopRelOrgTreeNode(coopOrgIds, orgTypes, orgRows, node, nodes);
        }
    }

    /** 协作关系中当前组织的上级组织；没有或无权限时为 null */
    public static Long getOrgTeamCoopOregTeamId(Long rootId, AuthorizedOrgResultWithSub permOrgResultWithSub,
            List<Long> permOrgIds, SearchChartData searchChartData) {
        // Reads every relation of the chosen types valid on the query date. Returns the first one
        // whose lower org is rootId and whose upper org is permitted, so row order decides when
        // several qualify.
        for (DynamicObject relation : getAllCoopRelInfos(searchChartData.getCoopRelTypes(),
                searchChartData.getDateField())) {
            long upper = relation.getLong("cooporgteam.id");
            // rootId must not be null, because it is unboxed for the comparison with the primitive
            // long.
            if (relation.getLong("org.id") == rootId
                    && (permOrgResultWithSub.isHasAllOrgPerm() || permOrgIds.contains(upper))) {
                return upper;
            }
        }
        return null;
    }

    // ---- 结构图样式与卡片样式

    /** 卡片维度的结构图样式中用户可用的：预置的，或所属组织有权限的 */
    public static Set<String> getChartStyleIds(AuthorizedOrgResultWithSub permOrgResultWithSub, long cardDimension) {
        // A LinkedHashSet keeps the query's id order.
        Set<String> ids = new LinkedHashSet<>();
        // Granted org ids go into one set whatever their sub flag.
        Set<Long> permOrgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(OrgSubInfo::getOrgId)
                .collect(Collectors.toSet());
        for (DynamicObject style : new HRBaseServiceHelper("homs_chartstyle").queryOriginalArray(
                "id,issyspreset,orgteam.boid orgteam", new QFilter("carddimensionid", "=", cardDimension).toArray(), "id")) {
            // A style passes with all-org permission, when it is system preset, or when its owning
            // org boid is granted.
            if (permOrgResultWithSub.isHasAllOrgPerm() || style.getBoolean("issyspreset")
                    || permOrgIds.contains(style.getLong("orgteam"))) {
                ids.add(style.getString("id"));
            }
        }
        return ids;
    }

    /** 卡片样式的 id */
    public static Set<Long> getAllCardStyleIds(QFilter filter) {
        // Duplicate ids collapse in the set.
        return Arrays.stream(new HRBaseServiceHelper("homs_cardstyle").queryOriginalArray("id",
                new QFilter[] {filter})).map(style -> style.getLong("id")).collect(Collectors.toSet());
    }

    /** 旧版卡片样式：顶边颜色与卡片字段分录中的字段（key 为字段标识） */
    public static Map<String, CardStyle> toCardStyle(List<String> cardStyleIds) {
        // Keyed by the card style id string, in the order the records are loaded.
        Map<String, CardStyle> result = new LinkedHashMap<>();
        // Every id must be numeric.
        QFilter filter = new QFilter("id", "in", cardStyleIds.stream().map(Long::parseLong).collect(Collectors.toList()));
        for (DynamicObject record : new HRBaseServiceHelper("homs_cardstyle").loadDynamicObjectArray(filter.toArray())) {
            CardStyle cardStyle = new CardStyle();
            cardStyle.setId(record.getString("id"));
            cardStyle.setName(record.getString("name"));
            cardStyle.setNumber(record.getString("number"));
            cardStyle.setCarddimensionId(record.getString("carddimension.id"));
            cardStyle.setCarddimensionName(record.getString("carddimension.name"));
            cardStyle.setBackgroundcolor(record.getString("backgroundcolor"));
            cardStyle.setBordercolor(record.getString("bordercolor"));
            cardStyle.setTopbordercolor(record.getString("topbordercolor"));
            for (DynamicObject row : record.getDynamicObjectCollection("cardentryentity")) {
                String key = row.getString("cardcontentid.fieldidentifier");
                // Entry rows without a field identifier are skipped, so the field list can be
                // shorter than the entry.
                if (key != null) {
                    // A LinkedHashMap-backed JSON keeps key, name and then the layout columns in
                    // insertion order.
                    JSONObject field = new JSONObject(new LinkedHashMap<>());
                    field.put("key", key);
                    field.put("name", row.getString("cardcontentid.name"));
                    for (String attribute : CARD_FIELD_LAYOUT) {
                        // Every layout value is stored as a string, numbers and booleans included.
                        field.put(attribute, row.getString(attribute));
                    }
                    cardStyle.getCardStyleSelectFields().add(field);
                }
            }
            result.put(cardStyle.getId(), cardStyle);
        }
        return result;
    }

    /**
     * Returns the given list itself when it is not null, so adding to the result changes the
     * caller's list.
     */
    private static List<String> orEmpty(List<String> values) {
        return values == null ? new ArrayList<>() : values;
    }

    // ---- 结构图、岗位关系图、项目团队图的样式、默认条件与弹出列表

    /**
     * 默认查询数据：查询日期、默认的组织体系管理组织、全部行政组织类型、上下级关系、预置结构图样式、显示3级
     */
    public static SearchChartData getDefaultSearchChartData(Date date) {
        SearchChartData data = new SearchChartData();
        // The date is cut to the start of its day; null means today.
        data.setDateField(dayStart(date));
        data.setOrgs(getDefaultOrg().stream().map(String::valueOf).collect(Collectors.toList()));
        // Full records of enabled admin org types, ordered by number.
        DynamicObject[] types = new HRBaseServiceHelper("haos_adminorgtype").query(new QFilter("enable", "=", "1")
                .toArray(), "number");
        List<String> typeIds = new ArrayList<>();
        for (DynamicObject type : types) {
            typeIds.add(type.getString("id"));
        }
        data.setAdminOrgTypes(typeIds);
        List<String> coopRelTypes = new ArrayList<>();
        // The administrative relation type 1010 only.
        coopRelTypes.add("1010");
        data.setCoopRelTypes(coopRelTypes);
        data.setChartStyleId("1001");
        data.setShowLevel(3);
        return data;
    }

    /**
     * 方案的查询日期：today 为当天
     */
    public static Date getQueryDate(OrgChartQueryParam param) {
        String queryDate = param.getQueryDate();
        // A blank value or 'today' gives today at day start, not the current moment as in
        // getSchemeSearchChartData.
        if (queryDate == null || queryDate.isEmpty() || "today".equals(queryDate)) {
            return dayStart(new Date());
        }
        try {
            // A parsed date falls at midnight of that day in the default time zone, since the
            // pattern carries no time; a parse failure falls back to today.
            return new SimpleDateFormat("yyyy-MM-dd").parse(queryDate);
        } catch (ParseException e) {
            return dayStart(new Date());
        }
    }

    /**
     * 业务组织的 id、名称、编码，按传入的顺序
     */
    public static List<Map<String, Object>> getOrgInfo(List<String> orgIds) {
        List<Map<String, Object>> infos = new ArrayList<>();
        // A null list gives an empty result.
        if (orgIds == null) {
            return infos;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        for (String orgId : orgIds) {
            // One lookup per id. Every id must be numeric, and ids with no record are left out, so
            // the result can be shorter than the input.
            DynamicObject org = helper.queryOriginalOne("id,name,number", Long.parseLong(orgId));
            if (org != null) {
                infos.add(idNameNumber(org));
            }
        }
        return infos;
    }

    static Map<String, Object> idNameNumber(DynamicObject row) {
        // An ordered map of id, name and number, all read as strings.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", row.getString("id"));
        info.put("name", row.getString("name"));
        info.put("number", row.getString("number"));
        return info;
    }

    /**
     * 已启用的结构图样式，按 id；不存在或已禁用的不在其中
     */
    public static Map<String, ChartStyle> getChartStyles(Collection<String> chartStyleIds) {
        Map<String, ChartStyle> styles = new LinkedHashMap<>();
        // Loaded one id at a time in the given order. Unknown ids and ids whose enable value is
        // not '1' are left out.
        for (String id : chartStyleIds) {
            DynamicObject record = loadChartStyle(id);
            if (record != null && "1".equals(record.getString("enable"))) {
                styles.put(id, toChartStyle(record));
            }
        }
        return styles;
    }

    public static ChartStyle getChartStyleById(String chartStyleId) {
        // Unlike getChartStyles, the enable flag is not checked here.
        DynamicObject record = loadChartStyle(chartStyleId);
        return record == null ? null : toChartStyle(record);
    }

    private static DynamicObject loadChartStyle(String chartStyleId) {
        // A null or non-numeric id gives null instead of a parse error.
        if (chartStyleId == null || !chartStyleId.matches("\\d+")) {
            return null;
        }
        return new HRBaseServiceHelper(CHART_STYLE).loadSingle(Long.parseLong(chartStyleId));
    }

    /**
     * The full record is loaded so the chartstyleentry rows are available.
     */
    private static ChartStyle toChartStyle(DynamicObject record) {
        ChartStyle style = new ChartStyle();
        style.setId(record.getString("id"));
        style.setName(record.getString("name"));
        style.setNumber(record.getString("number"));
        style.setCarddimensionId(record.getString("carddimensionid.id"));
        List<String> cardStyleIds = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("chartstyleentry")) {
            cardStyleIds.add(row.getString("cardstyle.id"));
        }
        // Card styles come from toCardStyle in its load order, keyed by id, so an entry that
        // repeats a card style yields it once.
        style.setCardStyles(new ArrayList<>(toCardStyle(cardStyleIds).values()));
        return style;
    }

    /**
     * 最匹配的结构图样式：预置样式之外编码最小的一个，没有时为预置样式（也没有时为 null）
     */
    public static ChartStyle findBestMatchChartStyle(Map<String, ChartStyle> chartStyles, String defaultId) {
        // Styles other than defaultId are compared by number as strings, so '10' sorts before '9',
        // and no number may be null. When only the default is present the default is returned, and
        // null when it is absent too.
        return chartStyles.values().stream().filter(style -> !style.getId().equals(defaultId))
                .min((a, b) -> a.getNumber().compareTo(b.getNumber())).orElse(chartStyles.get(defaultId));
    }

    /**
     * 卡片维度下需脱敏显示的字段标识
     */
    public static List<String> getDesensitizeFields(Long cardDimensionId) {
        // Only configs of that dimension with desensitize set to '1', ordered by index.
        QFilter filter = new QFilter("carddimension", "=", cardDimensionId).and("desensitize", "=", "1");
        List<String> fields = new ArrayList<>();
        for (DynamicObject config : new HRBaseServiceHelper("homs_cardconfig").query(filter.toArray(), "index")) {
            fields.add(config.getString("fieldidentifier"));
        }
        return fields;
    }

    /**
     * 结构图样式的卡片上是否有脱敏字段（有则显示查看明文的“眼睛”）
     */
    public static boolean getIsShowEye(ChartStyle chartStyle, List<String> desensitizeFields) {
        // A null style has no fields to mask, so no eye is shown.
        if (chartStyle == null) {
            return false;
        }
        for (CardStyle cardStyle : chartStyle.getCardStyles()) {
            for (JSONObject field : cardStyle.getCardStyleSelectFields()) {
                // One selected field key in the list is enough.
                if (desensitizeFields.contains(field.getString("key"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 脱敏显示的姓名：只留第一个字
     */
    public static String desensitize(String name) {
        // Null and one-character names come back unchanged.
        if (name == null || name.length() < 2) {
            return name;
        }
        // The length is kept: a three-character name becomes its first character followed by two
        // '*'.
        StringBuilder masked = new StringBuilder(name.substring(0, 1));
        for (int i = 1; i < name.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /**
     * 弹出列表选择的参数
     */
    public static ListShowParameter getListShowParameter(String billFormId, String formId, QFilter filter,
            String orderBy) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null filter adds no list condition. orderBy is set even when it is null.
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        parameter.getListFilterParameter().setOrderBy(orderBy);
        return parameter;
    }

    /**
     * 弹出列表时已选中的行：每项为 {id, name, number} 或 id
     */
    public static ListSelectedRowCollection getListSelectedRowCollection(JSONArray items) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Null input gives an empty collection.
        if (items == null) {
            return rows;
        }
        for (Object item : items) {
            // JSON items must have an id that reads as a Long. Other non-null items are parsed
            // from their text, so 42 and '42' both work; null items are skipped.
            if (item instanceof JSONObject) {
                JSONObject info = (JSONObject) item;
                ListSelectedRow row = new ListSelectedRow(info.getLong("id"));
                row.setName(info.getString("name"));
                row.setNumber(info.getString("number"));
                rows.add(row);
            } else if (item != null) {
                rows.add(new ListSelectedRow(Long.parseLong(item.toString())));
            }
        }
        return rows;
    }

    static Date dayStart(Date date) {
        // Null means today; HRDateTimeUtils.truncateDate removes the time of day.
        return HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
    }

    /** 组织体系管理组织选择的范围：在表单上有 HR 权限的组织，全部权限时为组织视图 21 中的组织 */
    public static List<Long> getDefaultOrg(String formId) {
        // Permission is checked for this form. With all-org permission, the range falls back to
        // getDefaultOrg(), which looks up HR permission again without a form.
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(formId);
        if (!permOrg.hasAllOrgPerm()) {
            return new ArrayList<>(permOrg.getHasPermOrgs());
        }
        return new ArrayList<>(getDefaultOrg());
    }

    /**
     * Builds the ordered colour JSON used by the static block.
     */
    private static JSONObject defaultColor(String background, String border, String topBorder) {
        JSONObject color = new JSONObject(new LinkedHashMap<>());
        color.put("backgroundcolor", background);
        color.put("bordercolor", border);
        color.put("topbordercolor", topBorder);
        return color;
    }

    /**
     * 用户可用的卡片样式：适用组织在用户的行政组织权限内（全部权限时为全部卡片样式）
     */
    public static Set<Long> getCardStyleIds(AuthorizedOrgResultWithSub permOrgResultWithSub) {
        // filter stays null for all-org users and is passed on as it is.
        QFilter filter = null;
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            // Otherwise card styles whose org entry holds any granted org, whatever its sub flag.
            filter = new QFilter("orgentryentity.adminorgid", "in", permOrgResultWithSub.getHasPermOrgsWithSub()
                    .stream().map(OrgSubInfo::getOrgId).collect(Collectors.toList()));
        }
        // Copied into a fresh HashSet.
        return new HashSet<>(getAllCardStyleIds(filter));
    }

    /**
     * 卡片内容分录的一行转为卡片字段
     */
    public static CardStyleField getCardStyleField(int contentAdaptation, DynamicObject row) {
        // Each layout column is read with its own type, unlike toCardStyle, which keeps them all
        // as strings. contentAdaptation comes from the caller, not the row.
        CardStyleField field = new CardStyleField();
        field.setCardcontentid(row.getLong("cardcontentid.id"));
        field.setBeforecontent(row.getString("beforecontent"));
        field.setAftercontent(row.getString("aftercontent"));
        field.setRows(row.getInt("rows"));
        field.setWordsize(row.getInt("wordsize"));
        field.setBold(row.getBoolean("bold"));
        field.setXcoordinate(row.getInt("xcoordinate"));
        field.setYcoordinate(row.getInt("ycoordinate"));
        field.setWide(row.getInt("wide"));
        field.setHigh(row.getInt("high"));
        field.setFontjustification(row.getString("fontjustification"));
        field.setContentadaptation(contentAdaptation);
        return field;
    }

    // ---- 组织结构图（旧版）：前端控件、方案、条件与卡片

    /** 发给结构图控件的数据：标识、数据、状态码、时间（数据在请求结束时送达前端） */
    public static void setSimpleDataForCustomControl(String dataFlag, Map<String, Object> data, CustomControl control) {
        // Code '200' with an empty error message.
        setSimpleDataForCustomControl(dataFlag, data, control, "200", "");
    }

    public static void setSimpleDataForCustomControl(String dataFlag, Map<String, Object> data, CustomControl control,
            String code, String errorMessage) {
        control.setData(controlData(dataFlag, data, code, errorMessage));
    }

    /** 发给查询面板控件的数据 */
    public static void setSimpleDataForSearchCustomControl(String dataFlag, Map<String, Object> data,
            CustomControl control) {
        control.setData(controlData(dataFlag, data, "200", ""));
    }

    /** 查询面板的出错状态 */
    public static void setErrorDataForSearchCustomControl(String dataFlag, Map<String, Object> data,
            CustomControl control, String errorMessage) {
        // Code '500' marks the error state, carrying the message.
        control.setData(controlData(dataFlag, data, "500", errorMessage));
    }

    private static Map<String, Object> controlData(String dataFlag, Map<String, Object> data, String code,
            String errorMessage) {
        // A new map on each call. The time is the current milliseconds, so the same data sent
        // twice still differs.
        Map<String, Object> result = new HashMap<>();
        result.put("flag", dataFlag);
        result.put("data", data);
        result.put("code", code);
        result.put("errorMessage", errorMessage);
        result.put("time", System.currentTimeMillis());
        return result;
    }

    /**
     * 查询面板的初始参数：今天、用户可用的架构方案、可选的行政组织类型与汇报及协作关系；需要时带上
     * 功能权限
     */
    public static Map<String, Object> getInitQueryParams(boolean isQueryPerm, String structProjectId, boolean showAll) {
        Map<String, Object> params = new HashMap<>();
        // Today at day start.
        params.put("today", dayStart(new Date()));
        List<Map<String, Object>> structProjects = new ArrayList<>();
        // The structure projects StructProjectRepository returns for the user, each reduced to id
        // and name.
        for (DynamicObject project : StructProjectRepository.getInstance().getUserStructProject(showAll)) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", project.getString("id"));
            info.put("name", project.getString("name"));
            structProjects.add(info);
        }
        params.put("structProjects", structProjects);
        // Enabled admin org types and the enabled relation types of classify 1010, each ordered by
        // number.
        params.put("allAdminOrgTypes", idNameNumbers("haos_adminorgtype", getAdminOrgTypeFilter()));
        params.put("allCooprelTypes", idNameNumbers("haos_teamcoopreltype",
                getTeamCoopRelTypeFilters(Arrays.asList(1010L))));
        // Permission flags are added only when isQueryPerm is true.
        if (isQueryPerm) {
            orgChartPermQuery(params);
        }
        return params;
    }

    private static List<Map<String, Object>> idNameNumbers(String entity, QFilter filter) {
        List<Map<String, Object>> infos = new ArrayList<>();
        // One query with a single filter, ordered by number.
        for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalArray("id,name,number",
                new QFilter[] {filter}, "number")) {
            infos.add(idNameNumber(row));
        }
        return infos;
    }

    private static List<Map<String, Object>> idNameNumbers(String entity, List<Long> ids) {
        List<Map<String, Object>> infos = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        // One lookup per id in the given order; ids with no row are left out.
        for (Long id : ids) {
            DynamicObject row = helper.queryOriginalOne("id,name,number", id);
            if (row != null) {
                infos.add(idNameNumber(row));
            }
        }
        return infos;
    }

    /** 架构方案的 id、名称、编码 */
    public static Map<String, Object> getStructProjectTypeById(Long structProjectId) {
        DynamicObject project = new HRBaseServiceHelper("haos_structproject").queryOriginalOne("id,name,number",
                structProjectId);
        // Null when the project does not exist.
        return project == null ? null : idNameNumber(project);
    }

    /** 组织团队分类 */
    public static List<Map<String, Object>> getOtClassifys(List<Long> ids) {
        return idNameNumbers("haos_otclassify", ids);
    }

    /** 行政组织类型 */
    public static List<Map<String, Object>> getAdminOrgTypes(List<Long> ids) {
        return idNameNumbers("haos_adminorgtype", ids);
    }

    /** 汇报及协作关系类型 */
    public static List<Map<String, Object>> getCoopRelTypes(List<Long> ids) {
        return idNameNumbers("haos_teamcoopreltype", ids);
    }

    /** 方案的显示参数：查询条件、结构图样式（没有时为 null）与虚拟组织样式、显示层级、方向与方案 */
    public static Map<String, Object> getQueryShowParamsByScheme(OrgChartQueryParam param, FilterScheme scheme) {
        Map<String, Object> result = new HashMap<>();
        // param must not be null, since its query date is read first.
        result.put("queryDate", getQueryDate(param));
        result.put("orgs", getOrgInfo(param.getOrgs()));
        result.put("showAdminOrgTypes", getAdminOrgTypes(toLongs(param.getAdminOrgTypes())));
        result.put("showCooprelTypes", getCoopRelTypes(toLongs(param.getCoopRelTypes())));
        result.put("showOtclassifys", getOtClassifys(toLongs(param.getTeamOtClassify())));
        // Null when the stored style id is blank, non-numeric or unknown. The enable flag is not
        // checked, so a disabled style is still shown.
        ChartStyle chartStyle = getChartStyleById(param.getChartStyleId());
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        result.put("virtualorg_style", getChartStyleById("1004"));
        // The eye flag uses the masked fields of the admin-org dimension 1010.
        result.put("isShowEye", getIsShowEye(chartStyle, getDesensitizeFields(1010L)));
        // The personal style is looked up only when an id was saved.
        result.put("personalStyle", param.getPersonalStyleId() == null ? null : getPersonalStyleById(param.getPersonalStyleId()));
        result.put("isOpenPersonalStyle", param.isOpenPersonalStyle() ? 1 : 0);
        result.put("showLevel", param.getShowLevel() == null ? 3 : param.getShowLevel());
        result.put("orgchartdirection", param.getOrgChartDirection());
        result.put("showScheme", scheme);
        return result;
    }

    private static List<Long> toLongs(List<String> ids) {
        // A null list gives an empty one; each id must be numeric.
        return orEmpty(ids).stream().map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * 方案中变动了的条件名称（每个后跟“、”），没有变动时为空串：在新版结构图的检查之外，结构图样式须
     * 仍存在且用户可用
     */
    public static String checkScheme(SearchChartData searchChartData, String rootId,
            AuthorizedOrgResultWithSub permOrgResultWithSub, HasPermOrgResult permOrg, String structProjectId) {
        // Starts from the checks of checkSchemeNew and appends the style label after them.
        StringBuilder error = new StringBuilder(checkSchemeNew(searchChartData, rootId, permOrgResultWithSub, permOrg,
                structProjectId));
        // Styles of dimension 1010 the user may use, with 1001 added unconditionally; the set is
        // built fresh for each call, so the addition stays local.
        Set<String> permitted = getChartStyleIds(permOrgResultWithSub, 1010L);
        permitted.add("1001");
        String chartStyleId = searchChartData.getChartStyleId();
        // Fails when the id is missing, not permitted, or not an enabled style. getChartStyles
        // drops disabled and unknown ids, so an empty map means the style is unusable.
        if (chartStyleId == null || !permitted.contains(chartStyleId)
                || getChartStyles(Collections.singleton(chartStyleId)).isEmpty()) {
            error.append(ResManager.loadKDString("结构图样式、", "OrgChartPlugin_21", "odc-homs-formplugin"));
        }
        return error.toString();
    }

    /** 方案的查询条件：查询日期有效且启用的架构 */
    public static QFilter getSchemeFilter(OrgChartQueryParam param) {
        // param must not be null; getQueryDate reads its date first.
        return getSchemeFilter(param, getQueryDate(param));
    }

    /** 结构图样式与虚拟组织样式“1004”，按 id */
    public static Map<String, ChartStyle> getChartStyleByIds(String chartStyleId) {
        Map<String, ChartStyle> styles = new LinkedHashMap<>();
        // The requested style first, then 1004. Ids that load nothing are left out, and when
        // chartStyleId is 1004 the map holds one entry.
        for (String id : Arrays.asList(chartStyleId, "1004")) {
            ChartStyle style = getChartStyleById(id);
            if (style != null) {
                styles.put(id, style);
            }
        }
        return styles;
    }

    /** 个性化样式：保存的内容，id 取自记录 */
    public static PersonalStyleData getPersonalStyleById(String personalStyleId) {
        // A null or non-numeric id gives null.
        if (personalStyleId == null || !personalStyleId.matches("\\d+")) {
            return null;
        }
        DynamicObject record = new HRBaseServiceHelper("homs_personalstyle").queryOne(Long.parseLong(personalStyleId));
        if (record == null) {
            return null;
        }
        // content_tag holds the style as JSON. The record id is set after parsing, so it wins over
        // any id inside the JSON.
        PersonalStyleData data = JSON.parseObject(record.getString("content_tag"), PersonalStyleData.class);
        data.setId(record.getString("id"));
        return data;
    }

    /** 节点符合查询条件（行政组织类型）；没有节点时不符合 */
    public static boolean isMatchCondition(OrgChartTreeNode node, SearchChartData searchChartData) {
        // Only the admin org type is tested.
        return node != null && OrgChartNewServiceHelper.isMatchAdminOrgType(node, searchChartData);
    }

    /**
     * 卡片上的字段：结构图样式中行政组织卡片的字段，取各组织在查询日期的版本；脱敏字段只显示首字
     */
    public static void setShowFieldInfoToTreeNodes(List<OrgChartTreeNode> nodes, ChartStyle chartStyle,
            OrgChartTreeNode root, SearchChartData searchChartData, String structProjectId, List<Long> permOrgIds) {
        List<String> keys = new ArrayList<>();
        for (CardStyle cardStyle : chartStyle.getCardStyles()) {
            // Keys come only from card styles of dimension 1010; other dimensions add no fields.
            if ("1010".equals(cardStyle.getCarddimensionId())) {
                cardStyle.getCardStyleSelectFields().forEach(field -> keys.add(field.getString("key")));
            }
        }
        List<String> desensitizeFields = getDesensitizeFields(1010L);
        Map<String, OrgChartTreeNode> byBoid = new HashMap<>();
        nodes.forEach(node -> byBoid.put(node.getBoid(), node));
        // Each node's version valid on the query date is read; every boid must be numeric.
        QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(searchChartData.getDateField())
                .and(new QFilter("boid", "in", byBoid.keySet().stream().map(Long::parseLong).collect(Collectors.toList())));
        for (DynamicObject detail : new HRBaseServiceHelper(ADMIN_ORG_DETAIL).query("", filter.toArray())) {
            OrgChartTreeNode node = byBoid.get(detail.getString("boid"));
            for (String key : keys) {
                // References become their name field and multilingual values their locale text.
                // Masked keys keep only the first character, and null values stay null.
                Object value = detail.get(key);
                value = value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value;
                value = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
                node.getShowFields().put(key, desensitizeFields.contains(key) && value != null
                        ? desensitize(value.toString()) : value);
            }
        }
    }

    /** 组织负责人的姓名：isDesensitize 为 1 时脱敏，否则为明文；组织不存在时原样返回 */
    public static Object getPersonDesensitizeValue(String boid, String personName, int isDesensitize, Date date) {
        // A null or non-numeric boid returns the given name untouched.
        if (boid == null || !boid.matches("\\d+")) {
            return personName;
        }
        // Finds the version valid on the date, then loads that version's full record by its id to
        // read personname.
        DynamicObject detail = CommonOrgChartServiceHelper.getHisOrgTeam(date, Long.parseLong(boid));
        DynamicObject version = detail == null ? null
                : new HRBaseServiceHelper(ADMIN_ORG_DETAIL).loadSingle(detail.getLong("id"));
        if (version == null) {
            return personName;
        }
        String name = version.getString("personname");
        // Once a version exists, the stored personname is returned, not the name passed in. Only
        // isDesensitize == 1 masks it.
        return isDesensitize == 1 ? desensitize(name) : name;
    }

    /** 组织结构图的功能权限：导出、卡片编辑（1 有，0 无） */
    public static void orgChartPermQuery(Map<String, Object> result) {
        // Both flags use the current user, the app of form homs_orgchart, and a fixed permission
        // item id each; 1 means granted.
        long userId = RequestContext.get().getCurrUserId();
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_orgchart");
        result.put("hasOrgChartExportPerm", PermissionServiceHelper.hasSpecificPerm(userId, "11", appId,
                "homs_orgchart", "4730fc9f000004ae") ? 1 : 0);
        result.put("hasCardEditPerm", PermissionServiceHelper.hasSpecificPerm(userId, "11", appId,
                "homs_orgchart", "0AQ3YJ2LET+U") ? 1 : 0);
    }

    /** 个性化样式的操作日志：1 新增，2 修改 */
    public static void addOperateLog(DynamicObject personalStyle, int operateType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_operationlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("formid", "homs_personalstyle");
        // Any operateType other than 1 is logged as a modification.
        log.set("opname", operateType == 1 ? ResManager.loadKDString("新增", "OrgChartServiceHelper_15",
                "odc-homs-business") : ResManager.loadKDString("修改", "OrgChartServiceHelper_16", "odc-homs-business"));
        // The bill id is the personal style's primary key; user and time are the current ones.
        log.set("billid", personalStyle.getPkValue());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        helper.save(new DynamicObject[] {log});
    }
}

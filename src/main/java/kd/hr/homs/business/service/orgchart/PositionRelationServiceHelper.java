/*
 * Builds the trees for the position relation chart, starting from one root position and
 * recursively adding the positions valid on the query date. It follows either the parent field or
 * rows of one reporting relation type. Each position becomes an OrgChartTreeNode through toNode,
 * and setChildren closes each level. In both builders one visited set of boids is shared across
 * the whole recursion, so a position reached twice is added once and cycles end. The other public
 * methods look up one position, a person name, relation types and the export permission for the
 * same page.
 */
package kd.hr.homs.business.service.orgchart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;

/**
 * 岗位关系图的服务：岗位的汇报关系树（上级岗位 parent，即汇报关系类型 1010）与其他汇报及协作关系
 * （hbpm_reportingrelation：岗位 position 向 parent 汇报，类型 reportingtype）的关系树、岗位信息、
 * 任职人姓名的脱敏、导出权限。岗位与关系都取查询日期生效的版本。
 */
public class PositionRelationServiceHelper {

    private static final String POSITION = "hbpm_positionhr";
    private static final String REPORT_TYPE = "hbpm_reportcoreltype";
    private static final String RELATION = "hbpm_reportingrelation";
    private static final String EXPORT_PERM_ITEM = "4730fc9f000004ae";
    /**
     * A default search puts this type into coopRelTypes, as text, like the scheme's own relation
     * types.
     */
    private static final String PARENT_TYPE = "1010";

    private PositionRelationServiceHelper() {
    }

    /**
     * 方案的查询条件转为岗位关系图的查询数据；没有方案时为当天、默认的组织体系管理组织、上级关系，
     * 结构图样式由调用方按权限匹配
     */
    public static SearchChartData getPositionSchemeSearchChartData(OrgChartQueryParam param) {
        // A scheme fully decides the search data. The defaults below apply only when param is
        // null.
        if (param != null) {
            return OrgChartServiceHelper.getSchemeSearchChartData(param);
        }
        SearchChartData data = new SearchChartData();
        data.setDateField(OrgChartServiceHelper.dayStart(new Date()));
        // The org ids are stored as strings because positionFilter turns them back with
        // Long.parseLong.
        data.setOrgs(OrgChartServiceHelper.getDefaultOrg("homs_positionrelation").stream().map(String::valueOf)
                .collect(Collectors.toList()));
        List<String> coopRelTypes = new ArrayList<>();
        coopRelTypes.add(PARENT_TYPE);
        data.setCoopRelTypes(coopRelTypes);
        data.setShowLevel(3);
        return data;
    }

    /**
     * 以岗位为根的汇报关系树：查询日期、组织体系管理组织与行政组织权限内，上级岗位为该岗位的下级岗位
     */
    public static OrgChartTreeNode getRootTreeNode(DynamicObject position, SearchChartData data,
            AuthorizedOrgResult permResult) {
        // Reloading by primary key gives toNode the name, number, adminorg.name, personname and
        // parent.id fields, whatever the caller's object loaded.
        OrgChartTreeNode root = toNode(new HRBaseServiceHelper(POSITION).loadSingle(position.getPkValue()), data);
        addParentChildren(root, data, permResult, new HashSet<>());
        return root;
    }

    private static void addParentChildren(OrgChartTreeNode node, SearchChartData data, AuthorizedOrgResult permResult,
            Set<String> visited) {
        // The node is marked before its children are queried, so a child whose chain leads back to
        // an ancestor is skipped. For example, A has child B and B has child A: under B, A is
        // skipped.
        visited.add(node.getBoid());
        QFilter filter = positionFilter(data).and(new QFilter("parent", "=", Long.parseLong(node.getBoid())));
        // Without all-org permission, children outside the permitted admin orgs are left out, and
        // so is everything below them.
        if (!permResult.isHasAllOrgPerm()) {
            filter.and(new QFilter("adminorg", "in", permResult.getHasPermOrgs()));
        }
        List<OrgChartTreeNode> children = new ArrayList<>();
        for (DynamicObject child : new HRBaseServiceHelper(POSITION).query(filter.toArray(), "number")) {
            // A boid already in the tree, including a sibling that appears twice, is added only
            // once.
            if (!visited.contains(child.getString("boid"))) {
                OrgChartTreeNode childNode = toNode(child, data);
                addParentChildren(childNode, data, permResult, visited);
                children.add(childNode);
            }
        }
        setChildren(node, children);
    }

    /**
     * 以岗位为根、按汇报及协作关系类型（查询数据中的第一个）展开的关系树：只展开组织体系管理组织允许
     * 岗位协作的岗位（coopPermOrgs 的键），行政组织权限外的岗位标为无权限
     */
    public static OrgChartTreeNode getRootTreeNodeByCooperationType(DynamicObject position, SearchChartData data,
            AuthorizedOrgResult permResult, Map<Long, Boolean> coopPermOrgs) {
        // The map may come back from the page cache with text keys.
        Set<String> allowedOrgs = new HashSet<>();
        // The map is read as a raw Map because its keys may be text. String.valueOf gives the same
        // text for Long and String keys, so the contains check against
        // position.getString("org.id") works for both.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) coopPermOrgs).entrySet()) {
            // Only entries set to TRUE count. False or null values do not allow expansion.
            if (Boolean.TRUE.equals(entry.getValue())) {
                allowedOrgs.add(String.valueOf(entry.getKey()));
            }
        }
        // Only the first type is followed. An empty list makes get(0) throw.
        String type = data.getCoopRelTypes().get(0);
        OrgChartTreeNode root = toNode(new HRBaseServiceHelper(POSITION).loadSingle(position.getPkValue()), data);
        addRelationChildren(root, position, type, data, permResult, allowedOrgs, new HashSet<>());
        return root;
    }

    private static void addRelationChildren(OrgChartTreeNode node, DynamicObject position, String type,
            SearchChartData data, AuthorizedOrgResult permResult, Set<String> allowedOrgs, Set<String> visited) {
        visited.add(node.getBoid());
        List<OrgChartTreeNode> children = new ArrayList<>();
        // The org of the position being expanded decides this. If it is not allowed, the node
        // becomes a leaf even when relations exist, and this also holds for the root.
        if (allowedOrgs.contains(position.getString("org.id"))) {
            // The relation rows are those effective on the query day whose parent is this node's
            // boid and whose reportingtype equals the chosen type.
            QFilter relationFilter = getDateFilterWithDate(data.getDateField())
                    .and(new QFilter("parent", "=", Long.parseLong(node.getBoid())))
                    .and(new QFilter("reportingtype", "=", Long.parseLong(type)));
            for (DynamicObject relation : new HRBaseServiceHelper(RELATION).query(relationFilter.toArray(), "id")) {
                // The related position must be valid on the date and inside the selected orgs. If
                // it is not, the result is null and the relation is skipped.
                DynamicObject child = new HRBaseServiceHelper(POSITION).queryOne("",
                        new QFilter[] {positionFilter(data), new QFilter("boid", "=", relation.getLong("position.id"))});
                if (child != null && !visited.contains(child.getString("boid"))) {
                    OrgChartTreeNode childNode = toNode(child, data);
                    // Unlike the parent tree, positions outside the admin org permission stay in
                    // the tree and are still expanded. They are only marked 0.
                    if (!permResult.isHasAllOrgPerm() && !permResult.getHasPermOrgs().contains(child.getLong("adminorg.id"))) {
                        childNode.setIsPermOrg(0);
                    }
                    // The child object is passed on, so its own org decides whether the next level
                    // opens.
                    addRelationChildren(childNode, child, type, data, permResult, allowedOrgs, visited);
                    children.add(childNode);
                }
            }
        }
        setChildren(node, children);
    }

    private static QFilter positionFilter(SearchChartData data) {
        QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(data.getDateField());
        // Null orgs means no org restriction. Each entry must be a numeric string, or parseLong
        // throws.
        if (data.getOrgs() != null) {
            filter.and(new QFilter("org", "in", data.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList())));
        }
        return filter;
    }

    private static void setChildren(OrgChartTreeNode node, List<OrgChartTreeNode> children) {
        // An empty level becomes a leaf with null children, not an empty list.
        node.setLeaf(children.isEmpty());
        node.setChildren(children.isEmpty() ? null : new ArrayList<>(children));
    }

    private static OrgChartTreeNode toNode(DynamicObject position, SearchChartData data) {
        OrgChartTreeNode node = new OrgChartTreeNode();
        String boid = position.getString("boid");
        node.setId(boid);
        node.setBoid(boid);
        node.setText(position.getString("name"));
        node.setNumber(position.getString("number"));
        // A position with no parent gives 0 here. For example, parent 0 gives parentid "0" and
        // isUphole "0"; parent 12345 gives "12345" and "1".
        long parent = position.getLong("parent.id");
        node.setParentid(parent == 0L ? "0" : String.valueOf(parent));
        node.setIsUphole(parent == 0L ? "0" : "1");
        // The desensitize settings are read again for every node built.
        List<String> desensitizeFields = OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.POSITION_CARDDISSION);
        // The insertion order fixes the order of the card fields: name, number, admin org, person.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("name", position.getString("name"));
        fields.put("number", position.getString("number"));
        fields.put("adminorg", position.getString("adminorg.name"));
        String personName = position.getString("personname");
        fields.put("personname", desensitizeFields.contains("personname") ? OrgChartServiceHelper.desensitize(personName)
                : personName);
        node.setShowFields(fields);
        return node;
    }

    /**
     * 查询日期的岗位信息 {id: boid, name, number}，没有时为 null
     */
    public static Map<String, Object> getPositionInfo(String boid, Date date) {
        // Null or non-digit input returns null, so parseLong only sees digits. For example, "12a"
        // returns null. A digit string beyond the long range still throws.
        if (boid == null || !boid.matches("\\d+")) {
            return null;
        }
        DynamicObject position = new HRBaseServiceHelper(POSITION).queryOne("boid,name,number", new QFilter[] {
            OrgChartServiceHelper.getBaseCommonFilterWithDate(date), new QFilter("boid", "=", Long.parseLong(boid))});
        if (position == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", position.getString("boid"));
        info.put("name", position.getString("name"));
        info.put("number", position.getString("number"));
        return info;
    }

    /**
     * 岗位关系图的导出权限：hasPositionExportPerm 1 有，0 无
     */
    public static void positionPermQuery(Map<String, Object> result) {
        // The permission is checked in the app that owns the page form, for the current user and
        // the page's export item.
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_positionrelation");
        boolean hasExportPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "11",
                appId, "homs_positionrelation", EXPORT_PERM_ITEM);
        // 1 or 0 is stored, not a boolean.
        result.put("hasPositionExportPerm", hasExportPerm ? 1 : 0);
    }

    /**
     * 岗位任职人的姓名：isDesensitize 为 1 时脱敏，否则为明文；岗位不存在时原样返回
     */
    public static Object getPersonDesensitizeValue(String boid, String personName, int isDesensitize, Date date) {
        // Invalid ids and missing positions fall back to the name the caller passed in.
        if (boid == null || !boid.matches("\\d+")) {
            return personName;
        }
        DynamicObject position = new HRBaseServiceHelper(POSITION).queryOne("personname", new QFilter[] {
            OrgChartServiceHelper.getBaseCommonFilterWithDate(date), new QFilter("boid", "=", Long.parseLong(boid))});
        if (position == null) {
            return personName;
        }
        // When the position is found, the name comes from the stored position, not from the
        // personName argument.
        String name = position.getString("personname");
        return isDesensitize == 1 ? OrgChartServiceHelper.desensitize(name) : name;
    }

    /**
     * 汇报及协作关系类型的 id、名称、编码
     */
    public static List<Map<String, Object>> getCoopRelTypes(List<Long> typeIds) {
        List<Map<String, Object>> types = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(REPORT_TYPE);
        // Types are returned in the order of typeIds. Ids that match no record are skipped
        // silently.
        for (Long typeId : typeIds) {
            DynamicObject type = helper.queryOriginalOne("id,name,number", typeId);
            if (type != null) {
                types.add(OrgChartServiceHelper.idNameNumber(type));
            }
        }
        return types;
    }

    /**
     * 查询日期在生效日期与失效日期之间
     */
    public static QFilter getDateFilterWithDate(Date date) {
        Date day = OrgChartServiceHelper.dayStart(date);
        // Both ends are inclusive and compared against the start of the day. For example, a query
        // at 15:30 matches a version whose bsed and bsled both fall on that day.
        return new QFilter("bsed", "<=", day).and(new QFilter("bsled", ">=", day));
    }
}

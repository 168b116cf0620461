/*
 * Drives the merge and split org chart pages of a batch adjustment bill. Adjustments made in the
 * chart are staged as homs_batchorgentity rows keyed by bill, org and mergesplitstatus. Chart
 * nodes take their change type first from the bill's entries, then from those staged rows.
 * addToDeleteData marks existing adjustments for removal, and dealUnSaveAndDeleteData runs at
 * confirmation to apply the markers before promoting unconfirmed rows. The other methods open list
 * and card pages with the bill's context, check merge choices, and default the change scene and
 * reason.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.ChgOrgInfoDto;
import kd.hr.homs.common.model.OrgCubeTreeNode;

/**
 * 合并、拆分组织图的公共方法。
 * 组织图中的调整先存为 homs_batchorgentity 的暂存行，mergesplitstatus：
 * "0" 为本次未确认的调整，"1" 为待删除单据中该组织已有调整的标记，"2" 为已确认的单据数据。
 */
public class AdminOrgBatchChartBaseHelper {

    /**
     * Public and static, so every caller shares one helper for org versions and one for the staged
     * chart rows.
     */
    public static final HRBaseServiceHelper HAOS_ADMINORGDETAIL_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");

    public static final HRBaseServiceHelper HOMS_BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");

    /**
     * These are the values stored in mergesplitstatus. Every staged-row query here goes through
     * entryFilter with one or more of them.
     */
    private static final String UNSAVED = "0";

    private static final String TO_DELETE = "1";

    private static final String SAVED = "2";

    /** 组织图节点上显示的调整分录 */
    private static final List<BillEntryHelperEnum> NODE_ENTRIES = Arrays.asList(BillEntryHelperEnum.values());

    private AdminOrgBatchChartBaseHelper() {
    }

    public static DynamicObjectCollection queryOrgDetail(String fields, QFilter[] filters) {
        return HAOS_ADMINORGDETAIL_HELPER.queryOriginalCollection(fields, filters);
    }

    /**
     * 单据中这些组织（为空时全部）在给定状态下的调整行
     */
    public static DynamicObjectCollection getEntryCol(Long billId, Collection<Long> orgIds, String fields,
            List<String> statuses) {
        // Passing null orgIds returns the bill's rows for all orgs in the given statuses.
        return HOMS_BATCHORGENTITY_HELPER.queryOriginalCollection(fields, entryFilter(billId, orgIds, statuses).toArray());
    }

    private static QFilter entryFilter(Long billId, Collection<Long> orgIds, List<String> statuses) {
        QFilter filter = new QFilter("billid", "=", billId).and("mergesplitstatus", "in", statuses);
        // Only null drops the org condition; an empty collection still adds an in-condition on
        // adminorg.
        if (orgIds != null) {
            filter.and("adminorg", "in", orgIds);
        }
        return filter;
    }

    /**
     * 单据中这些组织未确认的调整与待删除标记
     */
    public static DynamicObject[] getUnSaveAndDeleteData(Long billId, Set<Long> orgIds, String fields) {
        return HOMS_BATCHORGENTITY_HELPER.query(fields,
                entryFilter(billId, orgIds, Arrays.asList(UNSAVED, TO_DELETE)).toArray());
    }

    public static DynamicObject[] getUnSaveAndDeleteData(Long billId, String fields) {
        // With null orgs this returns every unconfirmed row and every marker of the bill.
        return getUnSaveAndDeleteData(billId, null, fields);
    }

    /**
     * 组织在单据中未确认的调整行，没有时为空
     */
    public static DynamicObject getTeBeSaveDataByOrgId(Long billId, Long orgId, String fields) {
        DynamicObject[] rows = HOMS_BATCHORGENTITY_HELPER.query(fields,
                entryFilter(billId, Collections.singletonList(orgId), Collections.singletonList(UNSAVED)).toArray());
        // If more than one unconfirmed row matches, only the first returned row is used.
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 组织在单据中已有的信息调整、上级调整或停用记录的变动类型，没有时为空
     */
    public static DynamicObject getOrgChangeType(DynamicObject billDy, Long orgId) {
        List<String> entryKeys = Arrays.asList(BillEntryHelperEnum.INFO.getEntryKey(),
                BillEntryHelperEnum.PARENT.getEntryKey(), BillEntryHelperEnum.DISABLE.getEntryKey());
        // The node is built from the info, parent and disable entries only. Staged rows then
        // override it: an unconfirmed row sets its change type, and a marker clears it.
        OrgCubeTreeNode node = buildOrgCube(billDy, orgId, null, entryKeys, false);
        fillUnSaveChangeType(Collections.singletonMap(orgId, node), billDy.getLong("id"));
        String changeTypeId = node.getChangeTypeId();
        // An empty id, from no matching row or from a cleared marker, yields null without a
        // lookup.
        return changeTypeId == null || changeTypeId.isEmpty() ? null
                : new HRBaseServiceHelper("haos_orgchangetype").loadSingle(Long.valueOf(changeTypeId));
    }

    /**
     * 组织图节点：变动类型取自组织在这些分录中的行，nameFlag 为真时显示变动类型名称，否则为图例编码
     */
    public static OrgCubeTreeNode buildOrgCube(DynamicObject billDy, long orgId, String name, List<String> entryKeys,
            boolean nameFlag) {
        OrgCubeTreeNode node = new OrgCubeTreeNode(String.valueOf(orgId), name);
        // Every node starts with permission "1" and an empty change type, which stays empty when
        // the org has no row in the listed entries.
        node.setHasPermission("1");
        node.setChangeType("");
        node.setChangeTypeId("");
        for (BillEntryHelperEnum entry : NODE_ENTRIES) {
            if (!entryKeys.contains(entry.getEntryKey())) {
                continue;
            }
            // The add entry stores the org as a plain id in add_adminorg, while the other entries
            // hold a reference read as prefix_adminorg.id.
            String orgField = entry == BillEntryHelperEnum.ADD ? "add_adminorg" : entry.getPrefix() + "_adminorg.id";
            for (DynamicObject row : billDy.getDynamicObjectCollection(entry.getEntryKey())) {
                // Each match overwrites the previous one, so when an org sits in several entries,
                // the last entry in enum order decides the type.
                if (row.getLong(orgField) == orgId) {
                    setChangeType(node, entry.getChangeTypeId(), nameFlag);
                }
            }
        }
        return node;
    }

    private static void setChangeType(OrgCubeTreeNode node, long changeTypeId, boolean nameFlag) {
        node.setChangeTypeId(String.valueOf(changeTypeId));
        // With nameFlag the change type record is loaded for its name, which is empty when the
        // record is missing. Otherwise the node gets the legend number from ChangeTypeEnum.
        if (nameFlag) {
            DynamicObject changeType = new HRBaseServiceHelper("haos_orgchangetype").loadSingle(changeTypeId);
            node.setChangeType(changeType == null ? "" : changeType.getString("name"));
        } else {
            node.setChangeType(ChangeTypeEnum.getNumberById(changeTypeId));
        }
    }

    /**
     * 本次未确认的调整覆盖节点的变动类型，待删除标记清空它
     */
    private static void fillUnSaveChangeType(Map<Long, OrgCubeTreeNode> nodes, long billId) {
        // Rows are limited to the nodes' org ids, so the lookup below always finds a node.
        for (DynamicObject row : getUnSaveAndDeleteData(billId, nodes.keySet(), "adminorg,changetype,mergesplitstatus")) {
            OrgCubeTreeNode node = nodes.get(row.getLong("adminorg.id"));
            if (TO_DELETE.equals(row.getString("mergesplitstatus"))) {
                node.setChangeType("");
                node.setChangeTypeId("");
            } else {
                // Staged rows always set legend numbers, never names, however the node was built.
                setChangeType(node, row.getLong("changetype.id"), false);
            }
        }
    }

    /**
     * 组织的节点，变动类型取自单据各调整分录及本次未确认的调整
     */
    public static List<OrgCubeTreeNode> getOrgNodes(List<DynamicObject> orgs, IFormView billView) {
        DynamicObject billDy = billView.getModel().getDataEntity(true);
        List<String> entryKeys = new ArrayList<>();
        // All node entries are scanned here, unlike getOrgChangeType, which uses three.
        NODE_ENTRIES.forEach(entry -> entryKeys.add(entry.getEntryKey()));
        Map<Long, OrgCubeTreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject org : orgs) {
            // The LinkedHashMap keeps the input order. An org listed twice keeps its first
            // position but ends up with the later node.
            nodes.put(org.getLong("id"), buildOrgCube(billDy, org.getLong("id"), org.getString("name"), entryKeys, false));
        }
        fillUnSaveChangeType(nodes, billDy.getLong("id"));
        return new ArrayList<>(nodes.values());
    }

    /**
     * 合并组织图：被合并组织与合并后组织
     */
    public static void initOrgMerge(List<DynamicObject> sources, DynamicObject target, IFormView view, String eventName) {
        IFormView billView = view.getParentView();
        List<OrgCubeTreeNode> sourceNodes = getOrgNodes(sources, billView);
        List<OrgCubeTreeNode> allNodes = new ArrayList<>(sourceNodes);
        OrgCubeTreeNode targetNode = null;
        if (target != null) {
            // The target goes through the same node building, so its change type also reflects
            // bill entries and staged rows.
            targetNode = getOrgNodes(Collections.singletonList(target), billView).get(0);
            allNodes.add(targetNode);
        }
        // Org info for all nodes is filled using the bill's modifytime.
        AdminOrgMagicHelper.setOrgInfo(allNodes, billView.getModel().getDataEntity().getDate("modifytime"));
        Map<String, Object> data = new HashMap<>(4);
        data.put("toBeMergeOrgList", sourceNodes);
        data.put("targetOrg", targetNode);
        data.put("changeTypeVo", AdminOrgMagicHelper.getOrgChangeTypeVo());
        Map<String, Object> customData = new HashMap<>(8);
        customData.put("data", data);
        customData.put("eventName", eventName);
        customData.put("eventStatus", "init");
        customData.put("code", "200");
        customData.put("errorMessage", "");
        // viewStatus lets the chart page follow the bill's edit or view state.
        customData.put("viewStatus", getViewStatus(view));
        CustomControl customControl = view.getControl("customcontrolap");
        customControl.setData(customData);
    }

    /**
     * 组织图页面的状态：批量调整单的状态
     */
    public static Object getViewStatus(IFormView view) {
        IFormView billView = OrgChgUtil.getView(view);
        // Falls back to the chart view itself when no bill view is found. The value is the name of
        // the status enum constant.
        return (billView == null ? view : billView).getFormShowParameter().getStatus().name();
    }

    /**
     * 删除这些组织未确认的调整
     */
    public static void deleteUnSaveEntity(Long billId, Collection<Long> orgIds) {
        // With null orgIds, every unconfirmed row of the bill is removed.
        HOMS_BATCHORGENTITY_HELPER.deleteByFilter(
                entryFilter(billId, orgIds, Collections.singletonList(UNSAVED)).toArray());
    }

    /**
     * 删除组织的待删除标记
     */
    public static void deleteToDeleteEntity(Long billId, long orgId) {
        HOMS_BATCHORGENTITY_HELPER.deleteByFilter(
                entryFilter(billId, Collections.singletonList(orgId), Collections.singletonList(TO_DELETE)).toArray());
    }

    /**
     * 标记组织在单据中已有的调整待删除
     */
    public static void addToDeleteData(Long billId, Long orgId) {
        QFilter filter = entryFilter(billId, Collections.singletonList(orgId), Collections.singletonList(TO_DELETE));
        // At most one marker per bill and org is created here, so repeated calls add nothing.
        if (HOMS_BATCHORGENTITY_HELPER.isExists(filter)) {
            return;
        }
        DynamicObject marker = HOMS_BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
        marker.set("billid", billId);
        marker.set("adminorg", orgId);
        // The marker carries no change type; dealUnSaveAndDeleteData reads only its bill, org and
        // status.
        marker.set("orgid", orgId);
        marker.set("mergesplitstatus", TO_DELETE);
        HOMS_BATCHORGENTITY_HELPER.save(new DynamicObject[] {marker});
    }

    public static void addToDeleteDataList(Long billId, Collection<Long> orgIds) {
        orgIds.forEach(orgId -> addToDeleteData(billId, orgId));
    }

    /**
     * 删除本单在组织图中新增、尚未确认的组织主数据；withSaved 为真时也删除已确认新增的
     */
    public static void delAddMaster(long billId, Collection<Long> orgIds, boolean withSaved) {
        List<String> statuses = withSaved ? Arrays.asList(UNSAVED, SAVED) : Collections.singletonList(UNSAVED);
        QFilter filter = entryFilter(billId, orgIds, statuses).and("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD);
        for (DynamicObject row : HOMS_BATCHORGENTITY_HELPER.queryOriginalCollection("adminorg", filter.toArray())) {
            // Only the temporary-status version with the staged org id is deleted, so an org
            // version already in effect is never removed here.
            QFilter tempFilter = new QFilter("id", "=", row.getLong("adminorg"))
                    .and("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus());
            HAOS_ADMINORGDETAIL_HELPER.deleteByFilter(tempFilter.toArray());
        }
    }

    /**
     * 确认组织图：先按待删除标记删除组织已有的调整（新增的连同其主数据），再确认本次的调整；
     * 带回确认了调整的组织与删除了调整的组织
     */
    public static void dealUnSaveAndDeleteData(long billId, Set<Long> toSaveOrgIdSet, Set<Long> deleteOrgIdSet) {
        // Markers are handled first: the org's confirmed rows are deleted before this run's
        // unconfirmed rows are promoted. In the reverse order, the newly confirmed rows would be
        // wiped together with the old ones.
        for (DynamicObject marker : getEntryCol(billId, null, "adminorg", Collections.singletonList(TO_DELETE))) {
            long orgId = marker.getLong("adminorg");
            List<Long> adjustTypes = new ArrayList<>();
            // Built from the change type of every node entry, so the delete below covers confirmed
            // rows of every adjustment kind in the chart.
            NODE_ENTRIES.forEach(entry -> adjustTypes.add(entry.getChangeTypeId()));
            QFilter savedFilter = entryFilter(billId, Collections.singletonList(orgId), Collections.singletonList(SAVED))
                    .and("changetype", "in", adjustTypes);
            // 本次未确认的新增沿用同一主数据，保留它
            if (!HOMS_BATCHORGENTITY_HELPER.isExists(entryFilter(billId, Collections.singletonList(orgId),
                    Collections.singletonList(UNSAVED)).and("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD))) {
                delAddMaster(billId, Collections.singletonList(orgId), true);
            }
            // The org's confirmed rows are deleted, then the marker itself, leaving only this
            // run's unconfirmed rows for that org.
            HOMS_BATCHORGENTITY_HELPER.deleteByFilter(savedFilter.toArray());
            deleteToDeleteEntity(billId, orgId);
            // Orgs are added even when they had no confirmed rows to delete.
            deleteOrgIdSet.add(orgId);
        }
        // These rows are changed in place and saved back as confirmed.
        DynamicObject[] unSaved = HOMS_BATCHORGENTITY_HELPER.query("adminorg,mergesplitstatus",
                entryFilter(billId, null, Collections.singletonList(UNSAVED)).toArray());
        for (DynamicObject row : unSaved) {
            row.set("mergesplitstatus", SAVED);
            // adminorg is a reference here, so it is read through adminorg.id.
            toSaveOrgIdSet.add(row.getLong("adminorg.id"));
        }
        HOMS_BATCHORGENTITY_HELPER.save(unSaved);
    }

    /**
     * 组织图中停用组织：存为本次未确认的停用调整
     */
    public static void buildDisableEntityDy(DynamicObject listRow, long billId) {
        DynamicObject entity = HOMS_BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
        // Fields are copied as they are from the list row. billid, orgid, the disable type and the
        // unconfirmed status are set afterwards.
        for (String field : Arrays.asList("adminorg", "parentorg", "adminorgtype", "tobedisableflag", "changescene",
                "changereason", "changedescription", "org", "index")) {
            entity.set(field, listRow.get(field));
        }
        entity.set("billid", billId);
        entity.set("orgid", listRow.getLong("adminorg.id"));
        entity.set("changetype", ChangeTypeEnum.DISABLE.getId());
        entity.set("mergesplitstatus", UNSAVED);
        // The row is saved at once, and becomes a confirmed row only through
        // dealUnSaveAndDeleteData.
        HOMS_BATCHORGENTITY_HELPER.save(new DynamicObject[] {entity});
    }

    /**
     * 选组织的列表：单据组织可用的现有组织与 include 中本单新增的组织，不含 exclude；
     * toSplit 为真时是拆分前组织，平台根组织不可拆分
     */
    public static ListShowParameter getListShowParameter(Set<Long> include, Set<Long> exclude, Long billOrg,
            boolean toSplit) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("haos_adminorgdetail");
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().add(orgFilter(include, exclude, billOrg, toSplit));
        return parameter;
    }

    public static void setF7OrgFilter(BeforeF7SelectEvent evt, Set<Long> include, Set<Long> exclude, long billOrg) {
        // Uses the same filter as the list, except that the platform root is not excluded.
        evt.getCustomQFilters().add(orgFilter(include, exclude, billOrg, false));
    }

    private static QFilter orgFilter(Set<Long> include, Set<Long> exclude, Long billOrg, boolean noRoot) {
        // Base filter: current, effective versions available to the bill's org.
        QFilter filter = new QFilter("iscurrentversion", "=", "1")
                .and("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus())
                .and(BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList(billOrg)));
        if (include != null && !include.isEmpty()) {
            // include is joined with OR, so ids in include can be picked outside the base filter.
            // exclude and the root check are then joined with AND.
            filter.or("id", "in", include);
        }
        filter.and("id", "not in", exclude);
        if (noRoot) {
            filter.and("boid", "!=", PlatformRootUtils.getLongRootIdOfPlatform());
        }
        return filter;
    }

    /**
     * 打开停用等组织列表：选中的组织与所在单据
     */
    public static void openChartList(String formId, String actionId, List<ChgOrgInfoDto> orgList, DynamicObject billDy,
            String pluginName, IFormView view, String openType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The DTO list is round-tripped through JSON, so the parameter holds a plain JSON array.
        parameter.setCustomParam("selectOrg", JSONArray.parseArray(JSONArray.toJSONString(orgList)));
        parameter.setCustomParam("billid", billDy.getLong("id"));
        parameter.setCustomParam("openType", openType);
        IFormView billView = OrgChgUtil.getView(view);
        // cacheModel carries the bill view's page id, or null when no bill view is found.
        parameter.setCustomParam("cacheModel", billView == null ? null : billView.getPageId());
        // actionId comes back in the close callback, so the calling plugin can tell which list
        // closed.
        parameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
        view.showForm(parameter);
    }

    /**
     * 在组织图中新增组织：所选组织类型的新增卡片
     */
    public static BillShowParameter openAddOrgPage(IFormView billView, String pluginName, ClosedCallBackEvent typePick,
            String openType) {
        BillShowParameter parameter = addPage(billView, pluginName, openType);
        Object type = typePick.getReturnData();
        // The callback may return a selected-row collection, whose first row's key is the type id,
        // or the key itself.
        if (type instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) type).isEmpty()) {
            type = ((ListSelectedRowCollection) type).get(0).getPrimaryKeyValue();
        }
        DynamicObject orgType = type == null ? null : new HRBaseServiceHelper("haos_adminorgtype").loadSingle(type);
        if (orgType != null) {
            // Only the standard type id is passed on, and only when the type record exists.
            parameter.setCustomParam("adminOrgTypeStdId", String.valueOf(orgType.getLong("adminorgtypestd.id")));
        }
        return parameter;
    }

    /**
     * 编辑组织图中新增的组织
     */
    public static BillShowParameter openEditAddPageForChart(long entryId, IFormView billView, String pluginName,
            String openType) {
        BillShowParameter parameter = addPage(billView, pluginName, openType);
        // The staged entry id serves as both the page key and the id parameter.
        parameter.setPkId(entryId);
        parameter.setCustomParam("id", entryId);
        return parameter;
    }

    private static BillShowParameter addPage(IFormView billView, String pluginName, String openType) {
        DynamicObject billDy = billView.getModel().getDataEntity();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("homs_batchorgentityadd");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("mergeSplit", openType);
        parameter.setCustomParam("billid", billDy.getLong("id"));
        parameter.setCustomParam("billBsed", billDy.getDate("effdt"));
        parameter.setCustomParam("org", billDy.getLong("org.id"));
        parameter.setCustomParam("sequence", AdminOrgBatchChgHelper.getEntrySeq(billView.getModel(),
                OrgBatchChgBillConstants.CHANGE_TYPE_ADD));
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "add_org"));
        return parameter;
    }

    /**
     * 打开组织在单据中已有调整的卡片（新增、信息调整或上级调整），没有时打开信息调整卡片
     */
    public static BillShowParameter showPageWithEntry(Long orgId, IFormView billView, String pluginName,
            String openType) {
        DynamicObject billDy = billView.getModel().getDataEntity(true);
        // Entries are checked in the order add, parent, info, so an org staged as new always opens
        // its add card.
        for (DynamicObject row : billDy.getDynamicObjectCollection("entryentity_add")) {
            if (row.getLong("add_adminorg") == orgId) {
                return openEditAddPageForChart(row.getLong("id"), billView, pluginName, openType);
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        long entryId = 0L;
        // If several parent rows match, the last one wins.
        for (DynamicObject row : billDy.getDynamicObjectCollection("entryentity_parent")) {
            if (row.getLong("parent_adminorg.id") == orgId) {
                entryId = row.getLong("id");
            }
        }
        if (entryId != 0L) {
            parameter.setFormId("homs_batchorgentityparent");
            parameter.setCloseCallBack(new CloseCallBack(pluginName, "entryentity_parent"));
        } else {
            for (DynamicObject row : billDy.getDynamicObjectCollection("entryentity_info")) {
                if (row.getLong("info_adminorg.id") == orgId) {
                    entryId = row.getLong("id");
                }
            }
            // With no info row either, entryId stays 0, so the info card opens without an existing
            // entry.
            parameter.setFormId("homs_batchorgentityinfo");
            // The close action differs by card: entryentity_parent for the parent card and
            // add_orgInfo for the info card.
            parameter.setCloseCallBack(new CloseCallBack(pluginName, "add_orgInfo"));
        }
        parameter.setCustomParam("iscard", "isCardTrue");
        parameter.setPkId(entryId);
        setFormShowParameter(orgId, entryId, openType, parameter, billView);
        return parameter;
    }

    /**
     * 组织图中打开调整卡片的参数
     */
    public static void setFormShowParameter(Long orgId, Long entryId, String openType, BillShowParameter parameter,
            IFormView billView) {
        DynamicObject billDy = billView.getModel().getDataEntity();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("orgid", String.valueOf(orgId));
        parameter.setCustomParam("id", entryId);
        parameter.setCustomParam("billid", billDy.getLong("id"));
        parameter.setCustomParam("org", billDy.getLong("org.id"));
        parameter.setCustomParam("mergeSplit", openType);
        // The prefix depends on the form id, so the form id must be set before this call;
        // otherwise the sequence is taken for info.
        String prefix = "homs_batchorgentityparent".equals(parameter.getFormId()) ? "parent" : "info";
        parameter.setCustomParam("sequence", AdminOrgBatchChgHelper.getEntrySeq(billView.getModel(),
                BillEntryHelperEnum.getChangeTypeIdByPrefix(prefix)));
    }

    /**
     * 合并校验：要有被合并组织与合并后组织，且它们不在本单其他合并、拆分中
     */
    public static List<String> checkMergeOrg(DynamicObject billDy, Set<Long> sources, long target, Long originTarget) {
        List<String> messages = new ArrayList<>();
        // Messages accumulate instead of stopping at the first problem, so all issues are shown
        // together.
        if (sources.isEmpty()) {
            messages.add(ResManager.loadKDString("请选择被合并组织。", "AdminOrgBatchChartBaseHelper_0", "odc-homs-business"));
        }
        if (target == 0L) {
            messages.add(ResManager.loadKDString("请选择合并后组织。", "AdminOrgBatchChartBaseHelper_1", "odc-homs-business"));
        }
        // The LinkedHashSet keeps the sources first and the target last, and drops duplicates, so
        // an org chosen on both sides is reported once.
        Set<Long> orgIds = new LinkedHashSet<>(sources);
        if (target != 0L) {
            orgIds.add(target);
        }
        // Keys are org ids and values are the names shown in the message.
        Map<Long, String> used = AdminOrgBatchChartHelper.getMergeSplitOrgs(billDy, originTarget, null);
        for (Long orgId : orgIds) {
            if (used.containsKey(orgId)) {
                messages.add(ResManager.loadKDString("组织“%s”已在本单的合并或拆分中，请重新选择。",
                        "AdminOrgBatchChartBaseHelper_2", "odc-homs-business", used.get(orgId)));
            }
        }
        return messages;
    }

    /**
     * 新建合并、拆分时，只有一个可用场景则带出它及其唯一原因
     */
    public static void initChangeSceneAndReason(IFormView view, Long changeTypeId, Long orgId) {
        // An existing scene stops here, before the reason's enabled state is updated.
        if (view.getModel().getValue("changescene") != null) {
            return;
        }
        // Scenes must belong to the change type, be enabled and in status C, not be the enable
        // scene constant, and be available to the org.
        QFilter filter = new QFilter("orgchangetype", "=", changeTypeId).and("enable", "=", "1").and("status", "=", "C")
                .and("id", "!=", OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE);
        DynamicObject[] scenes = new HRBaseServiceHelper("haos_changescene").loadDynamicObjectArray(new QFilter[] {filter,
                BaseDataHelper.getBaseDataFilter("haos_changescene", orgId)});
        // Zero or several scenes leave the field empty for the user to pick.
        if (scenes.length == 1) {
            view.getModel().setValue("changescene", scenes[0]);
            initChangeReasonByChangeScene(view.getModel(), scenes[0], orgId);
        }
        // The reason field can be edited only once a scene is set.
        view.setEnable(view.getModel().getValue("changescene") != null, "changereason");
    }

    /**
     * 场景下只有一个启用、本业务单元可用的原因时选中它
     */
    public static void initChangeReasonByChangeScene(IDataModel model, DynamicObject scene,
            Long orgId) {
        List<Long> reasonIds = new ArrayList<>();
        // changereason on the scene is multi-valued, and each row holds the reason in fbasedataid.
        scene.getDynamicObjectCollection("changereason").forEach(r -> reasonIds.add(r.getLong("fbasedataid.id")));
        DynamicObject[] reasons = new HRBaseServiceHelper("haos_orgchangereason").loadDynamicObjectArray(new QFilter[] {
            new QFilter("id", "in", reasonIds), new QFilter("enable", "=", "1"),
            BaseDataHelper.getBaseDataFilter("haos_orgchangereason", orgId)});
        // The reason is defaulted only when exactly one remains after the enabled and org filters.
        if (reasons.length == 1) {
            model.setValue("changereason", reasons[0]);
        }
    }
}

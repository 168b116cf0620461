/*
 * Shared helpers for the form plug-ins of the batch adjustment bill and its quick-maintenance
 * cards. Most methods take the view or model plus a field prefix, so one method serves both header
 * fields and entry fields. The F7 methods only append QFilters to the event's custom filters,
 * narrowing choices from the bill's org, country, change scene or disable entry. Entry methods
 * rebuild or prune struct_project_entry, and they pick the tab to activate from the stored
 * adjustment details. The query helpers read current-version records (iscurrentversion = 1) by
 * organization boid.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;

/**
 * 行政组织变动（批量调整单与快速维护）的公共方法：权限、F7 过滤、按组织类型显示字段、
 * 编码规则对象、组织的类型信息与协作关系、搭建项目分录。
 * 行政组织的当前记录 id 与 boid 相同；单据上的上级组织是当前版本的 id（sourcevid）。
 */
public class AdminOrgBatchChgHelper {

    private static final String ADMINORG = "haos_adminorgdetail";
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";
    /**
     * Field groups that setOrgInfoViewByType shows or hides together.
     */
    private static final List<String> GROUP_FIELDS = Arrays.asList("groupvision", "groupmission", "groupleader");
    private static final List<String> COMPANY_FIELDS = Arrays.asList("companytype", "industrytype");
    private static final List<String> DEPARTMENT_FIELDS = Arrays.asList("departmenttype");
    /**
     * Maps each entry prefix to its change type id. Its insertion order (add, parent, info,
     * disable) is the fallback order used when choosing a tab after a delete, so it must stay a
     * LinkedHashMap.
     */
    private static final Map<String, Long> ENTRY_CHANGE_TYPES = new LinkedHashMap<>();

    static {
        ENTRY_CHANGE_TYPES.put("add", 1010L);
        ENTRY_CHANGE_TYPES.put("parent", 1030L);
        ENTRY_CHANGE_TYPES.put("info", 1020L);
        ENTRY_CHANGE_TYPES.put("disable", 1040L);
    }

    private AdminOrgBatchChgHelper() {
    }

    /**
     * 用户在当前单据上有权的行政组织（boid）
     */
    public static AuthorizedOrgResult getOrgAuth(IFormView view) {
        return getOrgAuth(view.getEntityId(), "boid");
    }

    /**
     * Calls the hrcs permission service for the current user's authorized administrative
     * organizations under the homs app, for the given entity and property, limited to the
     * administrative structure project. The service result is cast directly to
     * AuthorizedOrgResult.
     */
    public static AuthorizedOrgResult getOrgAuth(String entity, String propKey) {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("structproject", AdminOrgConstants.ADMINORG_STRUCT);
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getUserAdminOrgs", new Object[] {RequestContext.get().getCurrUserId(), "homs", entity,
                    PERM_ITEM_QUERY, propKey, customParam});
    }

    /**
     * 国家/地区变化：清除不在该国家/地区的城市与工作地
     */
    public static void propChgForCountryArea(PropertyChangedArgs e, IDataModel model, DynamicObject workplace,
            String prefix) {
        // Only the first change in the set is read. A cleared area gives id 0, so any city or
        // workplace bound to a real country is then cleared. The workplace comes from the caller
        // rather than the model.
        DynamicObject area = (DynamicObject) e.getChangeSet()[0].getNewValue();
        long areaId = area == null ? 0L : area.getLong("id");
        DynamicObject city = (DynamicObject) model.getValue(prefix + "city");
        if (city != null && city.getLong("country.id") != areaId) {
            model.setValue(prefix + "city", null);
        }
        if (workplace != null && workplace.getLong("country.id") != areaId) {
            model.setValue(prefix + "workplace", null);
        }
    }

    /**
     * 城市变化：国家/地区取城市所在的国家/地区，清除不在该城市的工作地
     */
    public static void propChgForCity(PropertyChangedArgs e, IDataModel model, DynamicObject workplace,
            String prefix) {
        // Clearing the city changes nothing: the area and the workplace are kept.
        DynamicObject city = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (city == null) {
            return;
        }
        DynamicObject area = (DynamicObject) model.getValue(prefix + "companyarea");
        // A city whose country id is 0 leaves the area untouched. Otherwise the area is set by id,
        // but only when it is empty or differs from the city's country.
        if (city.getLong("country.id") != 0L && (area == null || area.getLong("id") != city.getLong("country.id"))) {
            model.setValue(prefix + "companyarea", city.getLong("country.id"));
        }
        if (workplace != null && workplace.getLong("city.id") != city.getLong("id")) {
            model.setValue(prefix + "workplace", null);
        }
    }

    /**
     * 变动原因 F7：所选变动场景下的、组织体系管理组织可用的、已启用的原因
     */
    public static void setChangeReasonF7Filter(BeforeF7SelectEvent evt, IDataModel model, String prefix,
            Boolean isEntry) {
        // For entry fields the scene is read at the event's row; for header fields it is read
        // without a row.
        DynamicObject scene = (DynamicObject) (Boolean.TRUE.equals(isEntry)
                ? model.getValue(prefix + "changescene", evt.getRow()) : model.getValue(prefix + "changescene"));
        Set<Long> reasonIds = new HashSet<>();
        if (scene != null) {
            // The allowed reason ids come from the scene's multi-select changereason rows; with no
            // scene the id set stays empty.
            scene.getDynamicObjectCollection("changereason").forEach(row -> reasonIds.add(row.getLong("fbasedataid.id")));
        }
        evt.getCustomQFilters().add(new QFilter("id", "in", reasonIds));
        evt.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            // Adds the base-data sharing filter for the organization selected on the bill, when
            // there is one.
            evt.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_orgchangereason", org.getLong("id")));
        }
    }

    /**
     * 城市 F7：所选国家/地区的城市
     */
    public static void setCityF7Filter(BeforeF7SelectEvent evt, IDataModel model, String areaField) {
        DynamicObject area = (DynamicObject) model.getValue(areaField);
        if (area != null) {
            evt.getCustomQFilters().add(new QFilter("country", "=", area.getLong("id")));
        }
    }

    /**
     * 协作组织 F7：已启用的、组织体系管理组织可用的协作组织
     */
    public static void setCoopOrgTeamFilter(BeforeF7SelectEvent evt, IFormView view, String entity, String field) {
        evt.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        if (org != null) {
            evt.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_adminorgteam", org.getLong("id")));
        }
    }

    /**
     * 按行政组织类型标准显示集团、公司、部门的字段：集团显示集团与公司字段，公司显示公司字段，部门显示部门字段
     */
    public static void setOrgInfoViewByType(Long adminOrgTypeStd, IFormView view) {
        // A null type is treated as 0, which matches no value and hides all three field groups.
        // 1010 shows the group and company fields, 1020 only the company fields, and 1040 only the
        // department fields.
        long std = adminOrgTypeStd == null ? 0L : adminOrgTypeStd;
        view.setVisible(std == 1010L, GROUP_FIELDS.toArray(new String[0]));
        view.setVisible(std == 1010L || std == 1020L, COMPANY_FIELDS.toArray(new String[0]));
        view.setVisible(std == 1040L, DEPARTMENT_FIELDS.toArray(new String[0]));
    }

    /**
     * 按行政组织类型标准控制锚点项，锚点跟随所显示的类型字段
     */
    public static void anchorCtlByType(int adminOrgTypeStd, IFormView view) {
        // The int is widened to Long, so anchors follow exactly the same visibility rules.
        setOrgInfoViewByType((long) adminOrgTypeStd, view);
    }

    /**
     * 编码规则（haos_adminorghr）的对象：取单据上参与编码的字段
     */
    public static DynamicObject getAdminorgHrDy(DynamicObject bill) {
        // Builds an unsaved empty haos_adminorghr object. parentorg, adminorgtype and
        // belongcompany are copied under the names parent, orgtype and company; the remaining
        // fields keep their own names.
        DynamicObject adminorgHr = new HRBaseServiceHelper("haos_adminorghr").generateEmptyDynamicObject();
        adminorgHr.set("parent", bill.get("parentorg"));
        adminorgHr.set("orgtype", bill.get("adminorgtype"));
        adminorgHr.set("company", bill.get("belongcompany"));
        adminorgHr.set("org", bill.get("org"));
        for (String field : Arrays.asList("adminorglayer", "adminorgfunction", "companyarea", "city", "workplace",
                "companytype", "departmenttype", "safelevel", "safetype")) {
            adminorgHr.set(field, bill.get(field));
        }
        return adminorgHr;
    }

    /**
     * 搭建项目分录：组织在行政架构以外的架构项目中的上级组织
     */
    public static void setStructProjectEntry(IFormView view, boolean orgChange, boolean isBatch) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entry = model.getEntryEntity("struct_project_entry");
        // Leaves the entry alone when the form has no such entry, or when it already has rows and
        // the organization did not change; an empty entry is always rebuilt.
        if (entry == null || !entry.isEmpty() && !orgChange) {
            return;
        }
        // Existing rows are dropped before rebuilding, so when no organization is chosen (boid 0)
        // the entry ends up empty.
        model.deleteEntryData("struct_project_entry");
        long orgBoId = model.getDataEntity().getLong("adminorg.boid");
        if (orgBoId == 0L) {
            return;
        }
        QFilter filter = new QFilter("adminorg", "=", orgBoId).and("iscurrentversion", "=", "1")
                .and("structproject", "!=", AdminOrgConstants.ADMINORG_STRUCT);
        for (DynamicObject struct : new HRBaseServiceHelper("haos_adminorgstruct").query("structproject,parentorg",
                filter.toArray())) {
            int row = model.createNewEntryRow("struct_project_entry");
            model.setValue("structproject", struct.getLong("structproject"), row);
            model.setValue("struct_parent_org", struct.getLong("parentorg.id"), row);
        }
        // After filling, the parent column is made read-only in view status, but not in batch
        // mode.
        if (!isBatch && view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            view.setEnable(Boolean.FALSE, "struct_parent_org");
        }
    }

    /**
     * 搭建项目的上级组织变化：带出上级组织的长名称
     */
    public static void structProjectChg(IFormView view, PropertyChangedArgs e) {
        ChangeData change = e.getChangeSet()[0];
        DynamicObject parent = (DynamicObject) change.getNewValue();
        DynamicObject row = change.getDataEntity();
        // Rows without a struct_long_name property are left unchanged. A cleared parent clears the
        // long name; otherwise the name is computed as of now.
        if (row != null && row.containsProperty("struct_long_name")) {
            row.set("struct_long_name", parent == null ? null
                    : OrgBatchBillHelper.getOrgLongName(parent.getLong("id"), new Date(), null));
        }
    }

    /**
     * 搭建项目上级组织 F7：该行架构项目中的组织
     */
    public static void showStructParentOrgF7(BeforeF7SelectEvent evt, IFormView view) {
        Object project = view.getModel().getValue("structproject", evt.getRow());
        // A row with no project uses id 0 in the structure query.
        long projectId = project instanceof DynamicObject ? ((DynamicObject) project).getLong("id") : 0L;
        QFilter filter = new QFilter("structproject", "=", projectId).and("iscurrentversion", "=", "1");
        // Collects the boids of organizations in the row's project from current-version structure
        // records, then offers only current-version organizations among them.
        Set<Long> boids = Arrays.stream(new HRBaseServiceHelper("haos_adminorgstruct").query("adminorg", filter.toArray()))
                .map(struct -> struct.getLong("adminorg.id")).collect(Collectors.toSet());
        evt.getCustomQFilters().add(new QFilter("boid", "in", boids));
        evt.getCustomQFilters().add(new QFilter("iscurrentversion", "=", "1"));
    }

    public static DynamicObject getDepartment(long orgBoId) {
        return queryTypeInfo("haos_adminorgdepartment", "departmenttype", orgBoId);
    }

    public static DynamicObject getCompany(long orgBoId) {
        return queryTypeInfo("haos_adminorgcompany", "companytype,industrytype", orgBoId);
    }

    public static DynamicObject getGroup(long orgBoId) {
        return queryTypeInfo("haos_adminorggroup", "groupvision,groupmission", orgBoId);
    }

    /**
     * Shared by getDepartment, getCompany and getGroup. Each reads the organization's
     * current-version record from its own entity with its own fields.
     */
    private static DynamicObject queryTypeInfo(String entity, String fields, long orgBoId) {
        QFilter filter = new QFilter("adminorg", "=", orgBoId).and("iscurrentversion", "=", "1");
        return new HRBaseServiceHelper(entity).queryOne(fields, filter.toArray());
    }

    /**
     * 组织当前有效的协作关系
     */
    public static DynamicObject[] getOldOrgCoopArr(long orgBoId) {
        // Only records that are current-version, have data status 1 and are enabled are returned.
        QFilter filter = new QFilter("org", "=", orgBoId).and("iscurrentversion", "=", "1")
                .and("datastatus", "=", "1").and("enable", "=", "1");
        return new HRBaseServiceHelper("haos_orgteamcooprel").query("id,coopreltype,cooporgteam,bsed", filter.toArray());
    }

    /**
     * 组织当前生效版本的 id，用作单据上的上级组织
     */
    public static Long getHisId(long orgBoId) {
        // Wraps the batch lookup and returns null when the organization has no current-version
        // record.
        Map<Long, Long> hisIds = getHisId(new HashSet<>(Arrays.asList(orgBoId)));
        return hisIds.get(orgBoId);
    }

    public static Map<Long, Long> getHisId(Collection<Long> orgBoIds) {
        // Filters on id because the current record's id equals its boid; each map value is that
        // record's sourcevid.
        QFilter filter = new QFilter("id", "in", orgBoIds).and("iscurrentversion", "=", "1");
        Map<Long, Long> hisIds = new HashMap<>();
        for (DynamicObject org : new HRBaseServiceHelper(ADMINORG).query("id,sourcevid", filter.toArray())) {
            hisIds.put(org.getLong("id"), org.getLong("sourcevid"));
        }
        return hisIds;
    }

    /**
     * 调整组织的 F7：当前版本且已启用的组织，不含本单中停用的组织
     */
    public static void filterF7Org(IFormView view, BeforeF7SelectEvent evt, QFilter extraFilter) {
        QFilter filter = new QFilter("iscurrentversion", "=", "1").and("enable", "=", "1");
        // When there is a bill view, organizations in its disable entry are excluded, so an
        // organization being disabled in this bill cannot be picked for another adjustment.
        IFormView billView = OrgChgUtil.getView(view);
        if (billView != null) {
            List<Long> disabled = new ArrayList<>();
            billView.getModel().getEntryEntity("entryentity_disable")
                    .forEach(row -> disabled.add(row.getLong("disable_adminorg.boid")));
            filter.and("boid", "not in", disabled);
        }
        evt.getCustomQFilters().add(filter);
        // The optional extra filter is appended as a separate condition next to the base filter.
        if (extraFilter != null) {
            evt.getCustomQFilters().add(extraFilter);
        }
    }

    /**
     * 组织及其全部下级组织的 boid
     */
    public static List<Long> getOrgAndChildren(Long orgBoId) {
        return AdminOrgFastChgHelper.getOrgAndChildren(orgBoId);
    }

    /**
     * 调整卡片的上级组织 F7：当前版本的组织，不含组织自身、其下级及本单中停用的组织
     */
    public static void setParentFilter(IFormView billView, DynamicObject adminOrg, BeforeF7SelectEvent evt) {
        // The organization itself and all its subordinates are excluded, so a parent choice cannot
        // put the organization under its own subtree. With no organization, the list starts empty.
        List<Long> excluded = adminOrg == null ? new ArrayList<>() : getOrgAndChildren(adminOrg.getLong("boid"));
        if (billView != null) {
            billView.getModel().getEntryEntity("entryentity_disable")
                    .forEach(row -> excluded.add(row.getLong("disable_adminorg.boid")));
        }
        evt.getCustomQFilters().add(new QFilter("boid", "not in", excluded).and("iscurrentversion", "=", "1"));
    }

    /**
     * 上级组织 F7 按组织类型过滤：集团不能挂在公司、部门下，公司不能挂在部门下
     */
    public static void setOrgTypeFilter(BeforeF7SelectEvent evt, DynamicObject orgType) {
        // Filters on the parent's standard type. For 1010, parents of type 1020 or 1040 are
        // excluded; for 1020, parents of type 1040. Any other type, or no type, adds no filter.
        long std = orgType == null ? 0L : orgType.getLong("adminorgtypestd.id");
        if (std == 1010L) {
            evt.getCustomQFilters().add(new QFilter("adminorgtype.adminorgtypestd", "not in", Arrays.asList(1020L, 1040L)));
        } else if (std == 1020L) {
            evt.getCustomQFilters().add(new QFilter("adminorgtype.adminorgtypestd", "not in", Arrays.asList(1040L)));
        }
    }

    /**
     * 已保存的调整行没有搭建项目分录时，按组织补上
     */
    public static void setStructView(IFormView view) {
        // Passing orgChange false builds rows only when the entry is empty; batch mode keeps the
        // parent column editable.
        setStructProjectEntry(view, false, true);
    }

    /**
     * 去掉没有上级组织的搭建项目分录行
     */
    public static void delNoneStructParent(IFormView view) {
        IDataModel model = view.getModel();
        // Walks from the last row down, so deleting a row does not shift the rows not yet visited.
        for (int row = model.getEntryRowCount("struct_project_entry") - 1; row >= 0; row--) {
            if (model.getValue("struct_parent_org", row) == null) {
                model.deleteEntryRow("struct_project_entry", row);
            }
        }
    }

    /**
     * 上级组织变化：带出上级在单据修改时的长名称
     */
    public static void propChgForParentOrg(IFormView view, DynamicObject newParent, String prefix, int row) {
        IFormView billView = OrgChgUtil.getView(view);
        // The long name is taken as of the bill's modify time. With no bill view the time is null,
        // and getOrgLongName decides which date to use.
        Date modifyTime = billView == null ? null : billView.getModel().getDataEntity().getDate("modifytime");
        view.getModel().setValue(prefix + "parentorg_name",
                newParent == null ? null : OrgBatchBillHelper.getOrgLongName(newParent.getLong("id"), modifyTime, null), row);
    }

    /**
     * 行政组织（含组织类型、上级与扩展字段）
     */
    public static DynamicObject getOrgDyById(Long orgId) {
        // Loads the full organization record by id, not just selected fields.
        return new HRBaseServiceHelper(ADMINORG).loadSingle(orgId);
    }

    public static DynamicObject[] getOrgDyCollectionByIds(List<Long> orgIds) {
        return new HRBaseServiceHelper(ADMINORG).loadDynamicObjectArray(new QFilter("id", "in", orgIds));
    }

    /**
     * 单据中该变动类型的分录的下一个序号
     */
    public static int getEntrySeq(IDataModel billModel, Long changeTypeId) {
        // Finds the entry whose change type id matches and returns its row count plus one; for
        // example, three rows give 4. An unmatched or null id gives 1.
        for (BillEntryHelperEnum entry : BillEntryHelperEnum.values()) {
            if (entry.getChangeTypeId().equals(changeTypeId)) {
                return billModel.getEntryRowCount(entry.getEntryKey()) + 1;
            }
        }
        return 1;
    }

    /**
     * 批量调整单中信息变更、调整上级与停用分录的行，按组织 boid；停用分录在后
     */
    public static Map<Long, DynamicObject> getEntryInfoMap(IFormView view) {
        Map<Long, DynamicObject> entryMap = new HashMap<>(16);
        IFormView billView = OrgChgUtil.getView(view);
        if (billView == null) {
            return entryMap;
        }
        // Reads the bill's data entity with its entry rows, so every entry collection below can be
        // iterated.
        DynamicObject bill = billView.getModel().getDataEntity(true);
        // Later entries overwrite earlier ones for the same boid. An organization with both an
        // info row and a disable row therefore maps to the disable row.
        for (BillEntryHelperEnum entry : Arrays.asList(BillEntryHelperEnum.INFO, BillEntryHelperEnum.PARENT,
                BillEntryHelperEnum.DISABLE)) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry.getEntryKey())) {
                entryMap.put(row.getLong(entry.getPrefix() + "_adminorg.boid"), row);
            }
        }
        return entryMap;
    }

    /**
     * 删除分录后，激活单据中有调整明细（homs_batchorgentity）的分录页签：先看 prefix 对应的分录
     * （如 "add" 为新设），再按新设、上级调整、信息变更、停用的顺序
     */
    public static void activeHasDataEntryAfterDelete(String prefix, IFormView view) {
        QFilter filter = new QFilter("billid", "=", view.getModel().getDataEntity().getLong("id"));
        // The change types come from saved adjustment details in the database, so only rows
        // already stored for this bill count.
        Set<Long> changeTypes = Arrays.stream(new HRBaseServiceHelper("homs_batchorgentity").query("changetype",
                filter.toArray())).map(entry -> entry.getLong("changetype.id")).collect(Collectors.toSet());
        // Moves the given prefix to the front and keeps the rest in map order; for example, "info"
        // gives info, add, parent, disable. An unknown prefix is also put first but matches no
        // change type.
        List<String> prefixes = new ArrayList<>(ENTRY_CHANGE_TYPES.keySet());
        prefixes.remove(prefix);
        prefixes.add(0, prefix);
        for (String entryPrefix : prefixes) {
            if (changeTypes.contains(ENTRY_CHANGE_TYPES.get(entryPrefix))) {
                Tab tab = view.getControl("tabap");
                tab.activeTab("tabpage_" + entryPrefix);
                // Only the first tab whose change type has details is activated; if none has any,
                // the active tab stays as it was.
                return;
            }
        }
    }
}

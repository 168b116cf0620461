/*
 * Supplies the shared steps behind quick maintenance of administrative organisations: pre-change
 * checks, reads of organisation records, default values and F7 filters for the form, and openers
 * for each maintenance page. Checks return false after showing a tip, so callers open a page only
 * when every check they chain passes, for example checkInfoChgBefore before openChgInfoBillPage.
 * Data is read from the organisation entity by id, where the current record's id equals its boid
 * and historical versions are filtered with iscurrentversion. The page cache holds two values: the
 * base-data field map built by getBUFieldItemInfo and reused by cleanOrgBaseInfo, and the
 * masterOrg id that orgPropertyChanged compares against. Several members only forward to
 * AdminOrgBatchChgHelper.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.rpc.HRCSRPCServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.fastchg.AdminOrgReviseLogConstants;

/**
 * 行政组织快速维护的公共方法：变动前的校验、组织数据的读取、页面的默认值与 F7 过滤、打开各维护页面。
 * 行政组织的当前记录 id 与 boid 相同，其 sourcevid 是当前生效版本的 id；版本记录的 iscurrentversion 为 0。
 */
public class AdminOrgFastChgHelper {

    /**
     * Entity that holds both the current organisation records and their versions; every
     * organisation load and query in this class goes through it.
     */
    private static final String ADMINORG = "haos_adminorgdetail";
    /**
     * Page-cache key under which the field-to-base-data map is stored as JSON.
     */
    private static final String BU_FIELD_ITEMS = "buFieldItems";
    /**
     * Field list for getOrgDyCollectionByIds; queryOriginalCollection returns reference fields in
     * it as raw ids rather than loaded objects.
     */
    private static final String ORG_FIELDS = "id,boid,org,adminorgtype.id,parentorg.id,name,enable,tobedisableflag,"
            + "simplename,number,establishmentdate,corporateorg,adminorglayer,adminorgfunction,companyarea,city,"
            + "workplace,detailaddress,index,description,tobedisabledate,positioning,mainduty,safelevel,safetype,"
            + "safedescription";
    /** 组织操作任务的保存状态：处理中、重新处理中 */
    private static final String TASK_PROCESSING = "1";
    private static final String TASK_RESTARTED = "4";
    /** 被修订替换的版本的 datastatus */
    private static final String REVISED = "-2";

    /** 按组织体系管理组织控制使用范围的基础资料 */
    private static final Set<String> BU_CTRL_ENTITIES = new HashSet<>(Arrays.asList("haos_adminorgtype",
            "haos_adminorglayer", "haos_adminorgfunction", "haos_safelevel", "haos_safetype", "haos_companytype",
            "haos_departmenttype", "haos_orgchangereason", "haos_changescene", "hbss_lawentity",
            "haos_teamcoopreltype"));

    private AdminOrgFastChgHelper() {
    }

    /**
     * 取页面上受组织体系管理组织控制的基础资料字段（字段 -> 基础资料），记在页面缓存中
     */
    public static void getBUFieldItemInfo(IFormView view) {
        // Field name -> base-data entity id, for header fields and entry fields alike.
        Map<String, String> items = new HashMap<>();
        for (Object property : view.getModel().getDataEntityType().getProperties()) {
            // A header property is wrapped as a one-element list so header and entry fields share
            // the loop below.
            List<Object> fields = new ArrayList<>(Arrays.asList(property));
            if (property instanceof EntryProp) {
                // For an entry, its row fields are scanned instead of the entry property itself,
                // so base-data fields inside entries are also found.
                fields = new ArrayList<>(((EntryProp) property).getItemType().getProperties());
            }
            for (Object field : fields) {
                if (field instanceof BasedataProp && BU_CTRL_ENTITIES.contains(((BasedataProp) field).getBaseEntityId())) {
                    items.put(((BasedataProp) field).getName(), ((BasedataProp) field).getBaseEntityId());
                }
            }
        }
        // Stored as JSON so cleanOrgBaseInfo can rebuild the map from the cache on a later
        // request.
        view.getPageCache().put(BU_FIELD_ITEMS, JSON.toJSONString(items));
    }

    /**
     * 用户在当前页面上有权的行政组织（boid）
     */
    public static AuthorizedOrgResult getOrgAuth(IFormView view) {
        return AdminOrgBatchChgHelper.getOrgAuth(view);
    }

    /**
     * 归属公司：集团、公司为其自身；其他类型取上级组织，上级为集团、公司时为上级，否则为上级的归属公司
     */
    public static void setBelongCompany(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject data = model.getDataEntity();
        DynamicObject orgType = data.getDynamicObject("adminorgtype");
        DynamicObject company = null;
        String companyName = null;
        // The organisation is its own company only when its type's standard id is one of the two
        // ids isCompany accepts.
        if (orgType != null && isCompany(orgType.getLong("adminorgtypestd.id"))) {
            long orgBoId = data.getLong("adminorg.boid");
            // A boid of 0 means the record has no saved organisation yet, so the link stays empty
            // while the name still comes from the form; e.g. a new company named X gives
            // belongcompany null and belongcompany_name X.
            company = orgBoId == 0L ? null : new HRBaseServiceHelper(ADMINORG).loadSingle(orgBoId);
            companyName = data.getString("name");
        } else if (orgType != null && data.getDynamicObject("parentorg") != null) {
            DynamicObject parent = new HRBaseServiceHelper(ADMINORG).loadSingle(data.getLong("parentorg.boid"));
            if (parent != null) {
                // A parent that is itself a company is used directly; otherwise the parent's own
                // belongcompany is inherited, which stops at the nearest company above.
                company = isCompany(parent.getLong("adminorgtype.adminorgtypestd.id")) ? parent
                        : parent.getDynamicObject("belongcompany");
            }
            companyName = company == null ? null : company.getString("name");
        }
        model.setValue("belongcompany", company == null ? null : company.getLong("id"));
        // The name field is set only on forms that declare it.
        if (data.containsProperty("belongcompany_name")) {
            model.setValue("belongcompany_name", companyName);
        }
    }

    private static boolean isCompany(long adminOrgTypeStd) {
        return adminOrgTypeStd == 1010L || adminOrgTypeStd == 1020L;
    }

    /**
     * 上级行政组织 F7：已审核、生效或失效、在查询日期有效的版本，不含本组织及其下级，且有权限
     */
    public static void setParentFilter(DynamicObject org, BeforeF7SelectEvent evt, Date date, IFormView view) {
        List<QFilter> filters = evt.getCustomQFilters();
        // Filters are appended to the event's own list, so they combine with any filters added
        // before this call.
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
        // A value of 0 selects version records, and the bsed/bsled pair keeps only the version
        // whose validity range contains the query date.
        filters.add(new QFilter("iscurrentversion", "=", "0"));
        filters.add(new QFilter("bsed", "<=", date));
        filters.add(new QFilter("bsled", ">=", date));
        if (org != null) {
            // Excluding the organisation and all its descendants keeps the user from picking a
            // parent that would create a cycle.
            QFilter orgAndChildren = getOrgAndChildrenFilter(org.getLong("boid"));
            if (orgAndChildren != null) {
                filters.add(orgAndChildren);
            }
        }
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        // Two separate permission checks apply: HR organisation permission on the organisation's
        // own HR org, then the boids this page authorises; each is skipped when the user has all
        // organisations.
        if (!hrPermOrg.hasAllOrgPerm()) {
            filters.add(BaseDataHelper.getAdminOrgBaseDataFilter(ADMINORG, hrPermOrg.getHasPermOrgs()));
        }
        AuthorizedOrgResult permResult = getOrgAuth(view);
        if (!permResult.isHasAllOrgPerm()) {
            filters.add(new QFilter("boid", "in", permResult.getHasPermOrgs()));
        }
        // The F7 page receives the same date so its display matches the versions filtered here.
        evt.getFormShowParameter().setCustomParam("searchdate", date);
    }

    /**
     * 组织及其全部下级组织的 boid
     */
    public static List<Long> getOrgAndChildren(Long orgBoId) {
        List<Long> ids = new ArrayList<>();
        // Null and 0 both mean no organisation, so getOrgAndChildrenFilter returns null for them.
        if (orgBoId == null || orgBoId == 0L) {
            return ids;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMINORG);
        List<Long> level = Arrays.asList(orgBoId);
        // Breadth-first walk one level per query; it ends when a level has no children or once the
        // collected ids reach 100000, a check made before each level is added, so the result can
        // go past that count.
        while (!level.isEmpty() && ids.size() < 100000) {
            ids.addAll(level);
            List<Long> next = new ArrayList<>();
            // Only current records are queried, and their id equals the boid, so each child id is
            // also a boid.
            QFilter filter = new QFilter("parentorg", "in", level).and("iscurrentversion", "=", "1");
            for (DynamicObject child : helper.queryOriginalCollection("id", filter.toArray())) {
                // Ids already collected are skipped so a cycle in the parent data cannot loop
                // forever; e.g. 10 with children 11 and 12, and 13 under 12, yields 10, 11, 12,
                // 13.
                if (!ids.contains(child.getLong("id"))) {
                    next.add(child.getLong("id"));
                }
            }
            level = next;
        }
        return ids;
    }

    /**
     * 排除组织及其下级组织的过滤；无组织时为 null
     */
    public static QFilter getOrgAndChildrenFilter(Long orgBoId) {
        List<Long> ids = getOrgAndChildren(orgBoId);
        return ids.isEmpty() ? null : new QFilter("boid", "not in", ids);
    }

    public static void structProjectChg(IFormView view, PropertyChangedArgs e) {
        AdminOrgBatchChgHelper.structProjectChg(view, e);
    }

    public static void showStructParentOrgF7(BeforeF7SelectEvent evt, IFormView view) {
        AdminOrgBatchChgHelper.showStructParentOrgF7(evt, view);
    }

    /**
     * 组织（boid 或版本 id）存在正在执行的组织操作任务时提示，返回 false
     */
    public static boolean checkOrgOperateTask(List<Long> orgIds, IFormView view, boolean single) {
        Map<Long, String> names = new HashMap<>();
        // The ids may be boids or version ids; either way each matched record's boid keys the name
        // map, so tasks are looked up by boid.
        QFilter orgFilter = new QFilter("id", "in", orgIds);
        for (DynamicObject org : new HRBaseServiceHelper(ADMINORG).query("id,boid,name", orgFilter.toArray())) {
            names.put(org.getLong("boid"), org.getString("name"));
        }
        // Only tasks in the processing or restarted save status count as running.
        QFilter taskFilter = new QFilter("adminorgid", "in", names.keySet())
                .and("savestatus", "in", Arrays.asList(TASK_PROCESSING, TASK_RESTARTED));
        DynamicObject[] tasks = new HRBaseServiceHelper("homs_orgoperatetask").query("id,adminorgid", taskFilter.toArray());
        if (tasks.length == 0) {
            return true;
        }
        List<String> running = new ArrayList<>();
        for (DynamicObject task : tasks) {
            // Each running task adds one quoted name, so an organisation with two running tasks is
            // listed twice.
            running.add("“" + names.get(task.getLong("adminorgid.id")) + "”");
        }
        // The single flag only switches the wording between waiting to operate and waiting to
        // select.
        view.showTipNotification(ResManager.loadKDString(single ? "%s存在正在执行的操作任务，请等待任务完成后再操作。"
                : "%s存在正在执行的操作任务，请等待任务完成后再选择。", "AdminOrgFastChgHelper_0", "odc-homs-business",
                String.join("、", running)));
        return false;
    }

    /**
     * 组织在未生效的组织变动单据中时提示，返回 false
     */
    public static boolean checkOrgBillStatus(long orgBoId, IFormView view) {
        // Scans every organisation held in bills not yet in effect and stops at the first match,
        // so only one bill is named even if the organisation appears in several.
        for (OrgBatchCheckDto dto : OrgBatchBillCheckHelper.queryBillOrgList()) {
            if (dto.getOrgBoId() != null && dto.getOrgBoId() == orgBoId) {
                view.showTipNotification(String.format(ResManager.loadKDString("“%1$s”已存在单据“%2$s”的“%3$s”中,请先等单据生效后再操作。",
                        "AdminorgDetailListPlugin_12", "odc-homs-formplugin"), dto.getName(), dto.getBillNo(),
                        BillEntryHelperEnum.getEntryDescriptionByChangeType(dto.getChangeTypeId())));
                return false;
            }
        }
        return true;
    }

    /**
     * 信息变更前的校验：详情页上的版本已被更改、组织已停用、组织在未生效的单据中
     */
    public static boolean checkInfoChgBefore(IFormView view, long versionId, boolean fromDetail) {
        // Loads the organisation's current record, whose sourcevid is the id of the version now in
        // effect.
        DynamicObject orgDy = getNowOrgDyById(versionId);
        // On the detail page the shown version must still be the one in effect; if another change
        // made a newer one, the user is told to refresh, before the enable and bill checks run.
        if (fromDetail && versionId != orgDy.getLong("sourcevid")) {
            view.showTipNotification(ResManager.loadKDString("“%s”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。",
                    "AdminorgDetailListPlugin_25", "odc-homs-formplugin", orgDy.getString("name")));
            return false;
        }
        // The enable check reads the current record, not the version passed in.
        if ("0".equals(orgDy.getString("enable"))) {
            view.showTipNotification(ResManager.loadKDString("组织已停用，不能进行“信息变更”的操作。",
                    "AdminOrgFastChgHelper_1", "odc-homs-business"));
            return false;
        }
        return checkOrgBillStatus(orgDy.getLong("boid"), view);
    }

    /**
     * 行政组织版本的完整数据
     */
    public static DynamicObject getOrgDyById(Long versionId) {
        return new HRBaseServiceHelper(ADMINORG).loadSingle(versionId);
    }

    /**
     * 版本所属组织的当前数据：当前生效版本 sourcevid、名称、启用状态、boid
     */
    public static DynamicObject getNowOrgDyById(long versionId) {
        // Two loads: the version by its id, then the current record by the version's boid, since
        // the current record's id equals the boid.
        DynamicObject version = getOrgDyById(versionId);
        return new HRBaseServiceHelper(ADMINORG).loadSingle(version.getLong("boid"));
    }

    /**
     * 组织（版本 id）的字段，引用为 id
     */
    public static DynamicObjectCollection getOrgDyCollectionByIds(List<Long> orgIds) {
        return new HRBaseServiceHelper(ADMINORG).queryOriginalCollection(ORG_FIELDS,
                new QFilter[] {new QFilter("id", "in", orgIds)});
    }

    public static DynamicObject getCompany(long orgBoId) {
        return AdminOrgBatchChgHelper.getCompany(orgBoId);
    }

    public static DynamicObject getGroup(long orgBoId) {
        return AdminOrgBatchChgHelper.getGroup(orgBoId);
    }

    public static DynamicObject getDepartment(long orgBoId) {
        return AdminOrgBatchChgHelper.getDepartment(orgBoId);
    }

    public static Map<Long, DynamicObject> getCompanyMap(List<Long> orgBoIds) {
        return getTypeInfoMap("haos_adminorgcompany", orgBoIds, null);
    }

    public static Map<Long, DynamicObject> getCompanyMap(List<Long> orgBoIds, String enable) {
        return getTypeInfoMap("haos_adminorgcompany", orgBoIds, enable);
    }

    public static Map<Long, DynamicObject> getGroupMap(List<Long> orgBoIds) {
        return getTypeInfoMap("haos_adminorggroup", orgBoIds, null);
    }

    public static Map<Long, DynamicObject> getGroupMap(List<Long> orgBoIds, String enable) {
        return getTypeInfoMap("haos_adminorggroup", orgBoIds, enable);
    }

    public static Map<Long, DynamicObject> getDepartmentMap(List<Long> orgBoIds) {
        return getTypeInfoMap("haos_adminorgdepartment", orgBoIds, null);
    }

    public static Map<Long, DynamicObject> getDepartmentMap(List<Long> orgBoIds, String enable) {
        return getTypeInfoMap("haos_adminorgdepartment", orgBoIds, enable);
    }

    /** 组织类型信息（公司、集团、部门）的当前记录，按组织 boid；enable 为空时不限启用状态 */
    private static Map<Long, DynamicObject> getTypeInfoMap(String entity, List<Long> orgBoIds, String enable) {
        // The adminorg field holds the organisation boid; only current type-info records are kept.
        QFilter filter = new QFilter("adminorg", "in", orgBoIds).and("iscurrentversion", "=", "1");
        if (enable != null) {
            filter.and("enable", "=", enable);
        }
        Map<Long, DynamicObject> infos = new HashMap<>();
        // Keyed by organisation id; if two current records share an organisation, the later one in
        // the result replaces the earlier.
        for (DynamicObject info : new HRBaseServiceHelper(entity).query("id,adminorg", filter.toArray())) {
            infos.put(info.getLong("adminorg.id"), info);
        }
        return infos;
    }

    /**
     * 各组织（boid）启用的直接下级组织：上级 boid -> {下级 boid -> 名称}
     */
    public static Map<Long, Map<Long, String>> enabledChildren(Set<Long> orgBoIds) {
        // Only direct children that are current and enabled are returned; a parent with no such
        // child has no key in the map.
        QFilter filter = new QFilter("parentorg", "in", orgBoIds).and("iscurrentversion", "=", "1")
                .and("enable", "=", "1");
        Map<Long, Map<Long, String>> children = new HashMap<>();
        for (DynamicObject child : new HRBaseServiceHelper(ADMINORG).queryOriginalCollection("id,parentorg,name",
                filter.toArray())) {
            // Rows are grouped by parent, so the inner map holds that parent's children by id.
            children.computeIfAbsent(child.getLong("parentorg"), k -> new HashMap<>())
                    .put(child.getLong("id"), child.getString("name"));
        }
        return children;
    }

    /**
     * 按行政组织类型标准显示锚点项
     */
    public static void getAnchorItemsByBillType(Long adminOrgTypeStd, IFormView view) {
        AdminOrgBatchChgHelper.anchorCtlByType(adminOrgTypeStd == null ? 0 : adminOrgTypeStd.intValue(), view);
    }

    /**
     * 默认变动场景：单据变动类型下唯一可用的场景（启用除外），及其唯一可用的变动原因
     */
    public static void setChangeScence(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Defaults are applied only when no scene is chosen yet and a business-unit organisation
        // is set, so a scene the user picked is never overwritten.
        if (model.getValue("changescene") != null || org == null) {
            return;
        }
        // Candidate scenes are audited, enabled, of the bill's change type, other than the enable
        // scene, and usable by the organisation.
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1")
                .and("orgchangetype", "=", model.getDataEntity().getLong("changetype.id"))
                .and("id", "!=", OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE)
                .and(BaseDataHelper.getBaseDataFilter("haos_changescene", org.getLong("id")));
        DynamicObject[] scenes = new HRBaseServiceHelper("haos_changescene").loadDynamicObjectArray(filter);
        // A default is set only when exactly one scene qualifies; with zero or two candidates the
        // field stays empty.
        if (scenes.length != 1) {
            return;
        }
        model.setValue("changescene", scenes[0]);
        Set<Long> reasonIds = new HashSet<>();
        // The scene's change reasons come from its multi-select base-data rows.
        scenes[0].getDynamicObjectCollection("changereason").forEach(row -> reasonIds.add(row.getLong("fbasedataid.id")));
        DynamicObject[] reasons = new HRBaseServiceHelper("haos_orgchangereason").loadDynamicObjectArray(
                new QFilter("id", "in", reasonIds), new QFilter("enable", "=", "1"),
                BaseDataHelper.getBaseDataFilter("haos_orgchangereason", org.getLong("id")));
        // As with the scene, a reason is filled in only when exactly one enabled, usable reason
        // remains.
        if (reasons.length == 1) {
            model.setValue("changereason", reasons[0]);
        }
    }

    /**
     * 组织体系管理组织变化：与缓存的组织不同时确认是否切换（回调 chg_org）
     */
    public static void orgPropertyChanged(PropertyChangedArgs e, IFormView view, AbstractFormPlugin plugin) {
        // Only the first change in the set is read.
        DynamicObject newOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
        String masterOrg = view.getPageCache().get("masterOrg");
        // Nothing happens when the field is cleared, when no previous organisation was cached, or
        // when the id is unchanged; the plugin receives the confirmation result under the chg_org
        // callback id.
        if (newOrg == null || masterOrg == null || masterOrg.equals(String.valueOf(newOrg.getLong("id")))) {
            return;
        }
        view.showConfirm(ResManager.loadKDString("切换组织体系管理组织后，将清除该组织不可使用的基础资料信息，是否切换？",
                "AdminOrgFastChgHelper_2", "odc-homs-business"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("chg_org", plugin));
    }

    /**
     * 清除组织体系管理组织不可使用的基础资料
     */
    @SuppressWarnings("unchecked")
    public static void cleanOrgBaseInfo(long buOrgId, IFormView view) {
        // Rebuilds the field map when the cache was not filled earlier on this page.
        if (view.getPageCache().get(BU_FIELD_ITEMS) == null) {
            getBUFieldItemInfo(view);
        }
        Map<String, String> items = JSON.parseObject(view.getPageCache().get(BU_FIELD_ITEMS), Map.class);
        // One lookup returns, per base-data entity, the ids the given business-unit organisation
        // may use.
        Map<String, Set<Long>> usable = OrgBatchValidateHelper.getBaseDataIdsByHrOrgBuID(new HashSet<>(items.values()),
                buOrgId);
        IDataModel model = view.getModel();
        for (Map.Entry<String, String> item : items.entrySet()) {
            // A base-data entity missing from the result maps to an empty set, so every value in
            // its fields is cleared.
            Set<Long> ids = usable.getOrDefault(item.getValue(), new HashSet<>());
            String field = item.getKey();
            String entry = entryOf(model, field);
            // Header fields are treated as a single row at index 0; entry fields are checked row
            // by row.
            int rows = entry == null ? 1 : model.getEntryRowCount(entry);
            for (int row = 0; row < rows; row++) {
                DynamicObject value = (DynamicObject) model.getValue(field, row);
                // Empty values are left alone; a value whose id is not usable is cleared in that
                // row.
                if (value != null && !ids.contains(value.getLong("id"))) {
                    model.setValue(field, null, row);
                }
            }
        }
    }

    private static String entryOf(IDataModel model, String field) {
        for (Object property : model.getDataEntityType().getProperties()) {
            // Returns the first entry whose row type declares the field name, or null when the
            // field belongs to the header.
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(field) != null) {
                return ((EntryProp) property).getName();
            }
        }
        return null;
    }

    /**
     * 打开调整上级单据
     */
    public static void openChgParentBillPage(IFormView view, long versionId, String name) {
        view.showForm(billPage("homs_orgfastchgparent", "orgid", versionId, name, null, null));
    }

    /**
     * 打开信息变更单据
     */
    public static void openChgInfoBillPage(IFormView view, long versionId, String name) {
        view.showForm(billPage("homs_orgfastchginfo", "selectRowId", versionId, name, null, null));
    }

    /**
     * 列表打开第一个所选组织的信息变更单据
     */
    public static void showChangeInfoPage(AbstractFormPlugin plugin, DynamicObject[] orgs) {
        // Uses only the first selected row and its sourcevid, the id of the version in effect, so
        // the array must hold at least one organisation.
        plugin.getView().showForm(billPage("homs_orgfastchginfo", "selectRowId", orgs[0].getLong("sourcevid"),
                orgs[0].getString("name"), plugin, "infochg_callback"));
    }

    private static BillShowParameter billPage(String formId, String param, long versionId, String name,
            AbstractFormPlugin plugin, String actionId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // The version id is passed as a string under the parameter name each target form reads.
        parameter.setCustomParam(param, String.valueOf(versionId));
        parameter.setCaption(String.format(ResManager.loadKDString("行政组织-%s", "AdminorgDetailListPlugin_24",
                "odc-homs-formplugin"), name));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A close callback is registered only when a plugin is given, so the two plain openers get
        // no callback.
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        return parameter;
    }

    /**
     * 打开停用单据，带所选组织（版本 id）
     */
    public static void showDisableInfoPage(AbstractFormPlugin plugin, List<Long> orgIds) {
        showOrgsBill(plugin, "homs_orgfastchgdisable", orgIds, "stopuse_callback");
    }

    /**
     * 打开启用单据，带所选组织（版本 id）
     */
    public static void showEnableInfoPage(AbstractFormPlugin plugin, List<Long> orgIds) {
        showOrgsBill(plugin, "homs_orgfastchgenable", orgIds, "enable_callback");
    }

    private static void showOrgsBill(AbstractFormPlugin plugin, String formId, List<Long> orgIds, String actionId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // The id list is passed as the list under the selectRowIds key, and the plugin gets the
        // result under the given action id when the page closes.
        parameter.setCustomParam("selectRowIds", orgIds);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开组织的部门负责人设置
     */
    public static void showDeptLeaderSet(AbstractFormPlugin plugin, Long orgBoId) {
        // The current record is loaded by boid for its HR organisation id and name, which the
        // setup page and caption need.
        DynamicObject org = new HRBaseServiceHelper(ADMINORG).loadSingle(orgBoId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("homs_chargepersonset");
        parameter.setCustomParam("adminorg", String.valueOf(orgBoId));
        parameter.setCustomParam("org", String.valueOf(org.getLong("org.id")));
        // Fixes the structure project to the administrative organisation structure.
        parameter.setCustomParam("structproject", String.valueOf(AdminOrgConstants.ADMINORG_STRUCT));
        parameter.setCaption(String.format(ResManager.loadKDString("%1$s-部门负责人设置", "AdminorgDetailListPlugin_36",
                "odc-homs-formplugin"), org.getString("name")));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开操作说明
     */
    public static void showOperateStepsPage(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("homs_orgoperatesteps");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 打开机构负责人导入
     */
    public static void showChargePersonImportPage(AbstractFormPlugin plugin) {
        showChargePersonImport(plugin, "homs_chargepersonimport");
    }

    /**
     * 打开机构负责人导入记录
     */
    public static void showChargePersonImportDetail(AbstractFormPlugin plugin) {
        showChargePersonImport(plugin, "homs_chargepersonimportlog");
    }

    private static void showChargePersonImport(AbstractFormPlugin plugin, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Both import pages work on charge-person data.
        parameter.setCustomParam("billFormId", "hrpi_chargeperson");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(parameter);
    }

    /**
     * 订正前的校验：只能选一个组织，组织没有正在执行的操作任务
     */
    public static boolean listCheckRevise(IFormView view, DynamicObject[] orgs) {
        // Anything but exactly one selected row is refused, including an empty selection.
        if (orgs.length != 1) {
            view.showTipNotification(ResManager.loadKDString("只能选择一条数据。", "AdminorgDetailListPlugin_10",
                    "odc-homs-formplugin"));
            return false;
        }
        return checkOrgOperateTask(Arrays.asList(orgs[0].getLong("boid")), view, true);
    }

    /**
     * 打开组织的历史版本订正页面（新页签）
     */
    public static void showRevisePage(AbstractFormPlugin plugin, Long versionId, String name) {
        DynamicObject version = getOrgDyById(versionId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("homs_adminorgrevise");
        // The boid is read from the version record; the page gets the boid as a string and the
        // version id as a Long.
        parameter.setCustomParam("orgBoId", String.valueOf(version.getLong("boid")));
        parameter.setCustomParam("versionId", versionId);
        parameter.setCaption(String.format(ResManager.loadKDString("行政组织-%s", "AdminorgDetailListPlugin_24",
                "odc-homs-formplugin"), name));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开日志列表（新页签）：所选组织（idField）的、用户有权的人力组织（orgField）下的日志；
     * 所选组织的 id 以字符串交给列表（AdminOrgReviseLogHelper.getSelectOrgIds）
     */
    public static void showLogPage(String billFormId, IFormView view, List<Long> ids, String idField, String orgField) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The selected ids reach the list twice: as strings in a custom parameter and as an in
        // filter on idField.
        parameter.setCustomParam(AdminOrgReviseLogConstants.SELECT_ORG_IDS,
                ids.stream().map(String::valueOf).collect(Collectors.toList()));
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter(idField, "in", ids));
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        // The HR permission filter is added on orgField only when the user lacks access to all
        // organisations.
        if (!hrPermOrg.hasAllOrgPerm()) {
            filters.add(new QFilter(orgField, "in", hrPermOrg.getHasPermOrgs()));
        }
        view.showForm(parameter);
    }

    /**
     * 修订前的校验：所修订的版本未被他人修订替换，组织没有正在执行的操作任务、不在未生效的单据中
     */
    public static boolean checkReviseBefore(IFormView view, Long orgBoId, Long versionId) {
        DynamicObject version = getOrgDyById(versionId);
        // A missing version or one in the revised status means someone else has changed the
        // history; the message names the organisation from its current record, or an empty name if
        // that is gone too.
        if (version == null || REVISED.equals(version.getString("datastatus"))) {
            DynamicObject org = getOrgDyById(orgBoId);
            view.showTipNotification(ResManager.loadKDString("“%s”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。",
                    "AdminorgDetailListPlugin_25", "odc-homs-formplugin", org == null ? "" : org.getString("name")));
            return false;
        }
        // The && stops at the first failed check, so at most one tip is shown.
        return checkOrgOperateTask(Arrays.asList(orgBoId), view, true) && checkOrgBillStatus(orgBoId, view);
    }

    /**
     * 字段说明：HR 通用服务为该页面字段配置的提示
     */
    public static void setTips(String field, IFormView view, String entity) {
        List<String> prompts = HRCSRPCServiceHelper.queryPromptForString(view, entity, field);
        // Only the first configured prompt is shown, as hover text with an icon; without prompts
        // the field gets no tip.
        if (prompts != null && !prompts.isEmpty()) {
            Tips tips = new Tips();
            tips.setContent(new LocaleString(prompts.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setShowIcon(true);
            // The control for the field must support tips for this cast.
            TipsSupport control = view.getControl(field);
            control.addTips(tips);
        }
    }
}

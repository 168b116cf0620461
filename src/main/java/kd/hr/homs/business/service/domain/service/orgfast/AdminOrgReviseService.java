/*
 * Backs the admin org revise page. getHisVersions supplies the versions newest first, and
 * customControlData pushes them into the page's custom control and caches the id of the version in
 * effect. revise compares the page record with the stored version field by field through pageValue
 * and plain, then writes the org version. It then lets reviseTypeInfo handle each type entity in
 * department, company, group order. All of these append rows to one detail list, which saveLog
 * turns into a single log.
 */
package kd.hr.homs.business.service.domain.service.orgfast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableMap;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.homs.business.service.repository.HOMSAdminOrgRepository;
import kd.hr.homs.common.constants.fastchg.AdminOrgReviseLogConstants;

/**
 * 行政组织修订：组织的历史版本、修订页面版本控件的数据，以及保存修订。
 * 修订一个版本时，以修订后的数据生成新版本替换它：原版本的 datastatus 置为 -2（留作修订日志的修订前记录），
 * 新版本沿用其生效区间与状态；修订的是当前生效版本时，当前记录随之更新，sourcevid 指向新版本，
 * 改了上级时组织在行政架构中的位置随之调整。
 * 类型信息（部门、公司、集团）改动的字段同样以新记录替换原记录。每个改动的字段记一条修订明细（实体，修订前、后的记录 id）。
 */
public class AdminOrgReviseService {

    private static final String ADMINORG = "haos_adminorgdetail";
    private static final String CUSTOM_CONTROL_AP = "customcontrolap";

    /** 不随修订改变的字段：标识、版本与状态 */
    private static final Set<String> SYSTEM_FIELDS = new HashSet<>(Arrays.asList("id", "boid", "sourcevid",
            "iscurrentversion", "datastatus", "initstatus", "status", "enable", "bsed", "bsled", "disabledate",
            "modifytime", "structnumber"));

    /** 页面上为其他版本（按日期取的版本）的组织字段，存为组织的 boid */
    private static final Set<String> ORG_FIELDS = new HashSet<>(Arrays.asList("parentorg", "belongcompany"));

    /** 类型信息（部门、公司、集团）的实体与修订页面上它们的字段 */
    private static final Map<String, List<String>> TYPE_FIELDS = ImmutableMap.of(
            "haos_adminorgdepartment", Collections.singletonList("departmenttype"),
            "haos_adminorgcompany", Arrays.asList("companytype", "industrytype"),
            "haos_adminorggroup", Arrays.asList("groupvision", "groupmission"));

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(ADMINORG);

    /**
     * 组织的历史版本，生效日期从新到旧
     */
    public DynamicObject[] getHisVersions(Long orgBoId) {
        // boid is fetched so that customControlData can find the current record from the first
        // version.
        return HOMSAdminOrgRepository.getInstance().getDynamicObjectArrOrderDesc(orgBoId, "id,boid,name,bsed,bsled,datastatus");
    }

    /**
     * 把版本列表与所选版本交给版本控件，并记下当前生效版本（页面缓存 currentVersionId）
     */
    public void customControlData(DynamicObject[] versions, String selectedId, IFormView view, String eventName,
            String eventStatus) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Object>> items = new ArrayList<>(versions.length);
        for (DynamicObject version : versions) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", version.getString("id"));
            item.put("name", version.getString("name"));
            item.put("bsed", version.getDate("bsed") == null ? null : dateFormat.format(version.getDate("bsed")));
            item.put("bsled", version.getDate("bsled") == null ? null : dateFormat.format(version.getDate("bsled")));
            item.put("datastatus", version.getString("datastatus"));
            items.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("versions", items);
        data.put("selectedId", selectedId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        result.put("code", "200");
        result.put("errorMessage", "");
        result.put("eventName", eventName);
        result.put("eventStatus", eventStatus);
        CustomControl customControl = view.getControl(CUSTOM_CONTROL_AP);
        customControl.setData(result);
        if (versions.length > 0) {
            // The versions belong to one org, so the first one's boid finds the current record.
            // That record's sourcevid names the version now in effect.
            DynamicObject current = HOMSAdminOrgRepository.getInstance().getOrgDyByBoId(versions[0].getLong("boid"));
            if (current != null) {
                // With no versions, or no current record, the cache entry is left untouched, so an
                // earlier value may remain.
                view.getPageCache().put("currentVersionId", current.getString("sourcevid"));
            }
        }
    }

    /**
     * 保存修订页面的数据，返回替换它的新版本的 id；没有改动时不生成新版本，返回原版本 id
     */
    public long revise(DynamicObject revisePage) {
        // The record is loaded twice on purpose. old keeps the stored values for comparison and
        // later becomes the replaced version. revised is a separate copy that receives the page
        // values and the new id.
        DynamicObject old = orgHelper.loadSingle(revisePage.getLong("id"));
        DynamicObject revised = orgHelper.loadSingle(revisePage.getLong("id"));
        // When the page marks a first version without a parent, parentorg is skipped, so an empty
        // page value cannot count as a change.
        boolean noParent = "1".equals(revisePage.getString("isfirstversionnoparent"));
        List<String> changedFields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(ADMINORG).getProperties()) {
            String name = property.getName();
            if (SYSTEM_FIELDS.contains(name) || "parentorg".equals(name) && noParent) {
                continue;
            }
            Object value = pageValue(revisePage, name);
            // plain normalizes both sides. For example, a null and an unchecked false compare
            // equal, and a stored parent record compares by its key against the boid returned by
            // pageValue.
            if (!plain(value).equals(plain(old.get(name)))) {
                revised.set(name, value);
                changedFields.add(name);
            }
        }
        // Loading by the boid gives the record treated as current. It is used only when its
        // sourcevid equals the revised version's id, which means that version is in effect now.
        DynamicObject loaded = orgHelper.loadSingle(old.getLong("boid"));
        DynamicObject current = loaded != null && loaded.getLong("sourcevid") == old.getLong("id") ? loaded : null;
        List<Object[]> details = new ArrayList<>();
        // Stays the old id when nothing on the org itself changed, and that is what the caller
        // gets back even if type info changed.
        long newId = old.getLong("id");
        if (!changedFields.isEmpty()) {
            newId = ORM.create().genLongId(ADMINORG);
            revised.set("id", newId);
            revised.set("sourcevid", newId);
            revised.set("modifytime", new Date());
            old.set("datastatus", "-2");
            List<DynamicObject> saved = new ArrayList<>(Arrays.asList(revised, old));
            if (current != null) {
                // Only changed fields are copied onto the current record, so fields outside the
                // revision keep their current values.
                changedFields.forEach(name -> current.set(name, revised.get(name)));
                current.set("sourcevid", newId);
                current.set("modifytime", revised.get("modifytime"));
                saved.add(current);
            }
            // One save covers the new version, the replaced one and, when present, the current
            // record.
            orgHelper.save(saved.toArray(new DynamicObject[0]));
            // The structure move runs after the save and only for the version in effect, since
            // that version alone decides the org's present place in the structure.
            if (current != null && changedFields.contains("parentorg")) {
                HRMServiceHelper.invokeHRMPService("haos", "IAdminOrgChangeService", "moveStruct",
                        new Object[] {old.getLong("boid"), revised.getLong("parentorg.id")});
            }
            for (String field : changedFields) {
                // Each detail row holds the entity, the field, the replaced id and the new id;
                // saveLog turns these four values into one log entry.
                details.add(new Object[] {ADMINORG, field, old.getLong("id"), newId});
            }
        }
        // Type info is processed even when no org field changed. It receives the old version for
        // its boid and its date range.
        TYPE_FIELDS.forEach((entity, fields) -> reviseTypeInfo(entity, fields, revisePage, old, current, details));
        if (!details.isEmpty()) {
            saveLog(old, details);
        }
        return newId;
    }

    /**
     * 类型信息（部门、公司、集团）上改动的字段：以修订后的值生成在版本区间有效的新记录，替换原记录（datastatus 置为 -2，
     * 留作修订日志的修订前记录），原记录在版本区间之外的部分以原值的副本保留；修订的是当前生效版本时，类型信息的当前记录随之更新
     */
    private static void reviseTypeInfo(String entity, List<String> fields, DynamicObject revisePage,
            DynamicObject version, DynamicObject current, List<Object[]> details) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        // Selects the history type record of this org, not the current one, with status 1 or 2,
        // whose range contains the version's start date.
        QFilter filter = new QFilter("adminorg", "=", version.getLong("boid")).and("iscurrentversion", "=", "0")
                .and("datastatus", "in", Arrays.asList("1", "2")).and("bsed", "<=", version.getDate("bsed"))
                .and("bsled", ">=", version.getDate("bsed"));
        DynamicObject old = helper.loadDynamicObject(filter);
        // A field counts as changed when its page value differs from the stored one, or from null
        // when no record exists. With no record, any non-empty page value is a change.
        List<String> changed = fields.stream().filter(name -> !plain(revisePage.get(name))
                .equals(plain(old == null ? null : old.get(name)))).collect(Collectors.toList());
        if (changed.isEmpty()) {
            return;
        }
        // A second load of the same record gives an independent copy, so marking old as -2 does
        // not touch the revised values.
        DynamicObject revised = old == null ? helper.generateEmptyDynamicObject() : helper.loadDynamicObject(filter);
        List<DynamicObject> saved = new ArrayList<>();
        if (old == null) {
            Arrays.asList("enable", "bsed", "bsled").forEach(name -> revised.set(name, version.get(name)));
            revised.set("adminorg", version.getLong("boid"));
            revised.set("iscurrentversion", "0");
            revised.set("datastatus", "1");
        } else {
            old.set("datastatus", "-2");
            saved.add(old);
            Date start = version.getDate("bsed");
            Date end = version.getDate("bsled");
            // Worked example in day numbers: old covers days 1 to 100 and the version covers 40 to
            // 60. This branch keeps a copy for days 1 to 39, the next branch keeps days 61 to 100,
            // and revised covers 40 to 60.
            if (old.getDate("bsed").before(start)) {
                saved.add(typePart(entity, helper, filter, "bsled", DateUtils.addDays(start, -1)));
            }
            // When old ends on or before the version end, revised keeps old's end date.
            if (old.getDate("bsled").after(end)) {
                saved.add(typePart(entity, helper, filter, "bsed", DateUtils.addDays(end, 1)));
                revised.set("bsled", end);
            }
            revised.set("bsed", start);
        }
        long newId = ORM.create().genLongId(entity);
        revised.set("id", newId);
        DynamicObject typeCurrent = current == null ? null : helper.loadDynamicObject(
                new QFilter("adminorg", "=", version.getLong("boid")).and("iscurrentversion", "=", "1"));
        for (DynamicObject record : Arrays.asList(revised, typeCurrent)) {
            if (record != null) {
                // Both the new history record and the current record take page values, but only
                // for the changed fields.
                changed.forEach(name -> record.set(name, revisePage.get(name)));
                saved.add(record);
            }
        }
        helper.save(saved.toArray(new DynamicObject[0]));
        // With no prior record the before id is 0, so the log detail has no before record to show.
        changed.forEach(name -> details.add(new Object[] {entity, name, old == null ? 0L : old.getLong("id"), newId}));
    }

    /** 原类型记录在修订版本区间之外的部分：原记录的副本，值不变 */
    private static DynamicObject typePart(String entity, HRBaseServiceHelper helper, QFilter filter, String dateField,
            Date date) {
        // A fresh load is used so the part keeps the original status, not the -2 just set on old.
        DynamicObject part = helper.loadDynamicObject(filter);
        part.set("id", ORM.create().genLongId(entity));
        part.set(dateField, date);
        return part;
    }

    private Object pageValue(DynamicObject revisePage, String name) {
        Object value = revisePage.get(name);
        // Page org fields hold a version row, and its boid is what is stored and compared.
        // Example: a picked parent version with boid 100 yields 100L, and boid 0 yields null.
        if (ORG_FIELDS.contains(name) && value instanceof DynamicObject) {
            long boId = ((DynamicObject) value).getLong("boid");
            return boId == 0L ? null : boId;
        }
        return value;
    }

    /** 比较用的值：记录取 id，多语言文本取文本，空值与“否”为空串 */
    private static String plain(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        // Boolean true becomes "true" while false matches null. Numbers compare by their string
        // form, so 1 and 1L are equal.
        return value == null || Boolean.FALSE.equals(value) ? "" : String.valueOf(value);
    }

    /** 修订明细：实体、字段、修订前与修订后的记录 id */
    private void saveLog(DynamicObject old, List<Object[]> changes) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper(AdminOrgReviseLogConstants.REVISE_LOG_ENTITY);
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("adminorgbo", old.getLong("boid"));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        DynamicObjectCollection details = log.getDynamicObjectCollection("entryentity");
        for (Object[] change : changes) {
            DynamicObject detail = details.addNew();
            detail.set("id", ORM.create().genLongId(AdminOrgReviseLogConstants.REVISE_LOG_ENTITY));
            // seq is read after addNew, so numbering starts at 1: the first detail gets 1 and the
            // second gets 2.
            detail.set("seq", details.size());
            detail.set("reviseentityname", change[0]);
            detail.set("revisefieldname", change[1]);
            detail.set("revisebefore", change[2]);
            // reviseafter is a multi-valued field, so the new id goes in as a one-element list.
            detail.set("reviseafter", Collections.singletonList(change[3]));
        }
        log.getDynamicObjectCollection("orgentryentity").addNew().set("beforeorg", old.getLong("id"));
        logHelper.save(new DynamicObject[] {log});
    }
}

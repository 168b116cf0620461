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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.repository.HOMSAdminOrgRepository;
import kd.hr.homs.common.constants.fastchg.AdminOrgReviseLogConstants;

/**
 * 行政组织修订：组织的历史版本、修订页面版本控件的数据，以及保存修订。
 * 修订一个版本时，以修订后的数据生成新版本替换它：原版本的 datastatus 置为 -2（留作修订日志的修订前记录），
 * 新版本沿用其生效区间与状态；修订的是当前生效版本时，当前记录随之更新，sourcevid 指向新版本。
 * 每个改动的字段记一条修订明细（修订前、后的记录 id）。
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

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(ADMINORG);

    /**
     * 组织的历史版本，生效日期从新到旧
     */
    public DynamicObject[] getHisVersions(Long orgBoId) {
        return HOMSAdminOrgRepository.getInstance().getDynamicObjectArrOrderDesc(orgBoId, "id,name,bsed,bsled,datastatus");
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
            DynamicObject current = HOMSAdminOrgRepository.getInstance().getOrgDyByBoId(versions[0].getLong("boid"));
            if (current != null) {
                view.getPageCache().put("currentVersionId", current.getString("sourcevid"));
            }
        }
    }

    /**
     * 保存修订页面的数据，返回替换它的新版本的 id；没有改动时不生成新版本，返回原版本 id
     */
    public long revise(DynamicObject revisePage) {
        DynamicObject old = orgHelper.loadSingle(revisePage.getLong("id"));
        DynamicObject revised = orgHelper.loadSingle(revisePage.getLong("id"));
        boolean noParent = "1".equals(revisePage.getString("isfirstversionnoparent"));
        List<String> changedFields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(ADMINORG).getProperties()) {
            String name = property.getName();
            if (SYSTEM_FIELDS.contains(name) || "parentorg".equals(name) && noParent) {
                continue;
            }
            Object value = pageValue(revisePage, name);
            if (!plain(value).equals(plain(old.get(name)))) {
                revised.set(name, value);
                changedFields.add(name);
            }
        }
        if (changedFields.isEmpty()) {
            return old.getLong("id");
        }
        long newId = ORM.create().genLongId(ADMINORG);
        revised.set("id", newId);
        revised.set("sourcevid", newId);
        revised.set("modifytime", new Date());
        old.set("datastatus", "-2");
        List<DynamicObject> saved = new ArrayList<>(Arrays.asList(revised, old));
        DynamicObject current = orgHelper.loadSingle(old.getLong("boid"));
        if (current != null && current.getLong("sourcevid") == old.getLong("id")) {
            changedFields.forEach(name -> current.set(name, revised.get(name)));
            current.set("sourcevid", newId);
            current.set("modifytime", revised.get("modifytime"));
            saved.add(current);
        }
        orgHelper.save(saved.toArray(new DynamicObject[0]));
        saveLog(old, newId, changedFields);
        return newId;
    }

    private Object pageValue(DynamicObject revisePage, String name) {
        Object value = revisePage.get(name);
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
        return value == null || Boolean.FALSE.equals(value) ? "" : String.valueOf(value);
    }

    private void saveLog(DynamicObject old, long newId, List<String> changedFields) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper(AdminOrgReviseLogConstants.REVISE_LOG_ENTITY);
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("adminorgbo", old.getLong("boid"));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        DynamicObjectCollection details = log.getDynamicObjectCollection("entryentity");
        for (String field : changedFields) {
            DynamicObject detail = details.addNew();
            detail.set("id", ORM.create().genLongId(AdminOrgReviseLogConstants.REVISE_LOG_ENTITY));
            detail.set("seq", details.size());
            detail.set("reviseentityname", ADMINORG);
            detail.set("revisefieldname", field);
            detail.set("revisebefore", old.getLong("id"));
            detail.set("reviseafter", Collections.singletonList(newId));
        }
        log.getDynamicObjectCollection("orgentryentity").addNew().set("beforeorg", old.getLong("id"));
        logHelper.save(new DynamicObject[] {log});
    }
}

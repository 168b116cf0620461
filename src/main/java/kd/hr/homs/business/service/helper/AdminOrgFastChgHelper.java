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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.rpc.HRCSRPCServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.fastchg.AdminOrgReviseLogConstants;

/**
 * 行政组织快速维护的公共方法：变动前的校验、组织数据的读取、页面的默认值与 F7 过滤、打开各维护页面。
 * 行政组织的当前记录 id 与 boid 相同，其 sourcevid 是当前生效版本的 id；版本记录的 iscurrentversion 为 0。
 */
public class AdminOrgFastChgHelper {

    private static final String ADMINORG = "haos_adminorgdetail";
    private static final String BU_FIELD_ITEMS = "buFieldItems";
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
        Map<String, String> items = new HashMap<>();
        for (Object property : view.getModel().getDataEntityType().getProperties()) {
            List<Object> fields = new ArrayList<>(Arrays.asList(property));
            if (property instanceof EntryProp) {
                fields = new ArrayList<>(((EntryProp) property).getItemType().getProperties());
            }
            for (Object field : fields) {
                if (field instanceof BasedataProp && BU_CTRL_ENTITIES.contains(((BasedataProp) field).getBaseEntityId())) {
                    items.put(((BasedataProp) field).getName(), ((BasedataProp) field).getBaseEntityId());
                }
            }
        }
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
        if (orgType != null && isCompany(orgType.getLong("adminorgtypestd.id"))) {
            long orgBoId = data.getLong("adminorg.boid");
            company = orgBoId == 0L ? null : new HRBaseServiceHelper(ADMINORG).loadSingle(orgBoId);
            companyName = data.getString("name");
        } else if (orgType != null && data.getDynamicObject("parentorg") != null) {
            DynamicObject parent = new HRBaseServiceHelper(ADMINORG).loadSingle(data.getLong("parentorg.boid"));
            if (parent != null) {
                company = isCompany(parent.getLong("adminorgtype.adminorgtypestd.id")) ? parent
                        : parent.getDynamicObject("belongcompany");
            }
            companyName = company == null ? null : company.getString("name");
        }
        model.setValue("belongcompany", company == null ? null : company.getLong("id"));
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
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
        filters.add(new QFilter("iscurrentversion", "=", "0"));
        filters.add(new QFilter("bsed", "<=", date));
        filters.add(new QFilter("bsled", ">=", date));
        if (org != null) {
            QFilter orgAndChildren = getOrgAndChildrenFilter(org.getLong("boid"));
            if (orgAndChildren != null) {
                filters.add(orgAndChildren);
            }
        }
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        if (!hrPermOrg.hasAllOrgPerm()) {
            filters.add(BaseDataHelper.getAdminOrgBaseDataFilter(ADMINORG, hrPermOrg.getHasPermOrgs()));
        }
        AuthorizedOrgResult permResult = getOrgAuth(view);
        if (!permResult.isHasAllOrgPerm()) {
            filters.add(new QFilter("boid", "in", permResult.getHasPermOrgs()));
        }
        evt.getFormShowParameter().setCustomParam("searchdate", date);
    }

    /**
     * 组织及其全部下级组织的 boid
     */
    public static List<Long> getOrgAndChildren(Long orgBoId) {
        List<Long> ids = new ArrayList<>();
        if (orgBoId == null || orgBoId == 0L) {
            return ids;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMINORG);
        List<Long> level = Arrays.asList(orgBoId);
        while (!level.isEmpty() && ids.size() < 100000) {
            ids.addAll(level);
            List<Long> next = new ArrayList<>();
            QFilter filter = new QFilter("parentorg", "in", level).and("iscurrentversion", "=", "1");
            for (DynamicObject child : helper.queryOriginalCollection("id", filter.toArray())) {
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
     * 打开日志列表（新页签）：所选组织（idField）的、用户有权的人力组织（orgField）下的日志；
     * 所选组织的 id 以字符串交给列表（AdminOrgReviseLogHelper.getSelectOrgIds）
     */
    public static void showLogPage(String billFormId, IFormView view, List<Long> ids, String idField, String orgField) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam(AdminOrgReviseLogConstants.SELECT_ORG_IDS,
                ids.stream().map(String::valueOf).collect(Collectors.toList()));
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter(idField, "in", ids));
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        if (!hrPermOrg.hasAllOrgPerm()) {
            filters.add(new QFilter(orgField, "in", hrPermOrg.getHasPermOrgs()));
        }
        view.showForm(parameter);
    }

    /**
     * 组织（boid 或版本 id）存在正在执行的组织操作任务时提示，返回 false
     */
    public static boolean checkOrgOperateTask(List<Long> orgIds, IFormView view, boolean single) {
        Map<Long, String> names = new HashMap<>();
        QFilter orgFilter = new QFilter("id", "in", orgIds);
        for (DynamicObject org : new HRBaseServiceHelper(ADMINORG).query("id,boid,name", orgFilter.toArray())) {
            names.put(org.getLong("boid"), org.getString("name"));
        }
        QFilter taskFilter = new QFilter("adminorgid", "in", names.keySet())
                .and("savestatus", "in", Arrays.asList(TASK_PROCESSING, TASK_RESTARTED));
        DynamicObject[] tasks = new HRBaseServiceHelper("homs_orgoperatetask").query("id,adminorgid", taskFilter.toArray());
        if (tasks.length == 0) {
            return true;
        }
        List<String> running = new ArrayList<>();
        for (DynamicObject task : tasks) {
            running.add("“" + names.get(task.getLong("adminorgid.id")) + "”");
        }
        view.showTipNotification(ResManager.loadKDString(single ? "%s存在正在执行的操作任务，请等待任务完成后再操作。"
                : "%s存在正在执行的操作任务，请等待任务完成后再选择。", "AdminOrgFastChgHelper_0", "odc-homs-business",
                String.join("、", running)));
        return false;
    }

    /**
     * 组织在未生效的组织变动单据中时提示，返回 false
     */
    public static boolean checkOrgBillStatus(long orgBoId, IFormView view) {
        for (OrgBatchCheckDto dto : OrgBatchBillCheckHelper.queryBillOrgList()) {
            if (dto.getOrgBoId() != null && dto.getOrgBoId() == orgBoId) {
                view.showTipNotification(String.format(ResManager.loadKDString("“%1$s”已存在单据“%2$s”的“%3$s”中,请先等单据生效后再操作。",
                        "AdminorgDetailListPlugin_12", "odc-homs-formplugin"), dto.getName(), dto.getBillNo(),
                        dto.getChangeTypeId()));
                return false;
            }
        }
        return true;
    }

    /**
     * 行政组织版本的完整数据
     */
    public static DynamicObject getOrgDyById(Long versionId) {
        return new HRBaseServiceHelper(ADMINORG).loadSingle(versionId);
    }

    /**
     * 修订前的校验：所修订的版本未被他人修订替换，组织没有正在执行的操作任务、不在未生效的单据中
     */
    public static boolean checkReviseBefore(IFormView view, Long orgBoId, Long versionId) {
        DynamicObject version = getOrgDyById(versionId);
        if (version == null || REVISED.equals(version.getString("datastatus"))) {
            DynamicObject org = getOrgDyById(orgBoId);
            view.showTipNotification(ResManager.loadKDString("“%s”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。",
                    "AdminorgDetailListPlugin_25", "odc-homs-formplugin", org == null ? "" : org.getString("name")));
            return false;
        }
        return checkOrgOperateTask(Arrays.asList(orgBoId), view, true) && checkOrgBillStatus(orgBoId, view);
    }

    /**
     * 字段说明：HR 通用服务为该页面字段配置的提示
     */
    public static void setTips(String field, IFormView view, String entity) {
        List<String> prompts = HRCSRPCServiceHelper.queryPromptForString(view, entity, field);
        if (prompts != null && !prompts.isEmpty()) {
            Tips tips = new Tips();
            tips.setContent(new LocaleString(prompts.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setShowIcon(true);
            TipsSupport control = view.getControl(field);
            control.addTips(tips);
        }
    }
}

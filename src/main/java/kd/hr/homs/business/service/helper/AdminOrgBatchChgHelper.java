package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;

/**
 * 行政组织批量调整的公共方法：组织读取、F7 过滤、页面按组织类型显示、字段联动与架构项目分录。
 */
public class AdminOrgBatchChgHelper {

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");

    /** 行政组织架构的架构项目 */
    private static final Long ADMIN_STRUCT_PROJECT = 1010L;

    /** 编码规则参数与页面字段 */
    private static final String[][] CODE_RULE_FIELDS = {{"orgtype", "adminorgtype"}, {"adminorglayer", "adminorglayer"},
            {"adminorgfunction", "adminorgfunction"}, {"companyarea", "companyarea"}, {"parent", "parentorg"},
            {"company", "belongcompany"}, {"city", "city"}, {"workplace", "workplace"}, {"companytype", "companytype"},
            {"departmenttype", "departmenttype"}, {"safelevel", "safelevel"}, {"safetype", "safetype"}, {"org", "org"}};

    private AdminOrgBatchChgHelper() {
    }

    /**
     * 当前用户有权的行政组织
     */
    public static AuthorizedOrgResult getOrgAuth(IFormView view) {
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(view.getEntityId());
        return new AuthorizedOrgResult(permOrg.hasAllOrgPerm(), permOrg.getHasPermOrgs());
    }

    /**
     * 调整组织的 F7：当前版本且已启用的组织，不含本单中停用的组织
     */
    public static void filterF7Org(IFormView view, BeforeF7SelectEvent evt, QFilter extraFilter) {
        QFilter filter = new QFilter("iscurrentversion", "=", "1").and("enable", "=", "1");
        IFormView billView = OrgChgUtil.getView(view);
        if (billView != null) {
            List<Long> disabled = new ArrayList<>();
            billView.getModel().getEntryEntity("entryentity_disable")
                    .forEach(row -> disabled.add(row.getLong("disable_adminorg.boid")));
            filter.and("boid", "not in", disabled);
        }
        evt.getCustomQFilters().add(filter);
        if (extraFilter != null) {
            evt.getCustomQFilters().add(extraFilter);
        }
    }

    /**
     * 组织及其全部下级组织（boid）
     */
    public static List<Long> getOrgAndChildren(Long orgId) {
        List<Long> orgIds = new ArrayList<>();
        if (orgId == null || orgId == 0L) {
            return orgIds;
        }
        orgIds.add(orgId);
        for (int i = 0; i < orgIds.size(); i++) {
            QFilter filter = new QFilter("parentorg", "=", orgIds.get(i)).and("iscurrentversion", "=", "1");
            ADMIN_ORG_HELPER.queryOriginalCollection("boid", filter.toArray()).forEach(child -> {
                if (!orgIds.contains(child.getLong("boid"))) {
                    orgIds.add(child.getLong("boid"));
                }
            });
        }
        return orgIds;
    }

    /**
     * 变动原因 F7：所选变动场景下、本业务单元可用的原因，showDisabled 不为 true 时只取启用的
     */
    public static void setChangeReasonF7Filter(BeforeF7SelectEvent evt, IDataModel model, String prefix,
            Boolean showDisabled) {
        DynamicObject scene = (DynamicObject) model.getValue(prefix + "changescene");
        List<Long> reasonIds = new ArrayList<>();
        if (scene != null) {
            scene.getDynamicObjectCollection("changereason").forEach(r -> reasonIds.add(r.getLong("fbasedataid.id")));
        }
        evt.getCustomQFilters().add(new QFilter("id", "in", reasonIds));
        DynamicObject org = (DynamicObject) model.getValue(prefix + "org");
        if (org != null) {
            evt.getCustomQFilters().add(BaseDataHelper.getBaseDataFilter("haos_orgchangereason", org.getLong("id")));
        }
        if (!Boolean.TRUE.equals(showDisabled)) {
            evt.getCustomQFilters().add(new QFilter("enable", "=", "1"));
        }
    }

    /**
     * 城市 F7：所选国家地区下的城市
     */
    public static void setCityF7Filter(BeforeF7SelectEvent evt, IDataModel model, String areaField) {
        DynamicObject area = (DynamicObject) model.getValue(areaField);
        if (area != null) {
            evt.getCustomQFilters().add(new QFilter("country", "=", area.getLong("id")));
        }
    }

    /**
     * 协作组织 F7：不含组织自身及分录中已选的协作组织
     */
    public static void setCoopOrgTeamFilter(BeforeF7SelectEvent evt, IFormView view, String entity, String field) {
        DynamicObject data = view.getModel().getDataEntity(true);
        List<Long> excluded = new ArrayList<>();
        excluded.add(data.getLong("adminorg.boid"));
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(field) != null) {
                data.getDynamicObjectCollection(property.getName()).forEach(row -> excluded.add(row.getLong(field + ".boid")));
            }
        }
        evt.getCustomQFilters().add(new QFilter("boid", "not in", excluded));
    }

    /**
     * 上级组织 F7：不含组织自身、其下级及本单中停用的组织
     */
    public static void setParentFilter(IFormView billView, DynamicObject adminOrg, BeforeF7SelectEvent evt) {
        List<Long> excluded = adminOrg == null ? new ArrayList<>() : getOrgAndChildren(adminOrg.getLong("boid"));
        if (billView != null) {
            billView.getModel().getEntryEntity("entryentity_disable")
                    .forEach(row -> excluded.add(row.getLong("disable_adminorg.boid")));
        }
        evt.getCustomQFilters().add(new QFilter("boid", "not in", excluded));
    }

    /**
     * 上级组织 F7 按组织类型过滤：集团不能挂在公司、部门下，公司不能挂在部门下
     */
    public static void setOrgTypeFilter(BeforeF7SelectEvent evt, DynamicObject orgType) {
        long std = orgType == null ? 0L : orgType.getLong("adminorgtypestd.id");
        if (std == 1010L) {
            evt.getCustomQFilters().add(new QFilter("adminorgtype.adminorgtypestd", "not in", Arrays.asList(1020L, 1040L)));
        } else if (std == 1020L) {
            evt.getCustomQFilters().add(new QFilter("adminorgtype.adminorgtypestd", "not in", Collections.singletonList(1040L)));
        }
    }

    /**
     * 按组织类型显示集团、公司、部门信息面板
     */
    public static void setOrgInfoViewByType(Long stdTypeId, IFormView view) {
        view.setVisible(stdTypeId == 1010L, "groupinfo");
        view.setVisible(stdTypeId == 1010L || stdTypeId == 1020L, "companyinfo");
        view.setVisible(stdTypeId == 1040L, "departmentinfo");
    }

    /**
     * 按组织类型显示锚点控件的集团、公司、部门项
     */
    public static void anchorCtlByType(int stdTypeId, IFormView view) {
        view.setVisible(stdTypeId == 1010, "anchor_group");
        view.setVisible(stdTypeId == 1010 || stdTypeId == 1020, "anchor_company");
        view.setVisible(stdTypeId == 1040, "anchor_department");
    }

    /**
     * 架构项目分录：组织在行政组织架构以外的架构项目中的上级；orgChange 为假且已有分录时保留
     */
    public static void setStructProjectEntry(IFormView view, boolean orgChange, boolean batch) {
        IDataModel model = view.getModel();
        if (!orgChange && model.getEntryRowCount("struct_project_entry") > 0) {
            return;
        }
        model.deleteEntryData("struct_project_entry");
        // 批量调整的卡片用 orgid 记组织，其他页面用 adminorg
        long boId = batch ? model.getDataEntity().getLong("orgid") : model.getDataEntity().getLong("adminorg.boid");
        QFilter filter = new QFilter("adminorg", "=", boId).and("structproject", "!=", ADMIN_STRUCT_PROJECT)
                .and("iscurrentversion", "=", "1");
        for (DynamicObject struct : new HRBaseServiceHelper("haos_adminorgstruct").loadDynamicObjectArray(filter.toArray())) {
            int row = model.createNewEntryRow("struct_project_entry");
            model.setValue("struct_project", struct.getLong("structproject.id"), row);
            model.setValue("struct_parent_org", struct.getLong("parentorg.id"), row);
        }
    }

    /**
     * 已保存的调整行没有架构项目分录时，按组织补上
     */
    public static void setStructView(IFormView view) {
        setStructProjectEntry(view, false, true);
    }

    /**
     * 去掉没有上级组织的架构项目分录行
     */
    public static void delNoneStructParent(IFormView view) {
        IDataModel model = view.getModel();
        for (int row = model.getEntryRowCount("struct_project_entry") - 1; row >= 0; row--) {
            if (model.getValue("struct_parent_org", row) == null) {
                model.deleteEntryRow("struct_project_entry", row);
            }
        }
    }

    /**
     * 架构项目中的上级改变：更新该行的长名称
     */
    public static void structProjectChg(IFormView view, PropertyChangedArgs e) {
        int row = e.getChangeSet()[0].getRowIndex();
        DynamicObject parent = (DynamicObject) e.getChangeSet()[0].getNewValue();
        String longName = parent == null ? null
                : OrgBatchBillHelper.getOrgLongName(parent.getLong("id"), new Date(), null) + "_"
                        + view.getModel().getDataEntity().getString("name");
        view.getModel().setValue("struct_long_name", longName, row);
    }

    /**
     * 架构项目中上级组织的 F7：已挂在该行架构项目中的组织
     */
    public static void showStructParentOrgF7(BeforeF7SelectEvent evt, IFormView view) {
        long structProject = view.getModel().getEntryEntity("struct_project_entry").get(evt.getRow())
                .getLong("struct_project.id");
        List<Long> boIds = new ArrayList<>();
        QFilter filter = new QFilter("structproject", "=", structProject).and("iscurrentversion", "=", "1");
        new HRBaseServiceHelper("haos_adminorgstruct").queryOriginalCollection("adminorg", filter.toArray())
                .forEach(struct -> boIds.add(struct.getLong("adminorg")));
        evt.getCustomQFilters().add(new QFilter("boid", "in", boIds));
    }

    /**
     * 上级组织改变：带出上级的长名称
     */
    public static void propChgForParentOrg(IFormView view, DynamicObject newParent, String prefix, int row) {
        Date modifyTime = null;
        IFormView billView = OrgChgUtil.getView(view);
        if (billView != null) {
            modifyTime = billView.getModel().getDataEntity().getDate("modifytime");
        }
        String longName = newParent == null ? null : OrgBatchBillHelper.getOrgLongName(newParent.getLong("id"), modifyTime, null);
        view.getModel().setValue(prefix + "parentorg_name", longName, row);
    }

    /**
     * 国家地区改变：清空不属于它的城市和工作地点
     */
    public static void propChgForCountryArea(PropertyChangedArgs e, IDataModel model, DynamicObject workplace,
            String prefix) {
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
     * 城市改变：国家地区为空时带出城市所在的，清空不在该城市的工作地点
     */
    public static void propChgForCity(PropertyChangedArgs e, IDataModel model, DynamicObject workplace, String prefix) {
        DynamicObject city = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (city != null && model.getValue(prefix + "companyarea") == null) {
            model.setValue(prefix + "companyarea", city.getLong("country.id"));
        }
        if (workplace != null && (city == null || workplace.getLong("city.id") != city.getLong("id"))) {
            model.setValue(prefix + "workplace", null);
        }
    }

    /**
     * 行政组织（含组织类型、上级与扩展字段）
     */
    public static DynamicObject getOrgDyById(Long orgId) {
        return ADMIN_ORG_HELPER.loadSingle(orgId);
    }

    public static DynamicObject getDepartment(long boId) {
        return new HRBaseServiceHelper("haos_adminorgdept").loadDynamicObject(new QFilter("adminorg", "=", boId));
    }

    public static DynamicObject getCompany(long boId) {
        return new HRBaseServiceHelper("haos_adminorgcompany").loadDynamicObject(new QFilter("adminorg", "=", boId));
    }

    public static DynamicObject getGroup(long boId) {
        return new HRBaseServiceHelper("haos_adminorggroup").loadDynamicObject(new QFilter("adminorg", "=", boId));
    }

    /**
     * 组织当前的协作关系
     */
    public static DynamicObject[] getOldOrgCoopArr(long boId) {
        QFilter filter = new QFilter("orgteam", "=", boId).and("iscurrentversion", "=", "1");
        return new HRBaseServiceHelper("haos_orgteamcooprel").loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 组织的当前版本 id，单据上的上级组织引用它
     */
    public static Long getHisId(Long boId) {
        QFilter filter = new QFilter("boid", "=", boId).and("iscurrentversion", "=", "1");
        DynamicObject org = ADMIN_ORG_HELPER.queryOne("id", filter.toArray());
        return org == null ? null : org.getLong("id");
    }

    public static DynamicObject[] getOrgDyCollectionByIds(List<Long> orgIds) {
        return ADMIN_ORG_HELPER.loadDynamicObjectArray(new QFilter("id", "in", orgIds).toArray());
    }

    /**
     * 单据中该变动类型分录的下一个序号
     */
    public static int getEntrySeq(IDataModel billModel, Long changeTypeId) {
        for (BillEntryHelperEnum entry : BillEntryHelperEnum.values()) {
            if (entry.getChangeTypeId().equals(changeTypeId)) {
                return billModel.getEntryRowCount(entry.getEntryKey()) + 1;
            }
        }
        return 1;
    }

    /**
     * 批量调整单中信息调整、上级调整与停用分录的行，按组织 boid
     */
    public static Map<Long, DynamicObject> getEntryInfoMap(IFormView view) {
        Map<Long, DynamicObject> entryMap = new HashMap<>(16);
        IFormView billView = OrgChgUtil.getView(view);
        if (billView == null) {
            return entryMap;
        }
        DynamicObject bill = billView.getModel().getDataEntity(true);
        for (BillEntryHelperEnum entry : Arrays.asList(BillEntryHelperEnum.INFO, BillEntryHelperEnum.PARENT,
                BillEntryHelperEnum.DISABLE)) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry.getEntryKey())) {
                entryMap.put(row.getLong(entry.getPrefix() + "_adminorg.boid"), row);
            }
        }
        return entryMap;
    }

    /**
     * 编码规则的参数对象（haos_adminorghr），取自页面数据
     */
    public static DynamicObject getAdminorgHrDy(DynamicObject formData) {
        DynamicObject adminorgHr = new HRBaseServiceHelper("haos_adminorghr").generateEmptyDynamicObject();
        for (String[] field : CODE_RULE_FIELDS) {
            if (formData.containsProperty(field[1])) {
                adminorgHr.set(field[0], formData.get(field[1]));
            }
        }
        return adminorgHr;
    }
}

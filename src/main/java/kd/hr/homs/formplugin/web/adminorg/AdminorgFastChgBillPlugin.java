/*
 * Drives the single-organization change bill form, which serves the add entity
 * "homs_orgfastchgadd", the info entity "homs_orgfastchginfo" and related forms. beforeBindData
 * prepares the page: it disables the change reason, attaches hover tips and gives the bill a
 * persistent entry id. registerListener hooks F7 lookups, and beforeF7Select then narrows each
 * lookup from current model values. propertyChanged cascades field edits; a new parent org runs a
 * chain of checks that clears the parent again on the first failure. After a successful save,
 * afterDoOperation opens the saved organization's detail page and asks a tree-list parent page to
 * refresh. Deleting cooperation rows is a two-step flow through a confirm box whose answer arrives
 * in confirmCallBack under the id "del_rows".
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.rpc.HRCSRPCServiceHelper;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * Acts both as the form plugin and as the listener it registers on base data fields, so every F7
 * lookup on this form is routed through beforeF7Select.
 */
public class AdminorgFastChgBillPlugin extends AbstractFormPlugin implements ClickListener,
        BeforeF7SelectListener {

    /**
     * Field keys that receive hover tips in setTips; the prompts are looked up under entity
     * "homs_batchorgentity", and a key with no control on the current form is skipped.
     */
    private static final String[] TIPS_ARR = new String[]{"changereason", "adminorg", "adminorgtype", "establishmentdate", "corporateorg", "index"};

    /**
     * Base data fields whose lookups require the "org" field to be filled first (beforeF7Select
     * cancels the lookup otherwise). registerListener casts each of these to BasedataEdit without
     * a null check, so every form using this plugin must contain all of them.
     */
    private static final Set<String> BASE_ARR = Sets.newHashSet("changescene", "changereason",
            "adminorgtype", "corporateorg", "belongcompany", "adminorglayer", "adminorgfunction",
            "companytype", "departmenttype", "coopreltyp", "safelevel", "safetype");
    /**
     * 上级组织类型ID : 可选的组织类型
     */
    public static final Map<Long, Collection<Long>> ADMIN_ORG_TYPE_MAP = new HashMap<Long, Collection<Long>>() {
        {
            put(AdminOrgType.REGION.getId(),
                    Arrays.asList(AdminOrgType.GROUP.getId(), AdminOrgType.REGION.getId(),
                            AdminOrgType.DEPARTMENT.getId(), AdminOrgType.COMPANY.getId()));
            put(AdminOrgType.COMPANY.getId(), Arrays.asList(AdminOrgType.REGION.getId(),
                    AdminOrgType.DEPARTMENT.getId(), AdminOrgType.COMPANY.getId()));
            // A department parent allows the fewest child types: only region and department, so a
            // company cannot be placed under a department.
            put(AdminOrgType.DEPARTMENT.getId(), Arrays.asList(AdminOrgType.REGION.getId(),
                    AdminOrgType.DEPARTMENT.getId()));
            put(AdminOrgType.GROUP.getId(),
                    Arrays.asList(AdminOrgType.GROUP.getId(), AdminOrgType.REGION.getId(),
                            AdminOrgType.DEPARTMENT.getId(), AdminOrgType.COMPANY.getId()));
        }
    };

    /**
     * The order of steps matters: the business-unit field info is set first, then tips and the
     * entry id. The data-changed flag is reset last so that the values set here do not count as
     * user edits when the form is closed.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Populates business-unit field items on the view before any other defaults are applied.
        AdminOrgFastChgHelper.getBUFieldItemInfo(getView());
        //未选择变动场景时禁用变动原因
        if(Objects.isNull(this.getModel().getValue("changescene"))){
            this.getView().setEnable(false, "changereason");
        }
        setTips();
        // The id is generated only while it is still zero, so a reopened bill keeps its id.
        // afterDoOperation later uses this id to find the saved entry row in
        // "homs_batchorgentity".
        if (getModel().getDataEntity().getLong("entryid") == 0) {
            // 分录id
            long entryId = ORM.create().genLongId("homs_batchorgentity");
            getModel().setValue("entryid", entryId);
        }
        // The save button is made visible on every form; the belong-company field is hidden only
        // on the add form.
        this.getView().setVisible(true, new String[]{"bar_save"});
        if (this.getView().getEntityId().equals("homs_orgfastchgadd")) {//新增不显示归属公司
            this.getView().setVisible(false, new String[]{"belongcompany"});
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        DynamicObject workplace = this.getModel().getDataEntity().getDynamicObject("workplace");
        switch (fieldKey) {
            case "changescene":
                // Clears the old reason first so that a reason from the previous scene never
                // survives a scene change, even when the new scene is empty.
                getModel().setValue("changereason", null);
                // For a non-empty scene the reason field is unlocked and its choices are computed.
                // The code takes the reason ids listed on the scene, then keeps those that pass
                // the base data filter for the current "org" and have enable = "1". This branch
                // assumes "org" is already set.
                if (Objects.nonNull(e.getChangeSet()[0].getNewValue())) {
                    this.getView().setEnable(true, "changereason");
                    Set<Long> changeReasonSet = ((DynamicObject) e.getChangeSet()[0]
                            .getNewValue()).getDynamicObjectCollection("changereason").stream().
                            map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
                    DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in",
                            changeReasonSet), BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject) this.getModel().getValue("org")).getLong("id")), new QFilter("enable", "=", "1")});
                    // A reason is prefilled only when exactly one remains. For example, a scene
                    // lists three reasons and two are disabled: one remains, so it is set. If two
                    // remain, the user must choose.
                    if (dynamicObjects.length == 1) {
                        getModel().setValue("changereason", dynamicObjects[0]);
                    }
                }
                break;
            case "companyarea":
                //国内职场<>国内城市<>国内地区 联动
                AdminOrgBatchChgHelper.propChgForCountryArea(e, this.getModel(), workplace, "");
                break;
            case "city":
                //地点<>国内城市<>国内地区 联动
                AdminOrgBatchChgHelper.propChgForCity(e, this.getModel(), workplace, "");
                break;
            case "parentorg":
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                propChgForParentOrg(newValue);
                break;
            // Keeps index within 1 to 99999. A cleared index is refilled from siblings when a
            // parent exists. For an out-of-range value, such as 0 or 100000, a tip is shown and
            // the index is reset to the sibling default, or to 1 when there is no parent. A
            // cleared index with no parent stays empty.
            case "index":
                if (e.getChangeSet()[0].getNewValue() == null
                        && this.getModel().getDataEntity().get("parentorg") != null) {
                    setIndex(this.getModel().getDataEntity().getDynamicObject("parentorg"));
                }
                if (e.getChangeSet()[0].getNewValue() != null && (((Integer) e.getChangeSet()[0].getNewValue()) < 1
                        || ((Integer) e.getChangeSet()[0].getNewValue()) > 99999)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u8f93\u51651-99999\u7684\u6574\u6570\u3002", "AdminorgFastChgPlugin_3", "odc-homs-formplugin"));
                    if (this.getModel().getDataEntity().get("parentorg") != null) {
                        setIndex(this.getModel().getDataEntity().getDynamicObject("parentorg"));
                    } else {
                        getModel().setValue("index", "1");
                    }
                }
                break;
            case "struct_parent_org":
                // Structure-project parent changes are handled entirely by the helper.
                AdminOrgFastChgHelper.structProjectChg(getView(), e);
                break;
            default:
        }
    }

    /**
     * Runs the checks on a new parent org in a fixed order. Each rejection shows a tip, sets
     * parentorg back to null and returns. That setValue re-enters propertyChanged with a null
     * value, which in turn clears parentorg_name.
     */
    private void propChgForParentOrg(DynamicObject newValue) {
        String entityId = this.getView().getEntityId();
        // The info form only displays the parent, so no defaults or checks apply there.
        if (entityId.equals("homs_orgfastchginfo")) {
            return;
        }
        if (newValue == null) {
            getModel().setValue("parentorg_name", null);
            return;
        }
        // Business unit used for the system-parameter lookups below; it falls back to the fixed id
        // 100000L when "org" is empty.
        Long buOrgId = ((DynamicObject) this.getModel().getValue("org")) != null
                ? ((DynamicObject) this.getModel().getValue("org")).getLong("id") : 100000L;
        // 默认法人组织
        setCorporateOrg(newValue);
        Long adminOrgId = newValue.getLong("id");//上级行政组织id
        Date modifyTime = getModel().getDataEntity().getDate("modifytime");// 生效日期
        // 上级行政组织“组织名称-中文长名称”格式
        String orgLongName = OrgBatchBillHelper.getOrgLongName(adminOrgId, modifyTime, null);
        long parentOrgBoid = newValue.getLong("boid");//上级行政组织boid
        long parentOrgId = newValue.getLong("id");//上级行政组织id

        // 默认顺序号
        setIndex(newValue);
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Status is read from the current version of the parent's boid, not from the record the
        // user picked, so a later disablement is detected.
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid)
                .and(new QFilter("iscurrentversion", "=", '1'));
        DynamicObject parent = orgHelper.loadDynamicObject(qFilter);
        // The add form and other forms show different message keys for the same rejection.
        boolean isNewOrg = HRStringUtils.equals(entityId, "homs_orgfastchgadd");
        if (parent != null && HRStringUtils.equals(parent.getString("enable"), "0")) {//上级行政组织已停用
            if (isNewOrg) {
                this.getView().showTipNotification(ResManager.loadKDString("\u201c%s\u201d\u5df2\u505c\u7528\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u589e\u7ec4\u7ec7\u3002",
                        "AdminorgFastChgPlugin_22", "odc-homs-formplugin", newValue.getString("name")));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u201c%s\u201d\u5df2\u505c\u7528\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\u3002",
                        "AdminorgFastChgPlugin_34", "odc-homs-formplugin", newValue.getString("name")));
            }
            getModel().setValue("parentorg", null);
            return;
        } else if (parent != null && parent.getBoolean("tobedisableflag") && !SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
            String controlName = isNewOrg ? "promptadd" : "promptparent";
            List<String> tipList = HRCSRPCServiceHelper.queryPromptForString(getView(),
                    "homs_adminorgdetail", controlName);
            this.getView().showTipNotification(String.format(tipList.get(0), newValue.getString("name")));
            getModel().setValue("parentorg", null);
            return;
        } else {
            getModel().setValue("parentorg_name", orgLongName);
        }
        // 上级行政组织存在组织变动批量调整单的“已提交”或“审核中”数据
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
        String[] auditStausArr = new String[]{"B", "D"};
        QFilter billQf = new QFilter("auditstatus", "in", auditStausArr).
                and(new QFilter("entryentity.adminorg.boid", "=", parentOrgBoid))
                .and(new QFilter("entryentity.changetype", "=", 1040L));
        DynamicObject billDy = billHelper.queryOne("id,billno", billQf.toArray());
        if (billDy != null) {
            if (HRStringUtils.equals(entityId, "homs_orgfastchgadd")) {
                this.getView().showTipNotification(
                        String.format(Locale.ROOT,
                                ResManager.loadKDString(
                                        "\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u5728\u5728\u9014\u5355\u636e\uff08\u7f16\u53f7\uff1a%s\uff09\u4e2d\u505a\u4e86\u201c\u505c\u7528\u201d\u64cd\u4f5c\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u589e\u7ec4\u7ec7\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "AdminorgFastChgPlugin_23",
                                        "odc-homs-formplugin"),
                                billDy.getString("billno")));
            } else {
                this.getView().showTipNotification(
                        String.format(Locale.ROOT,
                                ResManager.loadKDString(
                                        "\u201c%1$s\u201d\u5728\u5728\u9014\u5355\u636e\u201c%2$s\u201d\u4e2d\u505a\u4e86\u505c\u7528\u64cd\u4f5c\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                                        "AdminorgFastChgPlugin_33", "odc-homs-formplugin"),
                                newValue.getString("name"), billDy.getString("billno")));
            }
            getModel().setValue("parentorg", null);
            return;
        }
        // 上级行政组织存在组织变动批量调整单，且“是否设置待停用组织”=“是”的数据
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            if (!SystemParamHelper.getAllowTobeDisableChg(buOrgId) && dto.getOrgId() == parentOrgId
                    && dto.isTobeDisableFlag()) {
                if (isNewOrg) {
                    this.getView().showTipNotification(
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString(
                                            "\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u201c%1$s\u201d\u5728\u5728\u9014\u5355\u636e\uff08\u7f16\u53f7\uff1a%2$s\uff09\u4e2d\u5df2\u8bbe\u7f6e\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u589e\u7ec4\u7ec7\u3002",
                                            "AdminorgBatchBillPlugin_29", "odc-homs-formplugin"),
                                    newValue.getString("name"), dto.getBillNo()));
                } else {
                    this.getView().showTipNotification(
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString(
                                            "\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u201c%1$s\u201d\u5728\u5728\u9014\u5355\u636e\uff08\u7f16\u53f7\uff1a%2$s\uff09\u4e2d\u5df2\u8bbe\u7f6e\u4e3a\u5f85\u505c\u7528\u7ec4\u7ec7\uff0c\u4e0d\u80fd\u8c03\u6574\u5230\u8be5\u7ec4\u7ec7\u4e0b\u3002",
                                            "AdminorgBatchBillPlugin_30", "odc-homs-formplugin"),
                                    newValue.getString("name"), dto.getBillNo()));
                }
                getModel().setValue("parentorg", null);
                return;
            }
        }
        // Permission is checked in two dimensions: the parent's boid against the admin-org grant,
        // and the parent's "org.id" against the HR business grant. Failing either dimension
        // rejects the parent, unless that dimension grants all orgs.
        AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(this.getView());//行政组织维度
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg(this.getView().getEntityId());//人事业务维度
        Set<Long> authIdSet = new HashSet<>(orgAuth.getHasPermOrgs());
        Set<Long> hrPermOrgSet = new HashSet<>(hrPermOrg.getHasPermOrgs());
        if ((!orgAuth.isHasAllOrgPerm() && !authIdSet.contains(newValue.getLong("boid")))
                || (!hrPermOrg.hasAllOrgPerm() && !hrPermOrgSet.contains(newValue.getLong("org.id")))) {
            this.getView().showTipNotification(String.format(Locale.ROOT, ResManager
                            .loadKDString("\u65e0\u6267\u884c\u201c%s\u201d\u7684\u6743\u9650\uff0c\u4e0d\u80fd\u5728\u8be5\u7ec4\u7ec7\u4e0b\u65b0\u589e\u7ec4\u7ec7\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7\u3002",
                                    "AdminorgFastChgPlugin_27", "odc-homs-formplugin",
                                    newValue.getString("name"))));
            getModel().setValue("parentorg", null);
            return;
        }
        // 上级行政组织的归属公司
        AdminOrgFastChgHelper.setBelongCompany(this.getView());
        // 获取复制数据
        if (entityId.equals("homs_orgfastchgadd")
                && getModel().getDataEntity().getDynamicObject("companyarea") == null) {
            getModel().setValue("companyarea", HRDyObjectPropUtil.getIdLongObject(newValue.getDynamicObject("companyarea")));
            getModel().setValue("city", HRDyObjectPropUtil.getIdLongObject(newValue.getDynamicObject("city")));
            getModel().setValue("workplace", HRDyObjectPropUtil.getIdLongObject(newValue.getDynamicObject("workplace")));
        }
    }

    /**
     * Defaults corporateorg only when the bill's org type has the department standard type.
     * Without a type, or for other types, the field is left untouched.
     */
    private void setCorporateOrg(DynamicObject parentOrg) {
        String adminOrgTypeFieldName = "adminorgtype";
        String corporateOrgFieldName = "corporateorg";
        DynamicObject adminOrgTypeDyn = this.getModel().getDataEntity().getDynamicObject(adminOrgTypeFieldName);
        if (adminOrgTypeDyn != null) {
            Long adminOrgTypeStdId = adminOrgTypeDyn.getLong("adminorgtypestd.id");
            if (adminOrgTypeStdId.equals(OrgBatchChgBillConstants.ADMINORGORGTYPE_DEPARTMENT)) {
                // With no parent, or a parent with id 0, corporateorg is reset to 0. Otherwise the
                // nearest ancestor that has a corporate org supplies it.
                if (parentOrg != null && parentOrg.getLong("id") != 0) {
                    String selectLongStruct = "id,structlongnumber";
                    HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
                    // Reads the parent's current, enabled row in the main org structure; if there
                    // is none, the field is left unchanged.
                    QFilter structQFilter = new QFilter("adminorg", "=", parentOrg.getLong("boid"))
                            .and("enable", "=", "1")
                            .and("iscurrentversion", "=", "1")
                            .and((QFilter) StructProjectConstants.ORG_STRUCT_FILTER.get());
                    DynamicObject longStructDy = structServiceHelper.queryOne(selectLongStruct, structQFilter);
                    if (Objects.isNull(longStructDy)) {
                        return;
                    }
                    String longStruct = longStructDy.getString("structlongnumber");
                    // structlongnumber holds the ancestor path joined by "!". For example,
                    // "A!A01!A0101" becomes [A, A01, A0101], ordered from root to parent.
                    String[] adminstructArr = longStruct.split("!");
                    // 定义需要查询的字段
                    String selectAdminStruct = "id,name,corporateorg,structnumber";
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                    QFilter qFilter = new QFilter("structnumber", "in", adminstructArr)
                            .and("iscurrentversion", "=", "1");
                    // 使用原生查询
                    DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection(selectAdminStruct, qFilter.toArray());
                    // 从后往前查找最近的包含的上级
                    Map<String, Long> map = dynamicObjects.stream()
                            .collect(Collectors.toMap(
                                    org -> org.getString("structnumber"),
                                    org -> org.getLong("corporateorg")
                            ));

                    // Walks from the parent toward the root and stops at the first non-zero
                    // corporate org. In the example, A0101 is checked first, then A01, then A. If
                    // none has one, the field keeps its old value.
                    for (int i = adminstructArr.length - 1; i >= 0; i--) {
                        if (map.containsKey(adminstructArr[i])) {
                            Long corporateorg = map.get(adminstructArr[i]);
                            if (corporateorg != null && !corporateorg.equals(0L)) {
                                this.getModel().setValue(corporateOrgFieldName, corporateorg);
                                break;
                            }
                        }
                    }
                } else {
                    this.getModel().setValue(corporateOrgFieldName, 0L);
                }
            }
        }
    }

    /**
     * 选择上级后设置默认的顺序号
     */
    private void setIndex(DynamicObject parentDy) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Does nothing for a null parent or a parent with id 0; otherwise it reads the
        // current-version children of the parent's boid.
        if (parentDy != null && parentDy.getLong("id") != 0) {
            QFilter qFilter = new QFilter("parentorg", "=", parentDy.getLong("boid"))
                    .and("iscurrentversion", "=", "1");
            // On forms other than the add form, the org being edited is already a child of the
            // parent, so it is excluded; otherwise its own index would push the default up.
            if (!this.getView().getEntityId().equals("homs_orgfastchgadd")) {
                // 更新的时候，排除掉当前行政组织
                DynamicObject orgDy = this.getModel().getDataEntity().getDynamicObject("adminorg");
                if (orgDy != null) {
                    qFilter.and("id", "!=", orgDy.getLong("id"));
                }
            }
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            // 同级组织顺序号最大值加一
            int max = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    if (dy.getInt("index") >= max) {
                        max = dy.getInt("index") + 1;
                    }
                }
            }
            if (max > 99999) {
                max = 99999;
            }
            getModel().setValue("index", max);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //base数据F7加监听
        for (String baseName : BASE_ARR) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(baseName);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit city = this.getView().getControl("city");
        city.addBeforeF7SelectListener(this);
        BasedataEdit cooporgteam = this.getView().getControl("cooporgteam");
        cooporgteam.addBeforeF7SelectListener(this);
        // Registers item clicks on the toolbar "advcontoolbarap1".
        this.addItemClickListeners("advcontoolbarap1");
        // 上级行政组织
        BasedataEdit parentorg = this.getView().getControl("parentorg");
        if (parentorg != null) {
            parentorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit corporateOrg = this.getView().getControl("corporateorg");
        corporateOrg.addBeforeF7SelectListener(this);
        // 上级组织
        BasedataEdit structParentOrg = this.getView().getControl("struct_parent_org");
        structParentOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Without "org", base-data filters cannot be scoped, so the lookup is cancelled with an
        // error.
        if (BASE_ARR.contains(fieldKey) || "cooporgteam".equals(fieldKey)) {
            //选择行政组织体系管理组织
            DynamicObject orgDy = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgDy == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ec4\u7ec7\u4f53\u7cfb\u7ba1\u7406\u7ec4\u7ec7\u3002", "AdminorgFastChgPlugin_31", "odc-homs-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
        }
        switch (fieldKey) {
            case "adminorgtype":
                // When the parent has a type, the type is reloaded by number to read its standard
                // type id, and the choices are limited to the types allowed under that parent in
                // ADMIN_ORG_TYPE_MAP. Without a parent type, all types stay selectable.
                DynamicObject parentOrg = this.getModel().getDataEntity().getDynamicObject("parentorg");
                if (Objects.nonNull(parentOrg) && Objects.nonNull(parentOrg.getDynamicObject("adminorgtype"))) {
                    String number = parentOrg.getDynamicObject("adminorgtype").getString("number");//获取上级组织类型number
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
                    DynamicObject adminOrgTypeObject = helper
                            .loadDynamicObject(new QFilter("number", "=", number));
                    long adminOrgStdId = adminOrgTypeObject.getLong("adminorgtypestd.id");
                    beforeF7SelectEvent.addCustomQFilter(
                            new QFilter("adminorgtypestd", "in", ADMIN_ORG_TYPE_MAP.get(
                                    adminOrgStdId)));
                }
                break;
            case "changescene":
                // 根据变更类型过滤变动场景
                QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=",
                        getModel().getDataEntity().getLong("changetype.id"))
                        .and("id", "!=", OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE);
                beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
                if (this.getModel().getValue("org") instanceof DynamicObject) {
                    DynamicObject buOrg = (DynamicObject) this.getModel().getValue("org");
                    beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper.
                            getBaseDataFilter("haos_changescene", buOrg.getLong("id")));
                }
                break;
            case "changereason":
                AdminOrgBatchChgHelper.setChangeReasonF7Filter(beforeF7SelectEvent, this.getModel(), "", Boolean.FALSE);
                break;
            case "city":
                AdminOrgBatchChgHelper.setCityF7Filter(beforeF7SelectEvent, this.getModel(), "companyarea");
                break;
            case "cooporgteam":
                AdminOrgBatchChgHelper.setCoopOrgTeamFilter(beforeF7SelectEvent, this.getView(), "homs_orgfastchgbill", "detailcooporgteam");
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("\u534f\u4f5c\u7ec4\u7ec7", "AdminorgFastChgPlugin_6", "odc-homs-formplugin"));
                break;
            case "coopreltyp":
                setCoopTypeFilter(beforeF7SelectEvent);
                break;
            case "parentorg":
                // The org being edited is passed so the helper can build the parent filter with
                // today's date; the lookup then opens as the tree-list F7 with its own caption.
                DynamicObject orgObject = (DynamicObject) this.getModel().getValue("adminorg");
                AdminOrgFastChgHelper.setParentFilter(orgObject, beforeF7SelectEvent, new Date(), getView());
                setParentFormId(beforeF7SelectEvent);
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("\u4e0a\u7ea7\u884c\u653f\u7ec4\u7ec7", "AdminorgFastChgPlugin_7", "odc-homs-formplugin"));
                break;
            case "corporateorg":
                // 判定法人组织过滤范围，保证当前存在组织中
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("oprsts", "=", "1"));
                break;
            case "struct_parent_org":
                AdminOrgFastChgHelper.showStructParentOrgF7(beforeF7SelectEvent, this.getView());
                break;
            default:
        }
    }

    /**
     * Switches the parent lookup to the tree-list form "haos_orgfasttreelistf7" and passes
     * "homs_adminorgdetail" as its entityId. The cast assumes the F7 show parameter is a list
     * parameter.
     */
    private void setParentFormId(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.getFormShowParameter().setCustomParam("entityId", "homs_adminorgdetail");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.setFormId("haos_orgfasttreelistf7");
    }

    private void setParentFilter(DynamicObject orgObject, BeforeF7SelectEvent event) {
        // 上级组织范围根据待调整组织的单据组织类型决定
        DynamicObject orgtype = this.getModel().getDataEntity().getDynamicObject("adminorgtype");//单据组织类型
        if (orgtype != null && orgtype.getLong("id") != 0) {
            List<Long> list = new ArrayList<>();
            Long orgtypeId = orgtype.getLong("adminorgtypestd.id");
            if (orgtypeId.equals(1010L)) {
                list.add(1010L);
                list.add(1030L);
            } else if (orgtypeId.equals(1020L)) {
                list.add(1010L);
                list.add(1030L);
                list.add(1020L);
            } else {
                list.add(1010L);
                list.add(1030L);
                list.add(1020L);
                list.add(1040L);
            }
            if (list.size() > 0) {
                QFilter qFilter = new QFilter("adminorgtype.adminorgtypestd", "in", list);
                event.getCustomQFilters().add(qFilter);
            }
        }
        // 上级组织范围根据组织权限决定
        AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuth(this.getView());
        if (permResult != null && !permResult.isHasAllOrgPerm()) {//非全部权限
            QFilter authFilter = new QFilter("boid", "in", permResult.getHasPermOrgs());
            event.getCustomQFilters().add(authFilter);
        }
        // 上级组织范围不能是当前组织
        if (orgObject != null) {
            event.getCustomQFilters().add(new QFilter("id", "!=", orgObject.getLong("id")));
        }
        // 参数补充
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.setShowApproved(false);
        Date qureryDate = new Date();
        event.getCustomQFilters().add(new QFilter("iscurrentversion", "=", "0"));
        event.getCustomQFilters().add(new QFilter("bsed", "<=", qureryDate));
        event.getCustomQFilters().add(new QFilter("bsled", ">=", qureryDate));
        formShowParameter.setCustomParam("searchdate", qureryDate);
    }

    /**
     * Limits relation types to those linked to team type 1010, and hides every type already chosen
     * on a cooperation row. The excluded id list always contains 1010L, so the "not in" list is
     * never empty. For example, rows holding types 5 and 6 give "not in [1010, 5, 6]".
     */
    private void setCoopTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilter coopreltypQf = new QFilter("orgteamtype.fbasedataid", "in", 1010);
        List<Long> typeIds = new ArrayList<>();
        typeIds.add(1010L);
        beforeF7SelectEvent.getCustomQFilters().add(coopreltypQf);
        // getDataEntity(true) reads the full entity, so the entry rows are included.
        DynamicObjectCollection dynamicObjects = getModel().getDataEntity(true).getDynamicObjectCollection("cooprelentryentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.forEach(dynamicObject -> {
                if (dynamicObject != null && dynamicObject.getDynamicObject("coopreltyp") != null) {// 协作关系类型
                    typeIds.add(dynamicObject.getLong("coopreltyp.id"));
                }
            });
        }
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", typeIds));
    }

    /**
     * Each tip text is fetched through the "hrcs" prompt service with an entity, a field key and
     * the current data entity. Only the first returned string is used, and a tip is attached only
     * when a string comes back.
     */
    private void setTips() {

        //设置说明
        for (String tipsName : TIPS_ARR) {
            Tips tips = new Tips();
            List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSService", "queryPromptForString", new Object[]{
                            "homs_batchorgentity", tipsName, this.getModel().getDataEntity()});
            if (!CollectionUtils.isEmpty(tipsStr)) {
                tips.setContent(new LocaleString(tipsStr.get(0)));
                tips.setType("text");
                tips.setTriggerType("hover");
                tips.setIsConfirm(false);
                tips.setShowIcon(true);
                // Keys in TIPS_ARR may lack a control on some forms, so a missing control is
                // skipped. The effdt and belongcompany controls below are used without that check.
                TipsSupport control = this.getControl(tipsName);
                if (control != null) {
                    control.addTips(tips);
                }
            }
        }
        //上级行政组织提示
        Tips tips = new Tips();
        List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSService", "queryPromptForString", new Object[]{
                        "homs_orgfastchgparent", "effdt", this.getModel().getDataEntity()});
        if (!CollectionUtils.isEmpty(tipsStr)) {
            tips.setContent(new LocaleString(tipsStr.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            TipsSupport control = this.getControl("effdt");
            control.addTips(tips);
        }
        //归属公司提示
        Tips belongcompany = new Tips();
        List<String> belongcompanyStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSService", "queryPromptForString", new Object[]{
                        "homs_orgfastchgadd", "belongcompany", this.getModel().getDataEntity()});
        if (!CollectionUtils.isEmpty(belongcompanyStr)) {
            belongcompany.setContent(new LocaleString(belongcompanyStr.get(0)));
            belongcompany.setType("text");
            belongcompany.setTriggerType("hover");
            belongcompany.setIsConfirm(false);
            belongcompany.setShowIcon(true);
            TipsSupport control = this.getControl("belongcompany");
            control.addTips(belongcompany);
            if (this.getView().getEntityId().equals("homs_orgfastchgadd")) {
                TipsSupport belongcompanyName = this.getControl("belongcompany_name");
                belongcompanyName.addTips(belongcompany);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()
                && operate.getOperateKey().equals("save")) {
            BillShowParameter formShowParameter = new BillShowParameter();
            // 设置加载得form
            formShowParameter.setFormId("homs_adminorgdetail");
            // 获取详情页面的boId
            long entryid = getModel().getDataEntity().getLong("entryid");
            // The saved entry row is found by the entryid set in beforeBindData; on the add form
            // this is how the newly created org's boid is obtained. The entry row and at least one
            // org record must exist, since neither is checked.
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            DynamicObject entryDy = hrBaseServiceHelper.queryOne("adminorg", new QFilter("id", "=", entryid)); //获取提交的行政组织

            DynamicObject[] dynamicObjects = AdOrgRepository.getInstance().queryOrgInfoByBoId("id,boid,sourcevid,name,enable", Collections.singletonList(entryDy.getLong("adminorg.boid")));//获取组织的详情
            DynamicObject dynamicObject = dynamicObjects[0];
            formShowParameter.setCustomParam("structproject", String.valueOf(AdminOrgConstants.ADMINORG_STRUCT));
            // The detail page is keyed by the org's boid and opens in a new main tab, with the org
            // name in its caption.
            formShowParameter.setPkId(entryDy.getLong("adminorg.boid"));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            String orgName = dynamicObject.getString("name");
            String caption = String.format(
                    ResManager.loadKDString("\u884c\u653f\u7ec4\u7ec7-%s", "AdminorgDetailListPlugin_24", "odc-homs-formplugin"),
                    orgName);

            if (this.getView().getParentView() != null) {
                formShowParameter.setParentPageId(this.getView().getParentView().getPageId());
            }
            formShowParameter.setCaption(caption);

            // 标记保存成功
            this.getView().getPageCache().put("saveResult", "true");

            // When opened from the fast tree list, the parent page is told which node to search
            // for. On the info form this is the edited org's boid; on other forms it is the parent
            // org's boid. delnode is also set, the parent's "searchnode" operation is invoked, and
            // sendFormAction pushes that parent's pending actions to the client.
            if (getView().getParentView() != null && HRStringUtils
                    .equals(this.getView().getParentView().getEntityId(), "homs_fastorgtreelist")) {
                if (HRStringUtils.equals("homs_orgfastchginfo", this.getView().getEntityId())) {
                    long adminorgid = this.getModel().getDataEntity().getLong("adminorg.boid");
                    this.getView().getParentView().getPageCache().put("searchnode",
                            String.valueOf(adminorgid));
                } else {//新增的暂时还没有行政组织，所以选上级行政组织
                    long parentorgid = this.getModel().getDataEntity().getLong("parentorg.boid");
                    this.getView().getParentView().getPageCache().put("searchnode",
                            String.valueOf(parentorgid));
                }
                this.getView().getParentView().getPageCache().put("delnode",
                        String.valueOf(this.getModel().getDataEntity().getLong("adminorg" +
                                ".boid")));
                this.getView().getParentView().invokeOperation("searchnode");
                this.getView().sendFormAction(this.getView().getParentView());
            }
            this.getView().showForm(formShowParameter);
        } else if (operate.getOperateKey().equals("deleteentry")) {
            //判断协作关系有没有选中行
            EntryGrid coopRelEntryGrid = (EntryGrid) this.getView().getControl("cooprelentryentity");
            // The selected rows are only counted here; the deletion happens in confirmCallBack,
            // which re-reads the selection when the user answers.
            int[] selectRows = coopRelEntryGrid.getSelectRows();
            int length = selectRows.length;
            if (length > 0) {
                ConfirmCallBackListener deleteEntryCallBackListener = new ConfirmCallBackListener("del_rows", this);
                this.getView().showConfirm(
                        ResManager.loadKDString("\u4f60\u5df2\u9009\u4e2d%s\u6761\u8bb0\u5f55\uff0c\u5220\u9664\u540e\u5c06\u4e0d\u53ef\u6062\u590d\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "AdminorgBatchBillPlugin_47", "odc-homs-formplugin", length), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, deleteEntryCallBackListener);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u9700\u8981\u64cd\u4f5c\u7684\u884c\u3002", "AdminorgBatchBillPlugin_7", "odc-homs-formplugin"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("del_rows".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            EntryGrid coopRelEntryGrid = (EntryGrid) this.getView().getControl("cooprelentryentity");
            int[] selectRows = coopRelEntryGrid.getSelectRows();
            getModel().deleteEntryRows("cooprelentryentity", selectRows);
        }
    }

}

/*
 * Drives the form for revising one version of an administrative organization. Binding loads the
 * version's parent org and belonging company as they stood on a search date, fills the group,
 * company or department panels for the org type, and sets which fields are shown or editable for
 * the form's status. Field events then filter the F7 pickers and check or cascade changes to
 * parent org, org type, change scene, area, city and the to-be-disabled flag. The page-cache key
 * "initRevise" is "0" while binding and "1" after it, and parent-org checks run only at "1". On
 * save, a version flagged as having no parent is given the root org as a placeholder parent, and
 * the page clears it again after the save.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdOrgTypeRepository;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.repository.HOMSAdminOrgBillRepository;
import kd.hr.homs.business.service.repository.HOMSAdminOrgRepository;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.fastchg.OrgFastChgBillConstants;

/**
 * 行政组织维度修订信息
 */
public  class AdminorgReviseInfoPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Query helper for the haos_adminorgdetail entity. It resolves the parent org and belonging
     * company at the search date, builds the placeholder root parent on save, and looks up
     * department names for the long name.
     */
    private static HRBaseServiceHelper ADMIN_ORG_TYPE = new HRBaseServiceHelper("haos_adminorgdetail");
    private static Log logger = LogFactory.getLog(AdminorgReviseInfoPlugin.class);

    private static final String TOBEDISABLEFLAG = "tobedisableflag";
    private static final String BSED = "bsed";
    private static final String TOBEDISABLEDATE = "tobedisabledate";
    private static final String DISABLEDATE = "disabledate";
    private static final String DEPARTMENT_TYPE = "departmenttype";
    private static final String STRUCT_LONG_NUMBER = "structlongnumber";
    private static final String STRUCT_NUMBER = "structnumber";
    private static final String ADMIN_ORG = "adminorg";
    private static final String DEPT_LONG_NAME = "deptlongname";
    private static final String CHG_ORG_TYPE = "chgOrgType";
    private static final String CHG_PARENT_ORG = "chgParentOrg";
    private static final String BEFORE_BIND_DATA = "beforeBindData";
    private static final String IS_FIRST_VERSION_NO_PARENT = "isfirstversionnoparent" ;
    /**
     * Basedata fields that get this plugin as their F7 listener; beforeF7Select adds filters for
     * changereason, city, parentorg and adminorgtype only, and the rest are left unchanged.
     */
    private static final Set<String> BASE_ARR = Sets.newHashSet("changereason", "adminorgtype", "parentorg",
            "corporateorg", "belongcompany", "adminorgfunction","adminorglayer","companyarea",
            "workplace", "city", "companytype", "industrytype", "departmenttype", "safelevel", "safetype");
    /**
     * Flag and date as loaded in beforeBindData, before any user edit; the tobedisableflag branch
     * of propertyChanged uses them to put back or clear the date.
     */
    private boolean originalTobeDisableFlag;
    private Date originalTobeDisableDate;

    /**
     * Fills the model before display. The order of steps matters: initRevise is set to "0" first,
     * so parent-org checks are skipped while fields are filled, and setParamsEnable runs after
     * showStatusAndDate, so its visibility settings win.
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // Keeps parentOrgChgdCallBack from running its disable and to-be-disabled checks when
        // parentorg is set below.
        getView().getPageCache().put("initRevise","0");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        showStatusAndDate(dataEntity);
        // Captured after loading and before any edit; the tobedisableflag branch of
        // propertyChanged relies on these staying the loaded values.
        originalTobeDisableFlag = dataEntity.getBoolean(TOBEDISABLEFLAG);
        originalTobeDisableDate = dataEntity.getDate(TOBEDISABLEDATE);
        // "-" is a placeholder that stays when setDeptLongName finds no department name or is not
        // reached.
        getModel().setValue(DEPT_LONG_NAME,"-");

        //所属公司
        DynamicObject belongCompany = this.ADMIN_ORG_TYPE.queryOne("id", buildHisFilter("boid", dataEntity.getLong("belongcompany.boid")));
        this.getModel().setValue("belongcompany",belongCompany);

        //上级行政组织
        DynamicObject parentOrg = this.ADMIN_ORG_TYPE.queryOne("id", buildHisFilter("boid", dataEntity.getLong("parentorg.boid")));
        this.getModel().setValue("parentorg",parentOrg);

        //根据行政组织类型，分别设置部门类型、集团愿景等多组信息
        Long adminOrgTypeId = (Long) this.getModel().getDataEntity().get("adminorgtype.adminorgtypestd.id");
        long boId = dataEntity.getLong("boid");
        if (Objects.nonNull(adminOrgTypeId)){
            handleOrgType(boId,String.valueOf(adminOrgTypeId));
        }
        //为界面属性赋值，触发修改行政组织，上级行政组织，所属公司,行政组织类型时不需要走变更级联逻辑
        getView().getPageCache().put(BEFORE_BIND_DATA,"true");
        //首版且上级为空时，标记为首版无上级
        DynamicObject parentorg = dataEntity.getDynamicObject("parentorg");
        // A version whose bsed equals its establishment date and which has no parent gets flag
        // "1"; beforeDoOperation then gives it a placeholder parent on save.
        if (parentorg==null && dataEntity.getDate(BSED).equals(dataEntity.getDate("establishmentdate"))){
            dataEntity.set(IS_FIRST_VERSION_NO_PARENT,"1");
        }
        setParamsEnable();
        // The values set during binding are marked as unchanged, so the form does not count them
        // as user edits.
        this.getModel().setDataChanged(Boolean.FALSE);
        //添加字段说明
        AdminOrgFastChgHelper.setTips("adminorgtype",getView(), "homs_adminorgdetailrevise");
        AdminOrgFastChgHelper.setTips("belongcompany",getView(), "homs_adminorgdetailrevise");
        AdminOrgFastChgHelper.setTips("establishmentdate",getView(), "homs_adminorgdetailrevise");
        // The root org cannot pick a parent and is always marked as a first version with no
        // parent, whatever the check above found.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if (boId == rootOrgId) {
            getView().setEnable(Boolean.FALSE, new String[]{"parentorg"});
            dataEntity.set(IS_FIRST_VERSION_NO_PARENT,"1");
        }
    }

    /**
     * Sets initRevise to "1" in both the parent view and this view once binding is done, which
     * turns on the checks in parentOrgChgdCallBack for later edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = getView().getParentView();
        parentView.getPageCache().put("initRevise","1");
        getView().getPageCache().put("initRevise","1");
    }

    /**
     * Registers this plugin as the F7 listener on each control in BASE_ARR; each control is cast
     * to BasedataEdit.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String baseName : BASE_ARR) {
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(baseName);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }
    /**
     * Dispatches on the field name to the filter for that picker; changereason and city go to the
     * shared batch-change helper.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "changereason":
                AdminOrgBatchChgHelper.setChangeReasonF7Filter(beforeF7SelectEvent, this.getModel(), "", Boolean.FALSE);
                break;
            case "city":
                AdminOrgBatchChgHelper.setCityF7Filter(beforeF7SelectEvent, this.getModel(), "companyarea");
                break;
            case "parentorg":
                setParentOrgFilter(beforeF7SelectEvent);
                break;
            case "adminorgtype":
                setAdminOrgTypeFilter(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }
    /**
     * Runs only for a save that comes from a Donothing operation. A version flagged "1" whose
     * parent is still empty is given an in-memory haos_adminorgdetail object whose only set value
     * is the root org id, so the save has a parent.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            String operateKey = donothing.getOperateKey();
            if ("save".equals(operateKey)){
                //判断是否为首版且无上级信息时,提交保存无上级标志置为是，默认上级为根节点
                if ("1".equals(donothing.getView().getModel().getValue(IS_FIRST_VERSION_NO_PARENT))){
                    // If the user chose a parent, the flag is reset to "0", and afterDoOperation
                    // then keeps that parent on the page.
                    if (donothing.getView().getModel().getValue("parentorg")==null){
                        DynamicObject dynamicObject = ADMIN_ORG_TYPE.generateEmptyDynamicObject();
                        dynamicObject.set("id",OrgUnitServiceHelper.getRootOrgId());
                        donothing.getView().getModel().setValue("parentorg",dynamicObject);
                    }else {
                        donothing.getView().getModel().setValue(IS_FIRST_VERSION_NO_PARENT,"0");
                    }
                }
                //列表显示行政组织名称
                getView().getParentView().getPageCache().put("name",this.getModel().getDataEntity().getString("name"));
            }
        }
    }

    /**
     * After a Donothing save, clears parentorg when the flag is still "1", so the placeholder root
     * parent set in beforeDoOperation does not show on the page.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)&&afterDoOperationEventArgs.getSource() instanceof Donothing){
            Donothing donothing = (Donothing) afterDoOperationEventArgs.getSource();
            //页面清空上级行政组织
            if ("1".equals(donothing.getView().getModel().getValue(IS_FIRST_VERSION_NO_PARENT))){
                donothing.getView().getModel().setValue("parentorg",null);
            }
        }
    }

    /**
     * Limits the org-type picker by the parent's type. It reads the parent's type number, finds
     * that type's standard id, and allows only the standard ids that
     * AdminorgFastChgBillPlugin.ADMIN_ORG_TYPE_MAP holds for it. With no parent, no parent type,
     * or no matching type row, no filter is added.
     */
    private void setAdminOrgTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject parentOrg = this.getModel().getDataEntity().getDynamicObject("parentorg");
        if (Objects.nonNull(parentOrg)&&Objects.nonNull(parentOrg.getDynamicObject("adminorgtype"))) {
            //根据上级的类型大类小类限制下级的组织类型
            String number = parentOrg.getDynamicObject("adminorgtype").getString("number");
            // The lookup is by type number, not id, and only the adminorgtypestd field is loaded.
            DynamicObject adminOrgTypeObject = AdOrgTypeRepository.getInstance().query("adminorgtypestd", new QFilter[]{
                    new QFilter("number", QCP.equals, number)
            });
            if (adminOrgTypeObject != null) {
                long adminOrgStdId = adminOrgTypeObject.getLong("adminorgtypestd.id");
                beforeF7SelectEvent.addCustomQFilter(new QFilter("adminorgtypestd", QCP.in, AdminorgFastChgBillPlugin.ADMIN_ORG_TYPE_MAP.get(adminOrgStdId)));
            }
        }
    }
    /**
     * Builds the parent-org picker's filters: date and version range, effective or invalidated
     * data status, audited status "C", no own org and no subordinates, and HR org permission. It
     * also passes the search date and a caption to the picker.
     */
    private void setParentOrgFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        //必录校验
        if(getModel().getDataEntity().get("adminorgtype") == null){
            // Without an org type the picker is cancelled and a tip is shown.
            getView().showTipNotification(ResManager.loadKDString("请先选择行政组织类型。", "AdminorgFastChgPlugin_2", "odc-homs-formplugin",
                    new Object[]{}));
            beforeF7SelectEvent.setCancel(Boolean.TRUE);
        }

        //上级行政组织过滤条件--日期和版本范围内的数据
        AdminOrgFastChgHelper.setParentFilter(getModel().getDataEntity(),beforeF7SelectEvent,getSearchDate(), getView());

        //添加自定义过滤条件：过滤已提交的/自己和自己的下级/修订的数据状态
        Long orgBoId = (Long) this.getModel().getDataEntity().getLong("boid");
        // Only versions in EFFECTING or INVALIDED data status can be picked.
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in,Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),EnumHisDataVersionStatus.INVALIDED.getStatus()));
        //已审核的数据
        QFilter statusFilter=new QFilter("status",QCP.equals,"C");
        beforeF7SelectEvent.getCustomQFilters().add(statusFilter);
        beforeF7SelectEvent.getCustomQFilters().add(dataStatusFilter);
        //设置版本范围
        beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchdate", getSearchDate());
        //过滤自己和自己的下级
        List<Long> orgIds = AdminOrgFastChgHelper.getOrgAndChildren(orgBoId);
        // getOrgAndChildren(boid) gives the org and its subordinates; they are excluded so the org
        // cannot be placed under itself or a descendant. No exclusion is added when the list is
        // empty.
        if(!CollectionUtils.isEmpty(orgIds)){
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", QCP.not_in, orgIds));
        }
        // 权限过滤
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
        // The permission filter is added for every user without all-org permission.
        if(!hrPermOrg.hasAllOrgPerm()){
            // Users without all-org HR permission can only pick parents among the orgs they are
            // permitted to see.
            QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail",
                    hrPermOrg.getHasPermOrgs());
            beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
        }
        beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("上级行政组织", "AdminorgFastChgPlugin_7", "odc-homs-formplugin", new Object[0]));
    }

    /**
     * Asks for confirmation when the type's standard id changes. The old type's id goes with the
     * dialog as its custom value, and confirmCallBack uses it to restore the old type. Example:
     * old standard id 1020 and new 1040 differ, so the dialog shows; with no old type, typeStd is
     * 0, any non-zero new standard id differs, and the custom value is "0".
     */
    private void orgTypeChgCallBack(kd.bos.entity.datamodel.events.PropertyChangedArgs changedArgs) {
        DynamicObject newOrgTypeDy = (DynamicObject)changedArgs.getChangeSet()[0].getNewValue();
        // A cleared type, or one with id 0, asks nothing and changes nothing.
        if (newOrgTypeDy == null || newOrgTypeDy.getLong("id") == 0) {
            return;
        } else {
            DynamicObject oldOrgTypeDy = (DynamicObject)changedArgs.getChangeSet()[0].getOldValue();
            long oldOrgTypeId = oldOrgTypeDy == null ? 0 : oldOrgTypeDy.getLong("id");

            Long typeStd = oldOrgTypeDy == null ? 0 : oldOrgTypeDy.getLong("adminorgtypestd.id");
            if (!typeStd.equals(newOrgTypeDy.getLong("adminorgtypestd.id"))) {
                // The callback id CHG_ORG_TYPE routes the answer to confirmCallBack.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CHG_ORG_TYPE, this);
                this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，可能会导致本组织及其下级组织的所属公司发生变化，是否继续？"
                        , "AdminorgFastChgPlugin_1", "odc-homs-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, (Object)null, String.valueOf(oldOrgTypeId));
            }
        }
    }

    /**
     * 上级行政组织变更
     *
     * @param changedArgs
     */
    private void parentOrgChgdCallBack(PropertyChangedArgs changedArgs) {
        // Handles a new parent org. A cleared value, or id 0, returns at once, which also ends the
        // nested event when a check below clears the field.
        HRBaseServiceHelper orgBoIdHepler = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject newParentDy = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
        if (newParentDy == null || newParentDy.getLong("id") == 0) {
            return;
        } else {
            // Set by the caller that opened the form; only the in-transit to-be-disabled check
            // below reads it.
            Boolean isCurrentVersion = (Boolean) getView().getFormShowParameter().getCustomParam("isCurrentVersion");
            Long orgId = newParentDy.getLong("id");
            // The picker value is re-read by id to get the boid and the to-be-disabled flag of the
            // picked version.
            DynamicObject parentDy = orgBoIdHepler.queryOne("id,boid,tobedisableflag", orgId);
            //根据组织选择器的orgid获取id
            if (HRStringUtils.equals("1",getView().getPageCache().get("initRevise"))){
                // Checks the current version of the picked parent's boid, not the picked version.
                // If it is disabled (enable "0"), a tip is shown, the value stays, and the name
                // and company are not updated.
                DynamicObject currentVersionDy = HOMSAdminOrgRepository.getInstance().getOrgDyByBoId(parentDy.getLong("boid"));
                if (currentVersionDy != null && HRStringUtils.equals(currentVersionDy.getString("enable"), "0")) {
                    getView().showTipNotification(ResManager.loadKDString("上级行政组织已停用，请重新选择。", "AdminorgReviseInfoPlugin_0", "odc-homs-formplugin", new Object[0]));
                    return;
                }
                //如果上级行政组织在途单据做了“停用”，则上级行政组织不能选择“提示：上级行政组织在XX单据（XXXX）中做了“停用”操作，不能调整...”
                DynamicObject billDy = HOMSAdminOrgBillRepository.getInstance().getOrgEnableBill(parentDy.getLong("boid"));
                // A parent with an in-transit disable bill is rejected by clearing parentorg. The
                // bill number goes into the message through String.format with Locale.ROOT.
                if (billDy != null) {
                    getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“停用”操作，不能调整到该组织下，请修改。", "AdminorgReviseInfoPlugin_3", "odc-homs-formplugin", new Object[0]), billDy.getString("billno")));
                    // Setting null raises propertyChanged again; that nested call returns at once
                    // because the new value is null.
                    getView().getModel().setValue("parentorg", null);
                    return;
                }
                //提示：上级行政组织不允许选择待停用单据所在的上级行政组织，请重新选择。
                if(!SystemParamHelper.getAllowTobeDisableChg(getModel().getDataEntity().getLong("org.id"))) {//不允许待停用组织变更时校验
                    //上级行政组织已待停用
                    if (parentDy.getBoolean("tobedisableflag")) {
                        // These checks run only when the org's system setting does not allow
                        // changes to to-be-disabled orgs: a parent already flagged to-be-disabled
                        // is rejected.
                        getView().showTipNotification(ResManager.loadKDString("上级行政组织已待停用，请修改。", "AdminorgReviseInfoPlugin_2", "odc-homs-formplugin", new Object[0]));
                        return;
                    }
                    // Rejects the parent when it has an in-transit to-be-disabled bill with a
                    // non-empty bill number, but only when the form was opened on the current
                    // version.
                    DynamicObject tobeDisableFlagDy = HOMSAdminOrgBillRepository.getInstance().getOrgWillEnableBill(parentDy.getLong("boid"));
                    if (Boolean.TRUE.equals(isCurrentVersion) && tobeDisableFlagDy != null && !HRStringUtils.isEmpty(tobeDisableFlagDy.getString("billno"))) {
                        getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("上级行政组在在途单据（编号：%s）中做了“待停用”操作，不能调整到该组织下，请修改。", "AdminorgReviseInfoPlugin_1", "odc-homs-formplugin", new Object[0]), tobeDisableFlagDy.getString("billno")));
                        return;
                    }
                }
            }

            // Reached when the checks pass or were skipped during binding: refreshes the parent's
            // long name and then the belonging company, which reads the parent just set.
            propChgForParentOrg(newParentDy);
            this.setBelongCompany();

        }
    }

    /**
     * Handles the org-type confirmation. Yes applies the new type's panels and clears the
     * type-specific fields, then recomputes the belonging company. Any other result reloads the
     * old type from the id in the custom value and puts it back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        if (actionId.equals(CHG_ORG_TYPE)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                setOrgTypeInfo(this.getModel().getDataEntity().getDynamicObject("adminorgtype").getLong("adminorgtypestd.id"));
                setBelongCompany();
            } else {
                DynamicObject dynamicObject = this.getModel().getDataEntity();
                HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
                DynamicObject orgType = helper.queryOne(new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(event.getCustomVaule()))});
                // If the old type id no longer matches a row, for example "0" when no type was set
                // before, the field is set to 0L.
                dynamicObject.set("adminorgtype", orgType != null ? orgType : 0L);
                // The value is set on the data entity directly, so the control is refreshed by
                // hand.
                this.getView().updateView("adminorgtype");
            }
        }

    }

    /**
     * 属性变化事件
     *
     * @param changedArgs 属性变化参数
     */
    public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs changedArgs) {
        // Routes each changed field to its handler. Fields not listed in the switch need no
        // reaction here.
        String fieldKey = changedArgs.getProperty().getName();
        // The current workplace is passed to the area and city helpers, with an empty entry key.
        DynamicObject workplace = this.getModel().getDataEntity().getDynamicObject("workplace");
        switch (fieldKey) {
            case "companyarea":
                AdminOrgBatchChgHelper.propChgForCountryArea(changedArgs, this.getModel(), workplace, "");
                break;
            case "city":
                AdminOrgBatchChgHelper.propChgForCity(changedArgs, this.getModel(), workplace, "");
                break;
            case "parentorg":
                parentOrgChgdCallBack(changedArgs);
                break;
            case "changescene":
                // Collects the ids of the change reasons linked to the new change scene.
                Set<Long> changeReasonSet = (Set) ((DynamicObject) changedArgs.getChangeSet()[0].getNewValue()).getDynamicObjectCollection("changereason").stream().map((dyn) -> {
                    return dyn.getLong("fbasedataid.id");
                }).collect(Collectors.toSet());
                HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
                // Keeps only enabled reasons that pass the base-data filter for the org in the
                // "org" field. Exactly one match fills changereason; zero or several clear it.
                // Example: a scene with reasons A and B, both enabled, leaves the field empty; if
                // only A is enabled, A is filled in.
                DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, changeReasonSet), BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject)this.getModel().getValue("org")).getLong("id")), new QFilter("enable", QCP.equals, "1")});
                if (dynamicObjects.length == 1) {
                    this.getModel().setValue("changereason", dynamicObjects[0]);
                } else {
                    this.getModel().setValue("changereason", (Object)null);
                }
                break;
            case "adminorgtype":
                orgTypeChgCallBack(changedArgs);
                break;
            // Marking the org shows the date field: an org not flagged on load gets the date from
            // getTobeDisabledDate, one flagged on load gets its loaded date back. Clearing the flag
            // hides the date: an org not flagged on load gets its loaded date back, one flagged on
            // load has it emptied.
            case "tobedisableflag":
                if ((boolean) changedArgs.getChangeSet()[0].getNewValue()) {
                    getView().setVisible(Boolean.TRUE, new String[]{TOBEDISABLEDATE});
                    //默认待停用日期为变更日期
                    if (!originalTobeDisableFlag) {
                        Date tobeDisabledDate = getTobeDisabledDate();
                        this.getModel().setValue("tobedisabledate", tobeDisabledDate);
                    } else {
                        this.getModel().setValue("tobedisabledate", originalTobeDisableDate);
                    }
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{TOBEDISABLEDATE});
                    if (!originalTobeDisableFlag) {
                        this.getModel().setValue("tobedisabledate", originalTobeDisableDate);
                    } else {
                        this.getModel().setValue("tobedisabledate", null);
                    }
                }
        }

    }
    /**
     * Gives the default to-be-disabled date from the org's version history. Returns null when the
     * model has no boid, and otherwise falls back to the model's bsed when no usable version is
     * found.
     */
    private Date getTobeDisabledDate() {
        Object boId = getModel().getValue("boid");
        if (boId == null) {
            return null;
        }
        DynamicObject[] allHisAdminOrg = AdOrgRepository.getInstance().load(new QFilter("boid", QCP.equals, boId));
        // All versions of the boid are sorted by bsed in ascending order, so the loop below walks
        // from the newest version back.
        Arrays.sort(allHisAdminOrg, Comparator.comparing(dyn -> dyn.getDate("bsed")));
        int index = -1;
        // Moves index back over the run of flagged versions at the end of the history. An
        // unflagged newest version does not stop the walk; the first unflagged one before it does.
        // Example: flags F,T,T,F from oldest to newest: i=3 is skipped, i=2 and i=1 set index, i=0
        // breaks, and index 1 is used.
        for (int i = allHisAdminOrg.length - 1; i >= 0; i--) {
            if (allHisAdminOrg[i].getBoolean("tobedisableflag")) {
                index = i;
            } else if (!allHisAdminOrg[i].getBoolean("tobedisableflag") && i != allHisAdminOrg.length - 1) {
                break;
            }
        }
        Date tobeDisabledDate = null;
        // Uses the date stored on the oldest version of that run. With no flagged version in the
        // run, or an empty history, it falls back to the model's bsed if that value is a Date.
        if (index >= 0 && index < allHisAdminOrg.length) {
            tobeDisabledDate = allHisAdminOrg[index].getDate("tobedisabledate");
        } else if (getModel().getValue("bsed") instanceof Date) {
            tobeDisabledDate = (Date)getModel().getValue("bsed");
        }
        return tobeDisabledDate;
    }
    /**
     * Applies the panel visibility for the new standard type id, then clears every type-specific
     * field so values from the old type are not kept.
     */
    private void setOrgTypeInfo(Long orgType) {
        setOrgInfoViewByType(orgType);
        //组织类型变化时，进行清空
        this.getModel().setValue("companytype", (Object)null);
        this.getModel().setValue("industrytype", (Object)null);
        this.getModel().setValue("groupvision", (Object)null);
        this.getModel().setValue("groupmission", (Object)null);
        this.getModel().setValue("departmenttype", (Object)null);
    }
    //获取date、enable、datastatus条件
    private QFilter buildHisFilter(String property, Object... id) {
        // Builds "property in ids" and adds a version condition. With no search date, only current
        // versions match. Otherwise a row matches when bsed <= date <= bsled, its datastatus is 1
        // or 2, and iscurrentversion is "0". A String[] passed as the varargs becomes the id array
        // itself.
        Date searchDate = this.getSearchDate();
        QFilter filter = new QFilter(property, QCP.in, id);
        if (searchDate == null) {
            filter.and(new QFilter("iscurrentversion", QCP.in, "1"));
        } else {
            filter.and((new QFilter("bsed", QCP.less_than_or_equals, searchDate)).and(new QFilter("bsled", QCP.large_than_or_equals, searchDate)));
            QFilter statusFilter = (new QFilter("datastatus", QCP.in, new String[]{"1", "2"})).and("iscurrentversion", "=", "0");
            filter.and(statusFilter);
        }
        return filter;
    }
    private Date  getSearchDate(){
        //当前版本：当前日期 其余：修订对象开始日期
        DynamicObject orgDy =  HOMSAdminOrgRepository.getInstance().getOrgDyByBoId((Long) this.getModel().getDataEntity().getLong("boid"));
        // If this row's id equals the sourcevid of the boid's current version, the date is the
        // start of today; otherwise it is this row's own bsed.
        Long orgId =  this.getModel().getDataEntity().getLong("id");
        if (orgId.equals(orgDy.getLong("sourcevid"))){
            return OrgDateTimeUtil.getStartOfDay(new Date());
        }
        return this.getModel().getDataEntity().getDate(BSED);
    }

    /**
     * Fills the type panels by standard type id. The company row shares the org and date filter
     * and is used by the 1010 and 1020 cases; 1030 hides all three panels, and unknown ids change
     * nothing.
     */
    private void handleOrgType(Long boId,String orgTypeId){
        // The related tables reference the org through an "adminorg" field that holds the boid.
        QFilter buildDateFilter = buildHisFilter(ADMIN_ORG, boId);
        HRBaseServiceHelper companyHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        //查询公司信息
        DynamicObject companyObject = companyHelper.queryOriginalOne("companytype,industrytype,bsed", new QFilter[]{buildDateFilter});
        switch (orgTypeId) {
            case "1010":
            groupSetting(buildDateFilter,companyObject);
            break;
            case "1020":
            companySetting(companyObject);
            break;
            case "1030":
            this.getView().setVisible(Boolean.FALSE, new String[]{"companyinfoflex", "groupinfoflex", "deptinfoflex"});
            break;
            case "1040":
            departmentSetting(boId, buildDateFilter);
            break;
            default:
            break;
        }
    }
    /**
     * Copies company type and industry type when a company row exists, and shows only the company
     * panel.
     */
    private void companySetting(DynamicObject companyObject) {
        if (companyObject != null) {
            this.getModel().setValue("companytype", companyObject.get("companytype"));
            this.getModel().setValue("industrytype", companyObject.get("industrytype"));
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"groupinfoflex", "deptinfoflex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"companyinfoflex"});
    }
    private void departmentSetting(Long boId, QFilter buildDateFilter) {
        HRBaseServiceHelper deptHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        // Loads the department type of the row valid at the search date. The department panel is
        // shown, and the department long name is computed, even when no row is found.
        DynamicObject deptObject = deptHelper.queryOriginalOne("departmenttype,bsed", new QFilter[]{buildDateFilter});
        if (deptObject != null) {
            this.getModel().setValue(DEPARTMENT_TYPE, deptObject.get(DEPARTMENT_TYPE));
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{"companyinfoflex", "groupinfoflex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"deptinfoflex"});
        setDeptLongName(boId);
    }
    /**
     * Fills group vision and mission and the company fields from the rows valid at the search
     * date, and shows both the group and company panels.
     */
    private void groupSetting(QFilter buildDateFilter, DynamicObject companyObject) {
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("haos_adminorggroup");
        DynamicObject groupObject = groupHelper.queryOne("groupvision,groupmission,bsed", new QFilter[]{buildDateFilter});
        if (groupObject != null) {
            this.getModel().setValue("groupvision", groupObject.get("groupvision"));
            this.getModel().setValue("groupmission", groupObject.get("groupmission"));
        }
        if (companyObject != null) {
            this.getModel().setValue("companytype", companyObject.get("companytype"));
            this.getModel().setValue("industrytype", companyObject.get("industrytype"));
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{"deptinfoflex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"groupinfoflex", "companyinfoflex"});
    }

    /**
     * Builds the department long name from the org's structure long number at the search date. It
     * uses only the first structure row returned; if none is found, the "-" set in beforeBindData
     * stays.
     */
    private void setDeptLongName(Long boId) {
        HRBaseServiceHelper adminstruct = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject[] query = adminstruct.query(STRUCT_LONG_NUMBER, new QFilter[]{this.buildHisFilter(ADMIN_ORG, new Object[]{boId}), (QFilter)StructProjectConstants.ORG_STRUCT_FILTER.get()});
        if (query != null && query.length != 0) {
            // 当前时间，某办公单位的长编码
            String structlongnumber = query[0].getString(STRUCT_LONG_NUMBER);
            // Segments of the long number are separated by "!", from the top of the structure down
            // to this org.
            String[] structNumbers = structlongnumber.split("!");
            // 查询当前时间某个时间内的长编码中的部门的名称
            DynamicObject[] adminorgtypestds = ADMIN_ORG_TYPE.query("id,structnumber,name", new QFilter[]{new QFilter("adminorgtype.adminorgtypestd.id", QCP.equals, 1040L), this.buildHisFilter(STRUCT_NUMBER, structNumbers)});
            // Maps each segment to the name of an org with standard type 1040 that is valid at the
            // search date; segments held by other types are not in the map.
            Map<String, String> structNumberMap = (Map)Arrays.stream(adminorgtypestds).collect(Collectors.toMap((dy) -> {
                return dy.getString(STRUCT_NUMBER);
            }, (dy) -> {
                return dy.getString("name");
            }));
            // 当前长编码的翻转(从后面往前面找)
            List<String> reverseStructLongNumbers = Lists.reverse(Arrays.asList(structNumbers));
            List<String> deptName = new ArrayList(16);

            // Walks up from this org and stops at the first segment without a 1040-type name, so
            // only the unbroken chain of such units is joined. Example: A!B!C!D with C and D of
            // type 1040 gives the names of C and D, joined with the full-name separator.
            for (String structNumber : reverseStructLongNumbers) {
                String name = structNumberMap.get(structNumber);
                if (HRStringUtils.isEmpty(name)) {
                    break;
                }
                deptName.add(name);
            }

            // If this org's own segment has no name, nothing is set and the segments are logged.
            if (deptName.size() == 0) {
                logger.info(String.format("==setDeptLongName,reverseStructLongNumbers:%s", reverseStructLongNumbers));
                return;
            }

            String deptLongName = String.join(HaosOrgUnitServiceHelper.getFullNameSep(), (Iterable)Lists.reverse(deptName));
            this.getModel().setValue(DEPT_LONG_NAME, deptLongName);
        }
    }
    /**
     * Sets the visibility of the status fields from the loaded data. A disabled org (enable "0")
     * shows its disable date; an enabled org flagged to-be-disabled hides enable and shows the
     * flag and its date. A null flag counts as false.
     */
    private void showStatusAndDate(DynamicObject dataEntity) {
        Object tobedisableflag = dataEntity.get(TOBEDISABLEFLAG);
        boolean flag = tobedisableflag == null ? Boolean.FALSE : (Boolean) tobedisableflag;
        String enable = dataEntity.getString("enable");
        // Every status field is hidden first, so only the branch taken decides what is shown.
        this.getView().setVisible(Boolean.FALSE, new String[]{BSED, TOBEDISABLEDATE, DISABLEDATE, TOBEDISABLEFLAG});
        this.getView().setVisible(Boolean.TRUE, new String[]{"enable"});
        if (enable.equals("0")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{DISABLEDATE});
        } else if (flag) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"enable"});
            this.getView().setVisible(Boolean.TRUE, new String[]{TOBEDISABLEDATE, TOBEDISABLEFLAG});
        }

    }

    /**
     * 按界面状态设置字段的可用性和可见性
     */
    private void setParamsEnable() {
        // In EDIT status the form is set up for a revision; in any other status the status panel,
        // index and department long name are shown instead of parentorg_name. The root org's
        // to-be-disabled flag is disabled in both cases.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
            //校验待修订信息是否为首版\末版，首版修订信息
            Long orgBoId =  this.getModel().getDataEntity().getLong("boid");
            Long orgId =  this.getModel().getDataEntity().getLong("id");
            // The establishment date can be edited only when this row is the last element of the
            // version array the repository returns for the boid.
            DynamicObject[] orgInfoDys = HOMSAdminOrgRepository.getInstance().getDynamicObjectArrOrderDesc(orgBoId,"");
            if (orgId.equals(orgInfoDys[orgInfoDys.length - 1].getLong("id"))){
                //首版可修改成立日期，非首版不能修改
                getView().setEnable(Boolean.TRUE, new String[]{"establishmentdate"});
            }else {
                getView().setEnable(Boolean.FALSE, new String[]{"establishmentdate"});
            }
            getView().setEnable(Boolean.FALSE, new String[]{"index"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"index"});
            // The caller sets isCurrentVersion. When it is true, the to-be-disabled flag is shown,
            // its date is shown if the flag is set, and enable is hidden; when it is false, the
            // whole status panel is hidden.
            Boolean isCurrentVersion = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCurrentVersion");
            //历史版本不显示
            if (isCurrentVersion) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"statusinfoflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"enable"});
                this.getView().setVisible(Boolean.TRUE, new String[]{TOBEDISABLEFLAG});
                if(HRStringUtils.equals(this.getModel().getDataEntity().getString(TOBEDISABLEFLAG),"1")){
                    this.getView().setVisible(Boolean.TRUE, new String[]{TOBEDISABLEDATE});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"statusinfoflex"});
            }
            // Fixes the change type and scene to the revise constants for this form.
            this.getModel().setValue("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_REVISE);
            this.getModel().setValue("changescene", OrgBatchChgBillConstants.CHANGE_SCENE_REVISE);
            this.getView().setVisible(Boolean.TRUE, new String[]{"parentorg_name"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"deptlongname"});
            //上级行政组织名称
            if (this.getModel().getDataEntity().getDynamicObject("parentorg") != null) {
                Long parentOrgId = this.getModel().getDataEntity().getDynamicObject("parentorg").getLong("id");
                Date modifyTime = this.getModel().getDataEntity().getDate("bsled");
                // The parent's long name is taken at this version's bsled, with "1010" as the type
                // argument.
                String orgLongName = OrgBatchBillHelper.getOrgLongName(parentOrgId, modifyTime, String.valueOf(1010L));
                this.getModel().setValue("parentorg_name", orgLongName);
            }
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"statusinfoflex", "index"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"parentorg_name"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"deptlongname"});
        }
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        Long boid = (Long)this.getModel().getDataEntity().getLong("boid");
        if (rootOrgId.equals(boid)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"tobedisableflag"});
        }

    }
    /**
     * Shows the new parent's long name, computed at the entity's modifytime with no type argument;
     * a null parent clears it.
     */
    private void propChgForParentOrg(DynamicObject newValue) {
        if (newValue == null) {
            this.getModel().setValue("parentorg_name", (Object)null);
        } else {
            Long adminOrgId = newValue.getLong("id");
            Date modifyTime = this.getModel().getDataEntity().getDate("modifytime");
            String orgLongName = OrgBatchBillHelper.getOrgLongName(adminOrgId, modifyTime, (String)null);
            this.getModel().setValue("parentorg_name", orgLongName);
        }
    }
    /**
     * Sets belongcompany from the org type. Group and company types belong to themselves, so the
     * org's own id is set. Region and department types take the parent's belonging company as of
     * getSearchDate, and only when the parent and its company are present. Any other type, or no
     * type, leaves the field unchanged.
     */
    private void setBelongCompany() {
        DynamicObject orgTypeDy = this.getModel().getDataEntity().getDynamicObject("adminorgtype");
        DynamicObject parentDy = this.getModel().getDataEntity().getDynamicObject("parentorg");
        if (orgTypeDy != null) {
            Long typestd = orgTypeDy.getLong("adminorgtypestd.id");
            if (!OrgFastChgBillConstants.ID_ORGTYPE_GROUP.equals(typestd) && !OrgFastChgBillConstants.ID_ORGTYPE_COMPANY.equals(typestd)) {
                if ((OrgFastChgBillConstants.ID_ORGTYPE_REGION.equals(typestd) || OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT.equals(typestd)) && parentDy != null) {
                    DynamicObject parentBelongCompany = parentDy.getDynamicObject("belongcompany");
                    if (parentBelongCompany != null) {
                        Date searchDate = getSearchDate();
                        // The parent's company reference id is passed as the boid, with the search
                        // date as both date bounds, so the company version valid on that date is
                        // set.
                        DynamicObject hisBelongCompany = HOMSAdminOrgRepository.getInstance().getDynamicObjecByBoIdAndBsed(parentBelongCompany.getLong("id"), searchDate,searchDate);
                        this.getModel().setValue("belongcompany",hisBelongCompany);
                    }
                }
            } else {
                this.getModel().setValue("belongcompany", this.getModel().getDataEntity().getLong("id"));
            }
        }
    }
    /**
     * Shows all three panels first and then hides the ones that do not apply to the type. A type
     * id that matches none of the four constants leaves all three visible.
     */
    private void setOrgInfoViewByType(Long adminOrgTypeId) {
        getView().setVisible(Boolean.TRUE, new String[] {"groupinfoflex", "companyinfoflex", "deptinfoflex"});
        if (adminOrgTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_GROUP)) {
            getView().setVisible(Boolean.FALSE, new String[] {"deptinfoflex"});
        } else if(adminOrgTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_COMPANY)) {
            getView().setVisible(Boolean.FALSE, new String[] {"deptinfoflex", "groupinfoflex"});
        } else if(adminOrgTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_REGION)) {
            getView().setVisible(Boolean.FALSE, new String[] {"deptinfoflex", "groupinfoflex", "companyinfoflex"});
        } else if(adminOrgTypeId.equals(OrgFastChgBillConstants.ID_ORGTYPE_DEPARTMENT)) {
            getView().setVisible(Boolean.FALSE, new String[] {"groupinfoflex", "companyinfoflex"});
        }
    }

}

/*
 * Drives the form for quickly adding one administrative organization. On bind it sets the managing
 * org from the caller's master_org parameter only when the user has permission on it, copies
 * change scene, reason and description from the entry saved last, sets field visibility and hover
 * tips, picks a default change scene and issues a number from the haos_adminorghr code rule. Later
 * edits to fields that feed the rule recycle the issued number and request a new one. Changing the
 * org type or the managing org asks for confirmation, and confirmCallBack either clears dependent
 * fields or restores the old value. The page cache carries state between these events:
 * codeRuleNumber, masterOrg, orgTypeStd, initFlag, numberByOrgType and saveResult, while the
 * parent view's cache passes lastTimeAddEntryId from one saved entry to the next form.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.rpc.HRCSRPCServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

/**
 * @Description: 添加行政组织单据 kd.hr.homs.formplugin.web.adminorg.AdminorgFastAddBillPlugin
 */
public class AdminorgFastAddBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
    private static final String ORGTYPE = "adminorgtype";
    private static final String PARENT = "parentorg";
    /**
     * Field keys that receive a hover tip in setTips; each key is also looked up as a control, and
     * keys without a control get no tip.
     */
    private static final String[] TIPS_ARR = new String[] {"effdt", "number", "adminorgtype", "establishmentdate"};
    /**
     * Base data fields checked by cleanOrgBaseInfo after the managing org changes; each key is
     * looked up in type2EntityType to find the entity whose usable ids decide whether the field is
     * kept.
     */
    private static final Set<String> BASE_ARR = Sets
        .newHashSet("changescene", "changereason", "adminorgtype", "belongcompany", "adminorglayer", "adminorgfunction", "companytype", "departmenttype", "coopreltyp", "safelevel", "safetype", "corporateorg");
    /**
     * Page cache key holding the confirmed managing org id as a string, with 0 for none; it is
     * absent while beforeBindData runs, so org writes made during binding never raise the confirm
     * dialog.
     */
    private static final String MASTER_ORG = "masterOrg";
    /**
     * Maps a form field key to the base data entity it references; the values are the entity list
     * passed to OrgBatchValidateHelper when working out which ids the new managing org may use.
     */
    private static final Map<String, String> type2EntityType = new HashMap<String, String>() {
        {
            put("adminorgtype", "haos_adminorgtype");
            put("adminorglayer", "haos_adminorglayer");
            put("adminorgfunction", "haos_adminorgfunction");
            put("safelevel", "haos_safelevel");
            put("safetype", "haos_safetype");
            put("companytype", "haos_companytype");
            put("departmenttype", "haos_departmenttype");
            put("changereason", "haos_orgchangereason");
            put("changescene", "haos_changescene");
            put("corporateorg", "hbss_lawentity");
            put("cooprelentryentity.coopreltyp", "haos_teamcoopreltype");
        }
    };

    /* 生命周期 */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Clears state from any earlier bind. paramsChangeSetNumber stays false until the end of
        // this method, so propertyChanged does not recycle or fetch numbers while the defaults
        // below are written.
        getPageCache().remove(MASTER_ORG);
        getPageCache().put("paramsChangeSetNumber", "false");
        getView().getPageCache().put("isMasterOrg", "false");
        String masterOrg = (String)getView().getFormShowParameter().getCustomParam("master_org");
        // 设置初始化组织
        HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg("homs_adminorgdetail");
        Set<Long> hrPermOrgSet = new HashSet<>(hrPermOrg.getHasPermOrgs());
        // The caller's master_org is used only when it is non-empty and the user has HR permission
        // on it for homs_adminorgdetail, or on all orgs; otherwise org stays empty, which later
        // disables the number field in setOrgNumber.
        if (!StringUtils.isEmpty(masterOrg) && (hrPermOrg.hasAllOrgPerm() || hrPermOrgSet.contains(Long.parseLong(masterOrg)))) {
            getModel().setValue("org", Long.parseLong(masterOrg));
        } else {
            getModel().setValue("org", null);
        }

        // 获取上级传递组织字段
        String adminOrgTypeStdIdStr = (String)getView().getFormShowParameter().getCustomParam("adminOrgTypeStdId");
        // adminOrgTypeStdId and parentorg are parsed without null checks, so the caller must pass
        // both as numeric strings.
        Long adminOrgTypeStdId = Long.valueOf(adminOrgTypeStdIdStr);
        // orgTypeStd is the baseline standard type that orgtype changes are compared against in
        // propertyChanged.
        getPageCache().put("orgTypeStd", adminOrgTypeStdIdStr);
        // 国家标准组织类型改变时置空更多信息
        getPageCache().put("initFlag", "true");

        long parentOrgId = Long.parseLong((String)getView().getFormShowParameter().getCustomParam(PARENT));
        // 获取上一次的添加信息，按照传参来设置
        setLastTimeAddOrgInfo();
        getModel().setValue(PARENT, parentOrgId);
        // 设置主组织值对比
        getPageCache().put(MASTER_ORG, StringUtils.isEmpty(masterOrg) ? "0" : masterOrg);

        // 根据组织管理结构，设置字段可见性
        AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStdId, getView());
        // 设置提示

        setTips();
        // 设置默认的变更场景，变更原因
        setChangeScenes();

        // The first number is requested with the fully filled entity; only after this does
        // paramsChangeSetNumber turn true, so later edits of rule fields recycle and refetch.
        setOrgNumber(AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity()));
        getPageCache().put("paramsChangeSetNumber", "true");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A non-empty codeRuleNumber means a code-rule number was issued to this form; unless
        // afterDoOperation recorded a successful save, the number is handed back on close. With no
        // org nothing is recycled.
        String codeRuleNumber = getView().getPageCache().get("codeRuleNumber");
        // 判断是否保存，来判断是否取消编码
        if (!StringUtils.isEmpty(codeRuleNumber)) {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                return;
            }
            String saveResult = getView().getPageCache().get("saveResult");
            if (!"true".equals(saveResult)) {
                long orgId = org.getLong("id");
                // adminorghr生效未保存的数据
                recycleNumber(orgId, codeRuleNumber, Boolean.FALSE, null, null);
            }
        }
    }

    /**
     * Picks a default change scene when org is set and no scene was copied from the last entry. It
     * loads scenes that are audited (status C), enabled, of the form's change type and usable by
     * the org, drops the one whose id is 1070, and sets a scene only when exactly one remains;
     * with none or several the field stays empty.
     */
    private void setChangeScenes() {
        if (getModel().getValue("org") == null) {
            return;
        }
        DynamicObject changeSence = getModel().getDataEntity().getDynamicObject("changescene");
        if (changeSence == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", '1');
            QFilter changeTyeFilter =
                new QFilter("orgchangetype.id", "=", getModel().getDataEntity().getLong("changetype.id"));
            QFilter buFilter = BaseDataHelper.getBaseDataFilter("haos_changescene",
                ((DynamicObject)getModel().getValue("org")).getLong("id"));
            DynamicObject[] changeSceneDyns =
                serviceHelper.loadDynamicObjectArray(new QFilter[] {statusFilter, enableFilter, changeTyeFilter, buFilter});
            List<DynamicObject> changeLists =
                Arrays.stream(changeSceneDyns).filter(dyn -> dyn.getLong("id") != 1070L).collect(Collectors.toList());
            if (changeLists != null && changeLists.size() == 1) {
                // 变更场景只有一个，设置默认值
                setDefaultValue(changeLists.get(0));
            }
        }
    }

    /**
     * Sets the scene, then loads the reasons listed on the scene's changereason multi-value field
     * that are enabled and usable by the org; a reason is filled in only when exactly one
     * qualifies. Example: a scene listing reasons 5 and 6, where only 6 is enabled, sets reason 6.
     */
    private void setDefaultValue(DynamicObject dynamicObject) {
        getModel().setValue("changescene", dynamicObject);

        Set<Long> changeReasonSet = dynamicObject.getDynamicObjectCollection("changereason").stream()
            .map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());

        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("id", "in", changeReasonSet),
            BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject)getModel().getValue("org")).getLong("id")),
            new QFilter("enable", "=", "1")});
        if (dynamicObjects.length == 1) {
            getModel().setValue("changereason", dynamicObjects[0]);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 更改组织字段提示信息
        changeOrgFiledTip();
        // 非新增状态分录上的字段设置不可用（搭建项目）
        AdminOrgBatchChgHelper.setStructProjectEntry(getView(), false, false);
        // 重置数据变更标记
        getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * Marks the org field with a success-state tip.
     */
    private void changeOrgFiledTip() {
        FieldTip orgTip = new FieldTip();
        orgTip.setFieldKey("org");
        orgTip.setSuccess(true);
        getView().showFieldTip(orgTip);
    }

    /**
     * Fills number from the haos_adminorghr code rule scoped to the current org, and caches the
     * issued value in codeRuleNumber; without an org the number field is disabled and nothing is
     * issued.
     */
    private void setOrgNumber(DynamicObject adminorgHrDy) {
        // 设置编码
        DynamicObject org = getView().getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            getView().setEnable(Boolean.valueOf(false), new String[] {"number"});
            return;
        }
        // 修改业务组织的时候 新编码不存在需要计算新编码
        String number = getModel().getDataEntity().getString("number");
        // A number the user typed, meaning non-empty and different from the cached codeRuleNumber,
        // is kept and no new number is drawn.
        if (HRStringUtils.isNotEmpty(number)
            && !HRStringUtils.equals(number, getView().getPageCache().get("codeRuleNumber"))) {
            return;
        }
        long orgid = org.getLong("id");
        // When a rule exists, the number field is editable only if the rule allows changes to its
        // numbers.
        boolean cudeRule =
            CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy, String.valueOf(orgid));
        if (cudeRule) {
            String orgNumber = CodeRuleServiceHelper.getNumber("haos_adminorghr", adminorgHrDy,
                String.valueOf(org.getLong("id")));
            if (CodeRuleServiceHelper.isModifiable("haos_adminorghr", adminorgHrDy,
                String.valueOf(org.getLong("id")))) {
                getView().setEnable(Boolean.valueOf(true), new String[] {"number"});
            } else {
                getView().setEnable(Boolean.valueOf(false), new String[] {"number"});
            }
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // 编码是否存在，重复获取新编码
            QFilter qFilter = new QFilter("number", "=", orgNumber);
            // A number already used by a haos_adminorgdetail record is skipped by calling this
            // method again, which draws the next number from the rule.
            if (!hrBaseServiceHelper.isExists(qFilter)) {
                getModel().setValue("number", orgNumber);
                getView().getPageCache().put("codeRuleNumber", orgNumber);
            } else {
                setOrgNumber(adminorgHrDy);
            }
        } else {
            // Without a rule the number is entered by hand: the field is cleared, enabled, and
            // codeRuleNumber is emptied so nothing is recycled later.
            getModel().setValue("number", null);
            getView().getPageCache().put("codeRuleNumber", "");
            getView().setEnable(Boolean.valueOf(true), new String[] {"number"});
        }
    }

    /**
     * Returns codeRuleNumber to the rule under orgId. When paramsChg is true the rule input is
     * first given the field's old value, so the recycle is matched against the values that
     * produced the number. Nothing is recycled if the form's number no longer equals
     * codeRuleNumber, for example after the user typed their own.
     */
    private void recycleNumber(Long orgId, String codeRuleNumber, Boolean paramsChg, String numberParams,
        Object numberParamsOb) {
        DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity());
        if (paramsChg) {
            // A Long old value for a base data field, as passed from confirmCallBack, is turned
            // into the record it identifies; any other value, such as the record passed from
            // propertyChanged, is set as is.
            if (adminorgHrDy.get(numberParams) instanceof DynamicObject && numberParamsOb instanceof Long) {
                String baseName = adminorgHrDy.getDynamicObject(numberParams).getDataEntityType().getName();
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(baseName);
                DynamicObject paramDy = hrBaseServiceHelper.loadSingle(numberParamsOb);
                adminorgHrDy.set(numberParams, paramDy);
            } else {
                adminorgHrDy.set(numberParams, numberParamsOb);
            }
        }
        String number = getModel().getDataEntity().getString("number");
        if (HRStringUtils.equals(number, codeRuleNumber)) {
            CodeRuleServiceHelper.recycleNumber("haos_adminorghr", adminorgHrDy, String.valueOf(orgId),
                codeRuleNumber);
        }
    }

    /* private方法 */

    /**
     * 获取上一次的添加信息，按照传参来设置
     */
    private void setLastTimeAddOrgInfo() {
        // The parent form's cache holds lastTimeAddEntryId after a saveandnew in afterDoOperation.
        // The entry's scene, reason and description are copied and its org is written back as
        // master_org. The key is removed afterwards whether or not the entry was found, so it is
        // used only once.
        String orgIdStr = getView().getParentView().getPageCache().get("lastTimeAddEntryId");
        if (HRStringUtils.isEmpty(orgIdStr)) {
            return;
        }
        Long lastTimeAddEntryId = Long.valueOf(orgIdStr);
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_batchorgentity");
        DynamicObject addOrgDy = billHelper.queryOne("changescene,changereason,changedescription,org", lastTimeAddEntryId);
        if (addOrgDy != null) {
            getModel().setValue("changescene", addOrgDy.getDynamicObject("changescene"));
            getModel().setValue("changereason", addOrgDy.getDynamicObject("changereason"));
            getModel().setValue("changedescription", addOrgDy.get("changedescription"));
            getView().getFormShowParameter().setCustomParam("master_org", String.valueOf(addOrgDy.getLong("org.id")));
        }
        getView().getParentView().getPageCache().remove("lastTimeAddEntryId");
    }

    /* propertyChanged方法 start ------------------------ */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // isGetNumber decides whether the shared number refresh at the end runs; the orgtype case
        // handles its own refresh and turns it off.
        String fieldKey = changedArgs.getProperty().getName();
        boolean isGetNumber = true;
        switch (fieldKey) {
            case "establishmentdate":
                // Only a non-null establishment date is copied to effdt; clearing it leaves effdt
                // unchanged.
                setEstablishmentdateToEffdt((Date)changedArgs.getChangeSet()[0].getNewValue());
                break;
            case ORGTYPE:
                String oldOrgTypeStd = getPageCache().get("orgTypeStd");
                // 国家标准组织类型改变时置空更多信息
                if (changedArgs.getChangeSet()[0].getNewValue() == null) {
                    return;
                }
                Long orgTypeStd =
                    getModel().getDataEntity().getDynamicObject(ORGTYPE).getLong("adminorgtypestd.id");
                String orgTypeStdStr = String.valueOf(orgTypeStd);
                // First orgtype change after binding: if its standard type differs from the one
                // the caller passed, the more-info fields are cleared silently, then the number
                // and belongcompany are refreshed without a dialog. initFlag is cleared so later
                // changes take the paths below.
                if ("true".equals(getPageCache().get("initFlag"))) {
                    getPageCache().put("initFlag", null);
                    if (!oldOrgTypeStd.equals(orgTypeStdStr)) {
                        cleanAddOrgInfo();
                    }
                    propertyChangedGetNumber(fieldKey, changedArgs.getChangeSet()[0].getOldValue());
                    AdminOrgFastChgHelper.setBelongCompany(getView());
                    return;
                }
                // A later change to another standard type asks first; the old orgtype id, 0 if
                // none, is saved in orgtypeOld and also passed as the dialog's custom value for
                // confirmCallBack.
                if (!oldOrgTypeStd.equals(orgTypeStdStr)) {
                    DynamicObject orgType = (DynamicObject)changedArgs.getChangeSet()[0].getOldValue();
                    Long orgTypeOld = orgType == null ? 0L : orgType.getLong("id");
                    // 保存变更前的值
                    getPageCache().put("orgtypeOld", String.valueOf(orgTypeOld));
                    ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener("select_orgtype", this);

                    // 切换行政组织类型后，页面将重新显示对应的信息，原来的部分信息将被清空，是否继续？

                    getView().showConfirm(
                        ResManager.loadKDString("切换行政组织类型后，页面将重新显示对应的信息，原来的部分信息将被清空，是否继续？",
                            "AdminorgFastChgPlugin_26", "odc-homs-formplugin", new Object[0]),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, null,
                        String.valueOf(orgTypeOld));
                    // numberByOrgType is 1 while the dialog is open; the Cancel path sets it to 0
                    // so writing the old orgtype back falls into the final else and fetches no
                    // number.
                    getView().getPageCache().put("numberByOrgType", "1");
                } else if (!HRStringUtils.equals("0", getView().getPageCache().get("numberByOrgType"))) {
                    propertyChangedGetNumber(ORGTYPE, changedArgs.getChangeSet()[0].getOldValue());
                    getView().getPageCache().put("numberByOrgType", "1");
                } else {
                    isGetNumber = false;
                    break;
                }
                // Every orgtype path ends with isGetNumber false, so the shared refresh below
                // never runs for this field.
                isGetNumber = false;
                break;
            case "name":
                AdminOrgFastChgHelper.setBelongCompany(getView());
                break;
            case "org":
                orgPropertyChanged(changedArgs);
                break;
            default:
                break;
        }
        // propertychanged只在初始化时候获取该字段，防止onchange切换字段导致

        if (HRStringUtils.equals("true", getPageCache().get("paramsChangeSetNumber")) && isGetNumber) {
            propertyChangedGetNumber(fieldKey, changedArgs.getChangeSet()[0].getOldValue());
        }
    }

    /**
     * Asks before switching the managing org. There is no dialog when org is cleared, when the
     * bill already exists in homs_orgbatchchgbill, or when the new id equals MASTER_ORG. Otherwise
     * MASTER_ORG is overwritten with the old id, 0 for none, so confirmCallBack can recycle under
     * it or restore it; the Cancel write-back then matches MASTER_ORG and raises no second dialog.
     */
    private void orgPropertyChanged(PropertyChangedArgs changedArgs) {
        ChangeData changeData = changedArgs.getChangeSet()[0];
        DynamicObject newDy = (DynamicObject)changeData.getNewValue();
        DynamicObject oldDy = (DynamicObject)changeData.getOldValue();

        // 防止弹窗出现两次
        String masterOrg = getPageCache().get(MASTER_ORG);

        if (changedArgs.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        boolean exists = hrBaseServiceHelper.isExists(Long.valueOf(getModel().getDataEntity().getLong("id")));
        if (exists) {
            return;
        }

        Long orgIdNew = newDy.getLong("id");
        if (StringUtils.isNotEmpty(masterOrg) && !StringUtils.equals(masterOrg, String.valueOf(orgIdNew))) {
            Long orgIDOld = oldDy == null ? 0L : oldDy.getLong("id");
            getPageCache().put(MASTER_ORG, String.valueOf(orgIDOld));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(MASTER_ORG, this);

            // 切组织体系管理组织后，将清除上级行政组织以及该组织不可使用的基础资料信息，是否切换？

            getView().showConfirm(
                ResManager.loadKDString("切组织体系管理组织后，将清除上级行政组织以及该组织不可使用的基础资料信息，是否切换？",
                    "AdminorgFastChgPlugin_30", "odc-homs-formplugin", new Object[0]),

                MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    /**
     * Only the keys listed below feed the haos_adminorghr code rule. Three form keys are renamed
     * to the property names used on the rule input (parentorg to parent, adminorgtype to orgtype,
     * belongcompany to company) before recycleNumber writes the old value back. The cached number
     * is recycled first, then a new one is requested with the current values.
     */
    private void propertyChangedGetNumber(String fieldKey, Object oldValue) {
        switch (fieldKey) {
            case ORGTYPE:
            case "adminorglayer":
            case "adminorgfunction":
            case "companyarea":
            case PARENT:
            case "belongcompany":
            case "city":
            case "workplace":
            case "companytype":
            case "departmenttype":
            case "safelevel":
            case "safetype":
                if (HRStringUtils.equals(fieldKey, PARENT)) {
                    fieldKey = "parent";
                } else if (HRStringUtils.equals(fieldKey, ORGTYPE)) {
                    fieldKey = "orgtype";
                } else if (HRStringUtils.equals(fieldKey, "belongcompany")) {
                    fieldKey = "company";
                }
                String codeRuleNumber = getView().getPageCache().get("codeRuleNumber");
                if (!StringUtils.isEmpty(codeRuleNumber)) {
                    DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
                    // Without an org there is no rule scope, so neither the recycle nor the new
                    // number happens.
                    if (org == null)
                        return;
                    long orgId = org.getLong("id");
                    // adminorghr生效未保存的数据
                    recycleNumber(orgId, codeRuleNumber, Boolean.TRUE, fieldKey, oldValue);
                }
                // Runs even when codeRuleNumber is empty, so a rule set up for the org after
                // binding still gets a number on the next rule field change.
                setOrgNumber(AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity()));
                break;
            default:
                break;
        }
    }

    private void setEstablishmentdateToEffdt(Date date) {
        if (date != null) {
            getModel().setValue("effdt", date);
        }
    }
    /* propertyChanged方法 end ------------------------ */

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        // Hooks F7 selection on orgtype and parentorg so beforeF7Select can record the standard
        // type and filter the parent candidates.
        super.registerListener(e);
        BasedataEdit orgtype = getView().getControl(ORGTYPE);
        orgtype.addBeforeF7SelectListener(this);
        // 增加上级单位的过滤
        BasedataEdit parent = getView().getControl(PARENT);
        parent.addBeforeF7SelectListener(this);
    }

    /**
     * 页面过滤事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Before the orgtype picker opens, the current standard type is saved in orgTypeStd so
        // propertyChanged can tell whether the picked type changes it.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, ORGTYPE)) {
            if (getModel().getDataEntity().getDynamicObject(ORGTYPE) != null) {
                Long orgTypeStd = getModel().getDataEntity().getDynamicObject(ORGTYPE).getLong("adminorgtypestd.id");
                getPageCache().put("orgTypeStd", String.valueOf(orgTypeStd));
            }
        } else if (HRStringUtils.equals(fieldKey, PARENT)) {
            // Parent candidates must be audited, in effecting or invalided data status, and
            // limited to orgs the user has HR permission on unless they hold permission on all
            // orgs.
            QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays
                .asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
            // 状态为已审核
            QFilter statusFilter = new QFilter("status", "=", "C");
            beforeF7SelectEvent.getCustomQFilters().add(statusFilter);
            beforeF7SelectEvent.getCustomQFilters().add(dataStatusFilter);
            // 将F7过滤为自己拥有权限的行政组织
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
            if (!hrPermOrg.hasAllOrgPerm()) {
                QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail",
                    hrPermOrg.getHasPermOrgs());
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            }

        }
    }

    /* confirmCallBack方法 start ---------------------------*/

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        int result = event.getResult().getValue();
        // 切换行政组织类型
        if (event.getCallBackId().equals("select_orgtype")) {
            if (result == MessageBoxResult.Yes.getValue()) {
                cleanAddOrgInfo();
                String orgTypeOldId = event.getCustomVaule();
                propertyChangedGetNumber(ORGTYPE, Long.valueOf(orgTypeOldId));
                AdminOrgFastChgHelper.setBelongCompany(getView());
            } else {
                // Cancel: the old orgtype from orgtypeOld is written back; 0 means there was none,
                // so orgtype and belongcompany are cleared instead.
                Long orgTypeId = Long.valueOf(getPageCache().get("orgtypeOld"));
                // 恢复上次的orgType的值即可
                getView().getPageCache().put("numberByOrgType", "0");
                getModel().setValue(ORGTYPE, orgTypeId.equals(0L) ? null : orgTypeId);
                if (orgTypeId.equals(0L)) {
                    getModel().setValue("belongcompany_name", null);
                    getModel().setValue("belongcompany", null);
                }
            }
        } else if (event.getCallBackId().equals(MASTER_ORG)) {
            // OK on the org switch: MASTER_ORG still holds the previous org id, so the form's
            // number is recycled under that org. MASTER_ORG then takes the new id, a number is
            // issued under it, and fields the new org may not use are cleared.
            if (result == MessageBoxResult.Yes.getValue()) {
                recycleNumber(Long.valueOf(getPageCache().get(MASTER_ORG)),
                    getModel().getDataEntity().getString("number"), Boolean.FALSE, "org",
                    Long.valueOf(getPageCache().get(MASTER_ORG)));
                getView().getPageCache().put(MASTER_ORG,
                    String.valueOf(getModel().getDataEntity().getLong("org.id")));
                setOrgNumber(AdminOrgBatchChgHelper.getAdminorgHrDy(getModel().getDataEntity()));
                cleanOrgBaseInfo();
            } else {
                // Cancel: MASTER_ORG holds the previous org id, so writing it back does not raise
                // the dialog again; 0 clears org.
                Long masterOrgId = Long.valueOf(getPageCache().get(MASTER_ORG));
                getModel().setValue("org", masterOrgId.equals(0L) ? null : masterOrgId);
            }
        }
    }

    /**
     * 主组织切换后，清除上级行政组织以及该组织不可使用的基础资料信息。
     */
    private void cleanOrgBaseInfo() {
        // The parent org is cleared on every switch, whatever the new org.
        getView().getModel().setValue(PARENT, null);

        // 获取主组织下所有信息
        Map<String, Set<Long>> baseDataIdsByHrOrgBuID =
            OrgBatchValidateHelper.getBaseDataIdsByHrOrgBuID(type2EntityType.values(),
                getModel().getDataEntity().getLong("org.id"));
        for (String baseName : BASE_ARR) {
            Set<Long> baseSet = baseDataIdsByHrOrgBuID.get(type2EntityType.get(baseName));
            // coopreltyp lives on the cooprelentryentity rows, so each row's value is checked and
            // cleared by row index.
            if (StringUtils.equals(baseName, "coopreltyp")) {
                DynamicObjectCollection cooprelentryentity =
                    getModel().getDataEntity(true).getDynamicObjectCollection("cooprelentryentity");
                if (cooprelentryentity.size() > 0) {
                    for (int i = 0; i < cooprelentryentity.size(); i++) {
                        DynamicObject dynamicObject = cooprelentryentity.get(i);
                        Long baseId =
                            HRDyObjectPropUtil.getIdLongObject(dynamicObject.getDynamicObject(baseName));
                        if (baseSet == null || !baseSet.contains(baseId)) {
                            getModel().setValue(baseName, null, i);
                        }
                    }
                }
            } else {
                Long baseId = HRDyObjectPropUtil
                    .getIdLongObject(getModel().getDataEntity().getDynamicObject(baseName));
                // A field is cleared when no id set was found for its entity or its id is not in
                // that set.
                if (baseSet == null || !baseSet.contains(baseId)) {
                    getModel().setValue(baseName, null);
                }
            }
        }

    }

    /**
     * 当“更多信息”中的字段清空
     */
    private void cleanAddOrgInfo() {
        // Clears the fields of the previous standard type held in orgTypeStd: 1010 clears group
        // vision and mission, 1020 company type and industry type, 1040 department type. It then
        // stores the new orgtype's standard type in orgTypeStd and resets field visibility.
        // orgtype must be set, as its standard type is read without a null check.
        String oldAdminOrgTypeStd = getPageCache().get("orgTypeStd");
        if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1010L))) {
            getModel().setValue("groupvision", null);
            getModel().setValue("groupmission", null);
        } else if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1020L))) {
            getModel().setValue("companytype", null);
            getModel().setValue("industrytype", null);
        } else if (StringUtils.equals(oldAdminOrgTypeStd, String.valueOf(1040L))) {
            getModel().setValue("departmenttype", null);
        }
        DynamicObject orgType = getModel().getDataEntity().getDynamicObject(ORGTYPE);
        Long adminOrgTypeStd = orgType.getLong("adminorgtypestd.id");
        getPageCache().put("orgTypeStd", String.valueOf(adminOrgTypeStd));
        // 隐藏不需要字段
        AdminOrgBatchChgHelper.setOrgInfoViewByType(adminOrgTypeStd, getView());
    }
    /* confirmCallBack方法 end ---------------------------*/

    /**
     * 新建时重置数据变更标记，保存时未有单据id则生成新id
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // new resets the dirty flag; save assigns an id generated for homs_orgfastchgadd when the
        // bill has none, meaning null or 0.
        if (HRStringUtils.equals(operateKey, "new")) {
            getModel().setDataChanged(false);
        }else if (HRStringUtils.equals(operateKey, "save")){
            Long billId = (Long)getView().getModel().getDataEntity().getPkValue();
            if (billId == null || billId == 0L){
                getView().getModel().setValue("id", ORM.create().genLongId("homs_orgfastchgadd"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult result = eventArgs.getOperationResult();
        String operateKey = eventArgs.getOperateKey();
        // saveResult tells beforeClosed that the issued number was used and must not be recycled.
        if (HRStringUtils.equals(operateKey, "save") && result.isSuccess()){
            // 用于判断因为点击保存撤回的编码
            getView().getPageCache().put("saveResult", "true");
        }
        // A failed operation stops here; a null result goes on to the saveandnew step.
        if (!ObjectUtils.isEmpty(result) && !result.isSuccess()){
            return;
        }
        // saveandnew leaves this row's entryid in the parent's cache, which setLastTimeAddOrgInfo
        // in the next form reads to copy scene, reason, description and org.
        if(HRStringUtils.equals(eventArgs.getOperateKey(), "saveandnew")){
            getView().getParentView().getPageCache().put("lastTimeAddEntryId",
                String.valueOf(getModel().getDataEntity().getLong("entryid")));
        }
    }

    /**
     * For each key in TIPS_ARR, the first prompt text configured for homs_orgfastchgadd becomes a
     * hover tip with an icon; keys with no prompt or no control get none.
     */
    private void setTips() {
        for (String tipsName:TIPS_ARR) {
            Tips tips = new Tips();
            List<String> tipList =
                HRCSRPCServiceHelper.queryPromptForString(getView(), "homs_orgfastchgadd", tipsName);
            if (!CollectionUtils.isEmpty(tipList)) {
                tips.setContent(new LocaleString(tipList.get(0)));
                tips.setType("text");
                tips.setTriggerType("hover");
                tips.setIsConfirm(false);
                tips.setShowIcon(true);
                TipsSupport control = (TipsSupport)getControl(tipsName);
                if (control != null) {
                    control.addTips(tips);
                }
            }
        }
    }

}

/*
 * Drives a form that edits one existing administrative organization: on bind it reads the caller's
 * orgid parameter and copies that organization's base, company, group, department, cooperation,
 * safety and extension values into the page model. Picking a different organization or
 * organization type raises an OK/Cancel prompt. The page cache carries "armed" flags and old
 * values from the property change to confirmCallBack, which either applies the new choice or
 * writes the old value back. Changes to the owning org follow the same pattern through the chg_org
 * callback and the cached master org. Picker lists are narrowed by status, version state,
 * hierarchy and HR permissions, and removing an upload deletes its attachment row.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.common.constants.fastchg.OrgFastChgBillConstants;

/**
 * 行政组织信息变更-父单据
 *
 */
public class AdminorgFastChgParentBillPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, UploadListener, OrgFastChgBillConstants {

    private static final Log logger = LogFactory.getLog(AdminorgFastChgParentBillPlugin.class);
    /**
     * Page-cache key holding the id of the current "org" value as a string, or "0" when none is
     * set, so a declined chg_org prompt can restore it (0 maps back to null).
     */
    private static final String MASTER_ORG = "masterOrg";

    /**
     * Handles removal of an uploaded file; only the first entry of getUrls() is used, and its
     * "uid" is matched against the attachment's fnumber.
     */
    @Override
    public void remove(UploadEvent evt) {
        LinkedHashMap<String, Object> attachmentInfo = (LinkedHashMap<String, Object>) evt.getUrls()[0];
        // 删除附件
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        // Narrows the delete to attachments of haos_adminorgdetail bills whose interid equals the
        // page's orgid, so files of other bills with the same uid are kept.
        QFilter fsourceidFilter = new QFilter("fbilltype", "=", "haos_adminorgdetail");
        fsourceidFilter.and("finterid", "=", getModel().getDataEntity(true).getString("orgid"));
        fsourceidFilter.and("fnumber", "=", attachmentInfo.get("uid"));
        attachmentServiceHelper.deleteByFilter(new QFilter[]{fsourceidFilter});
        // 存组织master信息
        DynamicObject orgDy =  getModel().getDataEntity().getDynamicObject("org");
        // Refreshes the master-org snapshot after the delete, using the same "0"-for-none encoding
        // as afterBindData.
        getPageCache().put(MASTER_ORG, orgDy != null ? String.valueOf(orgDy.getLong("id")) : "0");
    }

    /**
     * Builds the page once data is bound; the order matters because the title, the master-org
     * snapshot and the struct project entry all read values that setOrgInfoToPage has just
     * written.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears any master org left from an earlier bind before it is re-captured below.
        getPageCache().remove(MASTER_ORG);
        // The caller must pass an "orgid" custom parameter that parses as a long; without it
        // toString() or Long.valueOf fails.
        String orgIdStr = this.getView().getFormShowParameter().getCustomParam("orgid").toString();
        Long orgId = Long.valueOf(orgIdStr);
        //设置组织信息
        setOrgInfoToPage(orgId);
        //变更场景
        AdminOrgFastChgHelper.setChangeScence(getModel());
        this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("行政组织-%s", "FastAdminOrgInfoChange_1",
                "odc-homs-business", new Object[0]), getModel().getDataEntity().getString("name"))));
        // 存组织master信息
        DynamicObject orgDy =  getModel().getDataEntity().getDynamicObject("org");
        // Snapshot of the owning org taken after the org fields are filled, so a later declined
        // chg_org prompt reverts to the loaded value.
        getPageCache().put(MASTER_ORG, orgDy != null ? String.valueOf(orgDy.getLong("id")) : "0");
        // 设置结构化组织项目分录
        AdminOrgBatchChgHelper.setStructProjectEntry(this.getView(), false, false);
        // 防止脏数据出现
        getModel().setDataChanged(false);
    }

    /**
     * Routes field changes; only "adminorg", "adminorgtype" and "org" have handling here, and the
     * cooperation fields fall through with no action.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName(); // 取当前发生更改的字段标识
        switch (fieldKey) {
            case "adminorg":
            	adminorgChanged(changedArgs);
                break;
            case "adminorgtype":
                // Prompts only when beforeF7Select armed the flag and the new type is not null, so
                // values set by code (with the flag reset to "false") and clearing the field never
                // raise the confirm.
                if (getPageCache().get("isChangeOrgType").equals("true") && changedArgs.getChangeSet()[0].getNewValue() != null) {
                    getPageCache().put("isChangeOrgType", "false");
                    // Caches the previous type id, or 0 when there was none, so the Cancel branch
                    // of select_orgtype can restore it (0 becomes null).
                    DynamicObject orgType = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
                    Long orgTypeOld = (orgType != null) ? orgType.getLong("id") : 0L;
                    getPageCache().put("orgtypeOld", String.valueOf(orgTypeOld));
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_orgtype", this);
                    this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，可能会导致本组织及其下级组织的所属公司发生变化，是否继续？",
                            "AdminorgFastChgPlugin_1", "odc-homs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
                break;
            case "org":
                AdminOrgFastChgHelper.orgPropertyChanged(changedArgs, getView(), this);
                break;
            case "coopreltyp":
                break;
            case "cooporgteam":
                break;
            default:
                break;
        }
    }

	/**
	 * Same guard as for the org type: the prompt appears only after a picker selection armed
	 * "isChangeOrg", and the flag is disarmed at once so the value rolled back on Cancel does not
	 * prompt again.
	 */
	private void adminorgChanged(PropertyChangedArgs changedArgs) {
		if (getPageCache().get("isChangeOrg").equals("true")) {
		    getPageCache().put("isChangeOrg", "false");
		    DynamicObject org = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
		    DynamicObject newOrg = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
		    Long orgOld = (org != null) ? org.getLong("id") : null;
		    // An empty string is stored when there was no previous org, and the Cancel branch of
		    // select_org writes this string straight back into the field.
		    getPageCache().put("orgOld", orgOld != null ? String.valueOf(orgOld) : "");
		    // Clearing the organization disarms the flag but shows no prompt and reloads nothing.
		    if(newOrg != null){
		         ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_org", this);
		         this.getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续？",
		                    "AdminorgFastChgPlugin_5", "odc-homs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
		    	
		    }
		}
	}

    /**
     * Subscribes this plugin to the picker of each of the three fields that beforeF7Select narrows
     * or uses to arm the change prompts.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit parent = getView().getControl("parentorg");
        parent.addBeforeF7SelectListener(this);
        BasedataEdit orgType = getView().getControl("adminorgtype");
        orgType.addBeforeF7SelectListener(this);
        BasedataEdit adminOrg = getView().getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
    }

    /**
     * Adjusts picker lists before they open and arms the change flags that propertyChanged checks.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName(); // 取当前发生更改的字段标识
        switch (fieldKey) {
            case "adminorg":
                //权限控制
                AuthorizedOrgResult permResult = AdminOrgFastChgHelper.getOrgAuth(getView());
                // A null result, or one granting all organizations, leaves the list unfiltered;
                // otherwise only the permitted organization ids can be picked.
                if (permResult != null && !permResult.isHasAllOrgPerm()){
                    QFilter authFilter = new QFilter("id", "in",permResult.getHasPermOrgs());
                    beforeF7SelectEvent.getCustomQFilters().add(authFilter);
                }
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin", new Object[0]));
                // Arms the prompt for the next "adminorg" change; setOrgInfoToPage and
                // adminorgChanged both reset it to "false".
                getPageCache().put("isChangeOrg", "true");
                break;
            case "parentorg":
                // The business id of the organization being edited is used to exclude it and its
                // descendants from the new-parent choices.
                Long orgBoId = getModel().getDataEntity().getLong("adminorg.boid");
                // Only rows in effective or invalidated version state and with status "C" are
                // offered as a new parent.
                QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus()));
                QFilter statusFilter = new QFilter("status", "=", "C");
                beforeF7SelectEvent.getCustomQFilters().add(statusFilter);
                beforeF7SelectEvent.getCustomQFilters().add(dataStatusFilter);
                // 不能变更为自身及下级
                QFilter orgAndChildrenFilter = AdminOrgFastChgHelper.getOrgAndChildrenFilter(orgBoId);
                if(orgAndChildrenFilter != null){
                    beforeF7SelectEvent.getCustomQFilters().add(orgAndChildrenFilter);
                }
                // HR organization permission is checked separately from the adminorg picker's
                // AuthorizedOrgResult; without full access the parent list is limited to permitted
                // base data.
                HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
                if (!hrPermOrg.hasAllOrgPerm()) {
                    QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", hrPermOrg.getHasPermOrgs());
                    beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
                }
                break;
            case "adminorgtype":
                // Arms the org-type prompt; it has no filter of its own.
                getPageCache().put("isChangeOrgType", "true");
                break;
            default:
                break;
        }
    }

    /**
     * After any operation, the operation key, view, model and current data entity are handed to
     * AsyncEffectingReformHelper, which decides whether to show its own confirm.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = ((FormOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        AsyncEffectingReformHelper.showConfirm(operateKey, this.getView(), this.getModel(), this, dataEntity);
    }

    /**
     * Completes the prompts opened by the change handlers; each Cancel/No branch rolls the field
     * back from the value cached before the prompt.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        int result = event.getResult().getValue();
        switch (event.getCallBackId()) {
            case "select_orgtype":
                // On Yes, the standard type of the newly selected org type drives the anchor items
                // and field reset, and the owning company is then recalculated.
                if (result == MessageBoxResult.Yes.getValue()) {
                    //切换行政组织类型
                    setOrgtypeInfo(getModel().getDataEntity().getDynamicObject("adminorgtype").getLong("adminorgtypestd.id"));
                    // 设置所属公司
                    AdminOrgFastChgHelper.setBelongCompany(getView());
                } else {
                    // On Cancel the flag is set to "false" before setValue so that restoring the
                    // old type does not reopen the prompt; a cached 0 means the field was empty
                    // and becomes null.
                    Long orgTypeId = Long.valueOf(getPageCache().get("orgtypeOld"));
                    getPageCache().put("isChangeOrgType", "false");
                    getModel().setValue("adminorgtype", orgTypeId == 0 ? null : orgTypeId);
                }
                break;
            case "select_org":
                // On Yes the whole page is reloaded from the newly selected organization;
                // setOrgInfoToPage also clears the cooperation entry and the change flags.
                if (result == MessageBoxResult.Yes.getValue()) {
                    //切换行政组织
                    Long orgId = getModel().getDataEntity().getDynamicObject("adminorg").getLong("id");
                    //设置组织信息
                    setOrgInfoToPage(orgId);
                } else {
                	// Restores the previous organization from the cached id string; the flag was
                	// already disarmed in adminorgChanged, so this does not prompt again.
                	getModel().setValue("adminorg", getView().getPageCache().get("orgOld"));
                }
                break;
            case "chg_org":
                // On Yes the new owning org becomes the master snapshot first, so a later declined
                // change reverts to it rather than to the originally loaded one; its base info is
                // then cleared.
                if(event.getResult().getValue() == MessageBoxResult.Yes.getValue()){
                    getView().getPageCache().put(MASTER_ORG, String.valueOf(getModel().getDataEntity().getLong("org.id")));
                    // 清空组织基础信息
                    AdminOrgFastChgHelper.cleanOrgBaseInfo(getModel().getDataEntity().getLong("org.id"), getView());
                } else {
                    // On No the field returns to the cached master org, with the "0" sentinel
                    // turned back into null.
                    Long masterOrgId = Long.valueOf(getPageCache().get(MASTER_ORG));
                    getModel().setValue("org", masterOrgId.equals(0L) ? null : masterOrgId);
                }
                break;
            // Only Yes does anything and is passed to AsyncEffectingReformHelper; a Cancel result
            // is ignored.
            case "save_confirm":
                if(event.getResult().getValue() == MessageBoxResult.Cancel.getValue()){
                }else if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                    AsyncEffectingReformHelper.yesConfirm(getView());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Before the "new" operation the data-changed flag is cleared, so that operation does not
     * treat the current page as having unsaved edits.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "new")) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 行政组织类型切换时，页面数值设置
     *
     * @param orgType 行政组织标准类型id
     */
    private void setOrgtypeInfo(Long orgType) {
        //根据行政组织类型获取挂靠项信息
        AdminOrgFastChgHelper.getAnchorItemsByBillType(orgType, getView());
        // Company, group and department fields belong to the old org type and are cleared so that
        // values which do not fit the new type are not carried over.
        getModel().setValue("companytype", null);
        getModel().setValue("industrytype", null);
        getModel().setValue("groupvision", null);
        getModel().setValue("groupleader", null);
        getModel().setValue("departmenttype", null);
    }

    /**
     * 设置行政组织的基础信息+扩展属性+挂靠项
     *
     * @param orgId 行政组织id
     */
    private void setOrgInfoToPage(Long orgId) {
        // Both change flags are disarmed before any setValue below, so writing "adminorg" and
        // "adminorgtype" here fires propertyChanged without opening a prompt.
        getPageCache().put("isChangeOrgType", "false");
        getPageCache().put("isChangeOrg", "false");
        // Existing cooperation rows are removed before setCoopInfo adds the rows of the newly
        // loaded organization, so rows from two organizations never mix.
        getModel().deleteEntryData("cooprelentryentity");
        // 根据行政组织id获取行政组织信息
        DynamicObject orgMasterInfo = AdminOrgFastChgHelper.getOrgDyById(orgId);
        // 获取行政组织类型的标准类型
        DynamicObject orgType = orgMasterInfo.getDynamicObject("adminorgtype");
        // The loaded organization must have an org type; its standard type id is kept for the
        // anchor-item lookup at the end.
        Long adminorgtypestd = orgType.getLong("adminorgtypestd.id");
        long orgBoId = orgMasterInfo.getLong("boid");
        // 获取部门的属性
        DynamicObject orgDeptInfo = AdminOrgFastChgHelper.getDepartment(orgBoId);
        // 获取公司的属性
        DynamicObject orgCompanyInfo = AdminOrgFastChgHelper.getCompany(orgBoId);
        // 获取集团的属性
        DynamicObject orgGroupInfo = AdminOrgFastChgHelper.getGroup(orgBoId);
        // 获取合作关系信息
        DynamicObject[] orgCoopInfoArr = AdminOrgBatchChgHelper.getOldOrgCoopArr(orgMasterInfo.getLong("boid"));
        // 合作关系
        setCoopInfo(orgCoopInfoArr);
        //设置基本信息
        getModel().setValue("adminorg", orgId);
        getModel().setValue("org", orgMasterInfo.get("org"));
        getModel().setValue("adminorgtype", Long.valueOf(orgMasterInfo.getLong("adminorgtype.id")));
        getModel().setValue("parentorgold", Long.valueOf(orgMasterInfo.getLong("parentorg.id")));
        // The old parent's long name is resolved as of the current date and shown read-only next
        // to the old parent id.
        String orgLongName = OrgBatchBillHelper.getOrgLongName(Long.valueOf(orgMasterInfo.getLong("parentorg.id")), new Date(), null);
        getModel().setValue("parentorg_nameold", orgLongName);
        // 基础字段
        getModel().setValue("name", orgMasterInfo.get("name"));
        getModel().setValue("nameold", orgMasterInfo.get("name"));
        getModel().setValue("simplename", orgMasterInfo.get("simplename"));
        getModel().setValue("number", orgMasterInfo.get("number"));
        getModel().setValue("tobedisableflag", orgMasterInfo.get("tobedisableflag"));
        getModel().setValue("tobedisabledate", orgMasterInfo.get("tobedisabledate"));
        getModel().setValue("establishmentdate", orgMasterInfo.get("establishmentdate"));
        getModel().setValue("corporateorg", orgMasterInfo.get("corporateorg"));
        getModel().setValue("adminorglayer", orgMasterInfo.get("adminorglayer"));
        getModel().setValue("adminorgfunction", orgMasterInfo.get("adminorgfunction"));
        getModel().setValue("belongcompany", orgMasterInfo.get("belongcompany"));
        getModel().setValue("companyarea", orgMasterInfo.get("companyarea"));
        getModel().setValue("city", orgMasterInfo.get("city"));
        getModel().setValue("detailaddress", orgMasterInfo.get("detailaddress"));
        getModel().setValue("workplace", orgMasterInfo.get("workplace"));
        // A stored index outside 1..99999 is replaced by a derived sibling position, so the field
        // always receives a value in that range.
        getModel().setValue("index", getOrgIndex(orgMasterInfo.getInt("index"), orgMasterInfo));
        getModel().setValue("description", orgMasterInfo.get("description"));
        if (orgCompanyInfo != null) {
            getModel().setValue("companytype", orgCompanyInfo.get("companytype"));
            getModel().setValue("industrytype", orgCompanyInfo.get("industrytype"));
        }
        if (orgGroupInfo != null) {
            getModel().setValue("groupvision", orgGroupInfo.get("groupvision"));
            getModel().setValue("groupleader", orgGroupInfo.get("groupleader"));
        }
        if (orgDeptInfo != null) {
            getModel().setValue("departmenttype", orgDeptInfo.get("departmenttype"));
        }

        // 定位与职责
        getModel().setValue("positioning", orgMasterInfo.get("positioning"));
        getModel().setValue("mainduty", orgMasterInfo.get("mainduty"));
        // 安全属性
        getModel().setValue("safelevel", orgMasterInfo.get("safelevel"));
        getModel().setValue("safetype", orgMasterInfo.get("safetype"));
        getModel().setValue("safedescription", orgMasterInfo.get("safedescription"));
        // 扩展属性
        //只设置组织数据中存在的扩展属性
        MainEntityType dataEntityType = (MainEntityType) getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Map<String, IDataEntityProperty> allFields = ((MainEntityType) orgMasterInfo.getDataEntityType()).getAllFields();
        for (IDataEntityProperty property : properties) {
            if (PatternUtil.isExProperty(property.getName()) && allFields.containsKey(property.getName())) {
                getModel().setValue(property.getName(), orgMasterInfo.get(property.getName()));
            }
        }
        // Anchor items are loaded last, after all base values, using the standard type captured
        // from the loaded org type.
        AdminOrgFastChgHelper.getAnchorItemsByBillType(adminorgtypestd, getView());
    }

    /**
     * Returns the given index when it lies in 1..99999; otherwise it returns one more than the
     * highest index among current-version siblings under the same parent, excluding the
     * organization itself.
     */
    private int getOrgIndex(Integer index, DynamicObject orgMasterInfo) {
        if(index == null || index < 1 || index > 99999){
            // 取同级组织排序号的最大值加一
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter qFilter = new QFilter("parentorg", "=", orgMasterInfo.getLong("parentorg.id"))
                    .and("id", "!=", orgMasterInfo.getLong("id"))
                    .and("iscurrentversion", "=", "1");
            // Only "id", "parentorg.id" and "index" are queried, because the loop below needs just
            // the index.
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            index = 1;
            if(!CollectionUtils.isEmpty(dynamicObjects)){
                for (DynamicObject dy : dynamicObjects){
                    // Keeps raising index to sibling+1 whenever a sibling is at least as high,
                    // which ends at max+1 in any order: siblings 3, 7, 5 give 1→4→8, then 5 < 8
                    // leaves 8; with no siblings the result is 1. Growth stops once index reaches
                    // 100000.
                    if((dy.getInt("index") >= index.intValue()) && index.intValue() < 100000){
                        index = dy.getInt("index") + 1;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Fills the cooperation entry with one row per cooperation record, holding its relation type
     * id, team id and record id; null type or team references become null cells.
     */
    private void setCoopInfo(DynamicObject[] orgCoopInfoArr) {
        if (orgCoopInfoArr.length > 0) {
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("coopreltyp", new Object[0]);
            vs.addField("cooporgteam", new Object[0]);
            vs.addField("cooprelid", new Object[0]);
            for (DynamicObject coop : orgCoopInfoArr) {
                // Records whose relation type id is 1010 are skipped and get no row in the entry.
                if(coop.getLong("coopreltype.id") != 1010L){
                    vs.addRow(new Object[]{(coop.getDynamicObject("coopreltype") != null) ? coop.getLong("coopreltype.id") : null, (coop.getDynamicObject("cooporgteam") != null) ? coop.getLong("cooporgteam.id") : null, coop.get("id")});
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The batch insert is wrapped in beginInit/endInit, and updateView then refreshes the
            // entry grid so the new rows appear on the page.
            model.beginInit();
            model.batchCreateNewEntryRow("cooprelentryentity", vs);
            model.endInit();
            this.getView().updateView("cooprelentryentity");
        }
        // Runs even when the array is empty, so the model is left unchanged in that case too.
        getModel().setDataChanged(false);
    }
}

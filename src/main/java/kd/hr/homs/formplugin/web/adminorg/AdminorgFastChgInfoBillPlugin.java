/*
 * Loads one administrative organisation's current data into a quick-change form and keeps that
 * form consistent while the user edits it. afterBindData fills the header fields, type-specific
 * fields, extension fields and the collaboration-relation entry from the organisation and its
 * related records, then marks the model unchanged. The page cache holds the state shared between
 * event handlers: masterOrg, orgBoid, isChangeOrgType and fastChgInfo_save. A type change runs in
 * three steps: beforeF7Select arms isChangeOrgType, propertyChanged asks for confirmation, and
 * confirmCallBack either applies the new type or restores the old one. Row deletion, save
 * confirmation and org changes follow the same confirm-then-callback route.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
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
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * @Description:行政组织快速调整表单插件
 */
public class AdminorgFastChgInfoBillPlugin extends AbstractFormPlugin implements ClickListener,
        BeforeF7SelectListener, OrgBatchChgBillConstants {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The view is passed to the helper before any data is bound, so this runs ahead of
        // afterBindData's loading.
        AdminOrgFastChgHelper.getBUFieldItemInfo(getView());
    }

    /**
     * 操作后方法
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The source is cast to FormOperate without a check, so this handler expects form
        // operations as its source.
        String operateKey = ((FormOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        // The operation key, view, model, this plugin and the current data entity are all handed
        // to the helper, which decides whether a confirmation is shown; the Yes answer for the
        // save_confirm callback id is handled in confirmCallBack.
        AsyncEffectingReformHelper.showConfirm(operateKey,getView(),getModel(),this,dataEntity);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The old masterOrg value is cleared before loading, so it is rewritten only once the org
        // field has been filled from the selected organisation.
        this.getPageCache().remove("masterOrg");
        // selectRowId is the custom parameter that carries the id of the organisation to load; it
        // must be present and numeric, or toString or Long.valueOf fails.
        String orgIdStr = this.getView().getFormShowParameter().getCustomParam("selectRowId").toString();
        Long orgId = Long.valueOf(orgIdStr);
        setOrgInfoToPage(orgId);
        AdminOrgFastChgHelper.setChangeScence(getModel());
        // The title is built from the name that setOrgInfoToPage has just written into the model,
        // so it must come after that call.
        this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("行政组织-%s", "FastAdminOrgInfoChange_1",
                "odc-homs-business", new Object[0]),getModel().getDataEntity().getString("name"))));

        DynamicObject orgDy = getModel().getDataEntity().getDynamicObject("org");
        // The organisation's id is cached as the rollback value for the chg_org confirmation; "0"
        // stands for no org, and the Cancel branch turns it back into null.
        this.getPageCache().put("masterOrg", orgDy != null ? String.valueOf(orgDy.getLong("id")) : "0");
        AdminOrgBatchChgHelper.setStructProjectEntry(getView(), false, false);
        // Every value set above counts as a model change, so the form is marked unchanged to keep
        // the loaded data from reading as a user edit.
        getModel().setDataChanged(false);
    }


    private void setOrgInfoToPage(Long orgId) {
        // The flag is reset first, so when this method sets adminorgtype the change never reaches
        // the confirmation in adminOrgTypeChanged, which acts only on "true".
        this.getPageCache().put("isChangeOrgType", "false");
        DynamicObject orgMasterInfo = AdminOrgFastChgHelper.getOrgDyById(orgId);
        DynamicObject orgType = orgMasterInfo.getDynamicObject("adminorgtype");
        Long adminorgtypestd = orgType.getLong("adminorgtypestd.id");

        // The business-object id is cached for beforeF7Select, which compares it with the selected
        // org's id to decide whether the organisation-type picker is restricted.
        this.getPageCache().put("orgBoid", orgMasterInfo.getLong("boid") + "");

        long orgBoId = orgMasterInfo.getLong("boid");
        // The department, company, group and collaboration records are all looked up by boid, not
        // by the version id passed in.
        DynamicObject orgDeptInfo = AdminOrgBatchChgHelper.getDepartment(orgBoId);
        DynamicObject orgCompanyInfo = AdminOrgBatchChgHelper.getCompany(orgBoId);
        DynamicObject orgGroupInfo = AdminOrgBatchChgHelper.getGroup(orgBoId);
        DynamicObject[] orgCoopInfoArr = AdminOrgBatchChgHelper.getOldOrgCoopArr(orgBoId);

        setCoopInfo(orgCoopInfoArr);
        this.getModel().setValue("adminorg", orgId);
        this.getModel().setValue("org", orgMasterInfo.get("org"));
        this.getModel().setValue("adminorgtype", orgMasterInfo.getLong("adminorgtype.id"));
        // The parent is stored as the id that getHisId returns for the parent's id, not as that
        // raw id.
        this.getModel().setValue("parentorg", AdminOrgBatchChgHelper.getHisId(orgMasterInfo.getLong("parentorg.id")));
        this.getModel().setValue("name", orgMasterInfo.get("name"));
        this.getModel().setValue("number", orgMasterInfo.get("number"));
        this.getModel().setValue("simplename", orgMasterInfo.getLocaleString("simplename"));
        // The parent's long name is resolved as of the current date.
        this.getModel().setValue("parentorg_name", OrgBatchBillHelper.getOrgLongName(orgMasterInfo.getLong("parentorg.id"), new Date(), null));
        this.getModel().setValue("establishmentdate", orgMasterInfo.get("establishmentdate"));
        this.getModel().setValue("corporateorg", orgMasterInfo.get("corporateorg"));
        this.getModel().setValue("tobedisableflag", orgMasterInfo.get("tobedisableflag"));
        this.getModel().setValue("tobedisabledate", orgMasterInfo.get("tobedisabledate"));
        this.getModel().setValue("adminorglayer", orgMasterInfo.get("adminorglayer.id"));
        this.getModel().setValue("adminorgfunction", orgMasterInfo.get("adminorgfunction"));
        this.getModel().setValue("belongcompany", orgMasterInfo.get("belongcompany"));
        this.getModel().setValue("companyarea", orgMasterInfo.get("companyarea"));
        this.getModel().setValue("city", orgMasterInfo.get("city"));
        this.getModel().setValue("workplace", orgMasterInfo.get("workplace"));
        this.getModel().setValue("detailaddress", orgMasterInfo.get("detailaddress"));
        // The stored index is used only if it lies in 1..99999; otherwise getOrgIndex works out a
        // new one from the organisation's siblings.
        this.getModel().setValue("index", getOrgIndex(orgMasterInfo.getInt("index"), orgMasterInfo));
        this.getModel().setValue("description", orgMasterInfo.get("description"));

        this.getModel().setValue("positioning", orgMasterInfo.get("positioning"));
        this.getModel().setValue("mainduty", orgMasterInfo.get("mainduty"));
        this.getModel().setValue("safelevel", orgMasterInfo.get("safelevel"));
        this.getModel().setValue("safetype", orgMasterInfo.get("safetype"));
        this.getModel().setValue("safedescription", orgMasterInfo.get("safedescription"));

        // Company, group and department fields are written as null when no such record exists, so
        // values from a different organisation type cannot remain.
        if (orgCompanyInfo != null) {
            this.getModel().setValue("companytype", orgCompanyInfo.get("companytype"));
            this.getModel().setValue("industrytype", orgCompanyInfo.get("industrytype"));
        } else {
            this.getModel().setValue("companytype", null);
            this.getModel().setValue("industrytype", null);

        }
        if (orgGroupInfo != null) {
            this.getModel().setValue("groupvision", orgGroupInfo.get("groupvision"));
            this.getModel().setValue("groupmission", orgGroupInfo.get("groupmission"));
        } else {
            this.getModel().setValue("groupvision", null);
            this.getModel().setValue("groupmission", null);
        }
        if (orgDeptInfo != null) {
            this.getModel().setValue("departmenttype", orgDeptInfo.get("departmenttype"));
        } else {
            this.getModel().setValue("departmenttype", null);
        }

        MainEntityType dataEntityType = (MainEntityType) this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Map<String, IDataEntityProperty> allFields = ((MainEntityType) orgMasterInfo.getDataEntityType()).getAllFields();

        // Each property of the form that PatternUtil marks as an extension field is copied from
        // the organisation only if the organisation's entity type also has a field of that name;
        // other properties are left unchanged.
        for (IDataEntityProperty property : properties) {
            if (PatternUtil.isExProperty(property.getName()) && allFields.containsKey(property.getName())) {
                this.getModel().setValue(property.getName(), orgMasterInfo.get(property.getName()));
            }
        }
        // The anchor items come from the standard type read from the organisation's adminorgtype,
        // not from the form's field value.
        AdminOrgFastChgHelper.getAnchorItemsByBillType(adminorgtypestd, this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save_donothing".equals(operateKey)) {
            // A save_donothing operation leaves a marker in the page cache under fastChgInfo_save;
            // nothing in this class reads it back.
            this.getPageCache().put("fastChgInfo_save", "fastChgInfo_save");
        }
    }

    /**
     * Fills the collaboration-relation entry with one row per existing relation. Each row holds
     * the relation type id, the collaborating team id and the relation record's own id in
     * cooprelid. An empty array adds no rows, but the model is still marked unchanged.
     */
    private void setCoopInfo(DynamicObject[] orgCoopInfoArr){
        if (orgCoopInfoArr.length > 0) {
            TableValueSetter vs = new TableValueSetter(new String[]{});
            vs.addField("coopreltyp", new Object[0]);
            vs.addField("cooporgteam", new Object[0]);
            vs.addField("cooprelid", new Object[0]);
            for (DynamicObject coop : orgCoopInfoArr) {
                //跳过类型为1010的协作关系
                if (coop.getLong("coopreltype.id") != 1010L) {
                    vs.addRow(new Object[]{
                            coop.getDynamicObject("coopreltype") != null ? coop.getLong("coopreltype.id") : null,
                            coop.getDynamicObject("cooporgteam") != null ? coop.getLong("cooporgteam.id") : null, coop.get("id")});
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The rows are added in one batch between beginInit and endInit, the model's
            // initialisation mode, and the grid is refreshed afterwards so they appear.
            model.beginInit();
            model.batchCreateNewEntryRow("cooprelentryentity", vs);
            model.endInit();
            this.getView().updateView("cooprelentryentity");
        }
        this.getModel().setDataChanged(false);
    }
    /**
     * Returns the stored index when it lies in 1..99999. Otherwise it returns one more than the
     * highest index among the current-version siblings under the same parent, excluding this
     * organisation. Example: siblings with 3, 7 and 5 give 1→4, 4→8, then 5 is below 8, so the
     * result is 8; with no siblings it is 1. Once the running value reaches 100000 it is no longer
     * raised.
     */
    private int getOrgIndex(Integer index, DynamicObject orgMasterInfo) {
        if (index == null || index < 1 || index > 99999) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter qFilter = new QFilter("parentorg", "=", orgMasterInfo.getLong("parentorg.id"))
                    .and("id", "!=", orgMasterInfo.getLong("id")).and("iscurrentversion", "=", "1");
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            index = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    if (dy.getInt("index") >= index && index < 100000) {
                        index = dy.getInt("index") + 1;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Only changes to adminorgtype and org are handled; changes to any other field are ignored.
     */
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName();
        switch (fieldKey) {
            case "adminorgtype":
                adminOrgTypeChanged(changedArgs);
                break;
            case "org":
                // Changes to org are passed to the helper together with the view and this plugin,
                // which lets the helper use this plugin as a listener.
                AdminOrgFastChgHelper.orgPropertyChanged(changedArgs, this.getView(), this);
                break;
            default:
                break;

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // tb_del is a button on the advcontoolbarap toolbar, which registerListener subscribes to;
        // it removes collaboration rows.
        if ("tb_del".equals(evt.getItemKey())) {
            EntryGrid cooprelEntryGrid = (EntryGrid) this.getView().getControl("cooprelentryentity");
            int length = cooprelEntryGrid.getSelectRows().length;
            if (length > 0) {
                // The selected rows are read again in the del_row callback, so the rows deleted
                // are the ones selected when the user confirms.
                ConfirmCallBackListener deleteEntryCallBackListener = new ConfirmCallBackListener("del_row", this);
                this.getView().showConfirm(ResManager.loadKDString("你已选中%s条记录，删除后将不可恢复，是否继续？",
                        "AdminorgFastChgPlugin_0", "odc-homs-formplugin", new Object[]{length}),
                        MessageBoxOptions.OKCancel, deleteEntryCallBackListener);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选中需要操作的行。",
                        "AdminorgFastChgPlugin_4", "odc-homs-formplugin", new Object[0]));
            }
        }
    }



    /**
     * Runs only after beforeF7Select has armed isChangeOrgType, so values set by code, such as
     * restores, pass through without a prompt. The flag is cleared at once, so one picker
     * selection leads to at most one check.
     */
    private void adminOrgTypeChanged(PropertyChangedArgs changedArgs) {
        if ("true".equals(this.getPageCache().get("isChangeOrgType"))) {
            this.getPageCache().put("isChangeOrgType", "false");
            DynamicObject newValue = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            // Clearing the type is not allowed: the old value is written back, and since the flag
            // is already false this does not prompt again.
            if (newValue == null) {
                this.getModel().setValue("adminorgtype", changedArgs.getChangeSet()[0].getOldValue());
                return;
            }
            DynamicObject orgType = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
            // A confirmation is needed only when the standard type changes, or when there was no
            // type before; picking another type with the same standard type is accepted silently.
            if (orgType == null || orgType.getLong("adminorgtypestd.id") != newValue.getLong("adminorgtypestd.id")) {
                // The old type id, or 0 when there was none, travels as the confirm's custom value
                // so that the Cancel branch can restore it.
                Long orgTypeOld = orgType != null ? orgType.getLong("id") : 0L;

                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adminorgtype", this);
                this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，可能会导致本组织及其下级组织的所属公司发生变化，是否继续？",
                                "AdminorgFastChgPlugin_1", "odc-homs-formplugin", new Object[0]),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, null, String.valueOf(orgTypeOld));
            }
        }
    }

    /**
     * Shows the anchors and sections for the given standard type and clears all five type-specific
     * fields, since they may not apply to the new type.
     */
    private void setOrgTypeInfo(int orgType) {
        AdminOrgBatchChgHelper.anchorCtlByType(orgType, this.getView());
        AdminOrgBatchChgHelper.setOrgInfoViewByType((long) orgType, this.getView());
        this.getModel().setValue("companytype", null);
        this.getModel().setValue("industrytype", null);
        this.getModel().setValue("groupvision", null);
        this.getModel().setValue("groupmission", null);
        this.getModel().setValue("departmenttype", null);
    }


    /**
     * 对话框回调
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Each branch below compares the result with MessageBoxResult values; anything other than
        // Yes counts as a refusal in the adminorgtype and chg_org branches.
        int result = (int) event.getResult().getValue();
        this.getView().getFormShowParameter();
        switch (event.getCallBackId()) {
            case "adminorgtype":
                if (result == MessageBoxResult.Yes.getValue()) {
                    // The standard type is read from the type already in the model, which is the
                    // newly selected one.
                    int adminOrgTypeId = this.getModel().getDataEntity().getDynamicObject("adminorgtype").getInt("adminorgtypestd.id");
                    setOrgTypeInfo(adminOrgTypeId);
                    AdminOrgFastChgHelper.setBelongCompany(this.getView());
                } else {
                    //组织类型restore
                    long orgTypeId = Long.parseLong(event.getCustomVaule());
                    // The cached 0 means there was no earlier type, so the field is cleared;
                    // because isChangeOrgType is false by now, this restore does not prompt again.
                    this.getModel().setValue("adminorgtype", orgTypeId == 0 ? null : orgTypeId);
                }
                break;
            case "del_row":
                if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                    EntryGrid strategyEntryGrid = (EntryGrid) this.getView().getControl("cooprelentryentity");
                    int[] rows = strategyEntryGrid.getSelectRows();
                    this.getModel().deleteEntryRows("cooprelentryentity", rows);
                }
                break;
            case "save_confirm":
                // Cancel is meant to do nothing; only Yes continues through the helper.
                if (event.getResult().getValue() == MessageBoxResult.Cancel.getValue()) {
                } else if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                    AsyncEffectingReformHelper.yesConfirm(getView());
                }
                break;
            case "chg_org":
                if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                    // On Yes the new org becomes the cached masterOrg, which is the value a later
                    // refusal will roll back to.
                    this.getView().getPageCache().put("masterOrg", String.valueOf(this.getModel().getDataEntity().getLong("org.id")));
                    AdminOrgFastChgHelper.cleanOrgBaseInfo(this.getModel().getDataEntity().getLong("org.id") , this.getView());
                }

                else {
                    // On refusal org goes back to the last accepted value, with "0" mapped to
                    // null.
                    Long masterOrgId = Long.valueOf(this.getPageCache().get("masterOrg"));
                    this.getModel().setValue("org", masterOrgId.equals(0L) ? null : masterOrgId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit city = (BasedataEdit) this.getView().getControl("city");
        city.addBeforeF7SelectListener(this);
        BasedataEdit orgType = (BasedataEdit) this.getView().getControl("adminorgtype");
        orgType.addBeforeF7SelectListener(this);
        BasedataEdit cooporgteam = (BasedataEdit) this.getView().getControl("cooporgteam");
        cooporgteam.addBeforeF7SelectListener(this);
        // The toolbar's item clicks reach itemClick, where tb_del is handled.
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit coopreltyp = (BasedataEdit) this.getView().getControl("coopreltyp");
        coopreltyp.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "adminorgtype":
                // rootId is the id of the org currently in the form; when it equals this
                // organisation's cached boid, only standard types 1010 and 1020 are offered.
                long rootId = ((DynamicObject) getModel().getValue("org")).getLong("id");
                String orgBoid = this.getPageCache().get("orgBoid");
                if (orgBoid.equals(rootId + "")) {
                    List<Long> typeIds = new ArrayList<>();
                    typeIds.add(1010L);
                    typeIds.add(1020L);
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("adminorgtypestd.id", "in", typeIds));
                }
                // Arms the prompt in adminOrgTypeChanged for the value picked from this picker.
                this.getPageCache().put("isChangeOrgType", "true");
                break;
            case "city":
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所在城市",
                        "AdminorgFastChgPlugin_10", "odc-homs-formplugin", new Object[0]));
                {
                    // Cities are limited to the country chosen in companyarea; setCustomQFilters
                    // replaces any custom filters already on the event instead of adding to them.
                    DynamicObject compantarea = getModel().getDataEntity().getDynamicObject("companyarea");
                    if (compantarea != null && compantarea.getLong("id") != 0) {
                        QFilter qFilter = new QFilter("country", "=", compantarea.getLong("id"));
                        List<QFilter> qFilters = new ArrayList<>();
                        qFilters.add(qFilter);
                        beforeF7SelectEvent.setCustomQFilters(qFilters);
                    }
                }
                break;
            case "cooporgteam":
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("协作组织",
                        "AdminorgFastChgPlugin_6", "odc-homs-formplugin", new Object[0]));
                break;
            case "coopreltyp":
                setCoopTypeFilter(beforeF7SelectEvent);
                break;
            default:
                break;

        }
    }

    /**
     * Offers only relation types whose orgteamtype includes 1010 and drops type id 1010 along with
     * every type already used in the entry. This keeps each relation type to one row, and the type
     * in the row being edited is excluded as well. Example: rows holding types 2001 and 2002 give
     * the filter id not in (1010, 2001, 2002).
     */
    private void setCoopTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilter coopreltypQf = new QFilter("orgteamtype.fbasedataid", "in", 1010);
        List<Long> typeIds = new ArrayList<>();
        typeIds.add(1010L);
        beforeF7SelectEvent.getCustomQFilters().add(coopreltypQf);
        // getDataEntity(true) is called with its flag set, so the full data entity with the entry
        // rows is read.
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("cooprelentryentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.forEach(dynamicObject -> {
                if (dynamicObject != null && dynamicObject.getDynamicObject("coopreltyp") != null) {
                    typeIds.add(dynamicObject.getLong("coopreltyp.id"));
                }
            });
        }
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", typeIds));
    }
}

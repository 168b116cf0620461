/*
 * Runs the dialog where administrative organizations chosen for a batch change are prepared for
 * disabling. Before binding, the "selectOrg" custom parameter is turned into one entry row per
 * organization, and rows already recorded in the parent's disable entry keep their id and values.
 * While the dialog is open, the plugin filters the lookups on each row, asks before swapping a
 * row's organization or deleting rows, and clears the change reason when the change scene changes.
 * A successful save hands the whole entry collection back to the parent view. Each operation also
 * carries the open type, the parent's cached model and the disable entry key to the server side.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillChartListHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.ChgOrgInfoDto;

/**
 * @desc: 行政组织批量调整停用的弹窗界面
 */
public class AdminorgBatchChartDisableListPlugin extends AbstractFormPlugin implements ClickListener,
        BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        // Rows must exist before binding so that the grid shows them when the form first renders;
        // with no "selectOrg" parameter the entry stays empty.
        super.beforeBindData(e);
        JSONArray orgJson =
                (JSONArray) this.getView().getFormShowParameter().getCustomParam("selectOrg");
        if (orgJson!=null){
            List<ChgOrgInfoDto> orgList = JSON.parseArray(orgJson.toJSONString(), ChgOrgInfoDto.class);
            setOrgEntryEntity(orgList);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The rows added in beforeBindData would otherwise mark the model as changed, so the
        // dialog would treat untouched data as unsaved edits.
        super.afterBindData(e);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // The plugin is the F7 listener for all three lookup fields, so beforeF7Select tells them
        // apart by property name.
        super.registerListener(e);
        BasedataEdit changeSceneForParent = (BasedataEdit) this.getView().getControl("changescene");
        changeSceneForParent.addBeforeF7SelectListener(this);
        BasedataEdit adminOrgForParent = (BasedataEdit) this.getView().getControl("adminorg");
        adminOrgForParent.addBeforeF7SelectListener(this);
        BasedataEdit changeReasonForParent = (BasedataEdit) this.getView().getControl("changereason");
        changeReasonForParent.addBeforeF7SelectListener(this);
    }

    /**
     * f7选择前事件
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The event row index picks the entry row, and that row's own change type and organization
        // narrow the lookup list.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        int rowIndex = beforeF7SelectEvent.getRow();
        DynamicObjectCollection entryDynColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject focusEntryDyn = entryDynColl.get(rowIndex);
        switch (fieldKey) {
            case "changescene":
                // Change scenes are limited to those of the row's change type and to base data
                // visible to the row's "org".
                QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=",
                        focusEntryDyn.getLong("changetype.id"));
                beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper
                        .getBaseDataFilter("haos_changescene", Collections.singletonList(focusEntryDyn.getLong("org.id"))));
                break;
            case "adminorg":
                // Organization filtering depends on the bill form, which getParentView resolves by
                // open type, plus the base data scope of the row's "org".
                AdminOrgBatchChgHelper.filterF7Org(getParentView(),beforeF7SelectEvent,null);
                beforeF7SelectEvent.getCustomQFilters().add(BaseDataHelper
                        .getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList((focusEntryDyn.getDynamicObject("org")).getLong("id"))));
                break;
            case "changereason":
                // Change reasons are filtered by the helper from the row index and this view.
                OrgBatchBillChartListHelper.setChangeReasonF7Filter(beforeF7SelectEvent,rowIndex,this.getView());
                break;
        }
    }


    /**
     * With openType "1" the dialog sits one level deeper, so the bill form is its grandparent; any
     * other value, null included, means the direct parent.
     */
    private IFormView getParentView() {
        String openType = (String)getView().getFormShowParameter().getCustomParam("openType");
        if (HRStringUtils.equals("1",openType)) {
            return getView().getParentView().getParentView();
        }else{
            return getView().getParentView();
        }
    }

    /**
     * 设置界面分录数据：选择的组织
     */
    private void setOrgEntryEntity(List<ChgOrgInfoDto> orgList){
        // Builds one entry row per loaded organization record, not per DTO, so ids that load
        // nothing produce no row.
        List<Long> orgIds = new ArrayList<>();
        orgList.forEach(orgInfo -> orgIds.add(orgInfo.getOrgId()));
        DynamicObject[] dynamicObjects = AdminOrgBatchChgHelper.getOrgDyCollectionByIds(orgIds);
        //单据id
        Long billid =(Long)this.getView().getFormShowParameter().getCustomParam("billid");
        //获取停用类型的变更方案
        DynamicObject[] disableChangesceneDys = getChangesceneByChgType(OrgBatchChgBillConstants.CHANGE_SCENE_DISABLE);
        // With no organizations found the entry is left untouched and field enabling is not run.
        if (dynamicObjects.length > 0) {
            // Each addField declares one column; every addRow below must supply values in exactly
            // this order of 11 fields.
            TableValueSetter vs = new TableValueSetter(new String[0]);
        	vs.addField("id", new Object[0]);
        	vs.addField("adminorg", new Object[0]);
        	vs.addField("parentorg", new Object[0]);
        	vs.addField("adminorgtype", new Object[0]);
            vs.addField("tobedisableflag", new Object[0]);
        	vs.addField("changescene", new Object[0]);
        	vs.addField("changereason", new Object[0]);
        	vs.addField("changedescription", new Object[0]);
            vs.addField("index", new Object[0]);
            vs.addField("billid", new Object[0]);
            vs.addField("org", new Object[0]);
            // Rows already held by the parent are keyed by organization boid, so a reopened dialog
            // can restore what the user entered before.
            Map<Long, DynamicObject> entrtyMap = AdminOrgBatchChgHelper.getEntryInfoMap(this.getView());
            int length = dynamicObjects.length;
            if (!CollectionUtils.isEmpty(entrtyMap)) {
                Set<Long> boIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
                boIdSet.removeAll(entrtyMap.keySet());
                length = boIdSet.size();
            }
            // The assignment inside the brackets sets length back to the full organization count,
            // so one new id is generated for every organization, whether or not it reuses an
            // existing row.
            long[] ids = new long[length = dynamicObjects.length];
            if (length > 0){
                ids = ORM.create().genLongIds("homs_batchorgentity", length);
            }
            //给新增行分配ID
           for (DynamicObject dy : dynamicObjects) {
               boolean isInEntry = entrtyMap.containsKey(dy.getLong("boid"));
               DynamicObject disableEntity = entrtyMap.get(dy.getLong("boid"));
               // A row is reused only when it comes from "entryentity_disable"; a match from any
               // other entry gets a fresh id and default values instead.
               boolean isInDisable = true;
               if (disableEntity != null) {
                   if (!"entryentity_disable".equals(disableEntity.getDataEntityType().getName())) {
                       isInDisable = false;
                   }
               }
               // New rows take ids from the end of the generated array, e.g. three organizations
               // with no existing rows get ids[2], ids[1], ids[0]. The change scene is filled in
               // by default only when exactly one disable change scene exists, otherwise it stays
               // empty.
               vs.addRow(
                       isInEntry && isInDisable && disableEntity != null ? disableEntity.getLong("id") : ids[--length],
                       dy.getLong("id"),
                       dy.getDynamicObject("parentorg") == null ? null : dy.getLong("parentorg.id"),
                       dy.getDynamicObject("adminorgtype") == null ? null : dy.getLong("adminorgtype.id"),
                        dy.getString("tobedisableflag"),
                        isInEntry && isInDisable && disableEntity != null ? HRDyObjectPropUtil.getIdLongObject(disableEntity.getDynamicObject("disable_changescene")) : (disableChangesceneDys.length==1?disableChangesceneDys[0].getLong("id"):null),
                        isInEntry && isInDisable && disableEntity != null ? HRDyObjectPropUtil.getIdLongObject(disableEntity.getDynamicObject("disable_changereason")) : null,
                       isInEntry && isInDisable && disableEntity != null ? disableEntity.getString("disable_changedescription") : null,
                       dy.getInt("index"),
                       billid,
                       isInEntry && isInDisable && disableEntity != null ? HRDyObjectPropUtil.getIdLongObject(disableEntity.getDynamicObject("disable_org")) : HRDyObjectPropUtil.getIdLongObject(dy.getDynamicObject("org")) );
           }
           // Rows are added between beginInit and endInit so the batch load runs as initialisation
           // rather than as edits that would trigger propertyChanged and its prompts.
           AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
           model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
            // Field enabling is reapplied after the view refresh because it depends on the rows
            // just loaded.
            OrgBatchBillChartListHelper.setFieldEnable(this.getView());
        }
    }

    /**
     * 通过变更类型，获得变更方案
     */
    public DynamicObject[] getChangesceneByChgType(Long chgTypeId){
        // Returns every change scene whose change type equals the given id; an empty array leaves
        // new rows without a default scene.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_changescene");
        QFilter qFilter = new QFilter("orgchangetype", "=", chgTypeId);
        return hrBaseServiceHelper.query(qFilter.toArray());
    }

    /**
     * 属性变化监听事件，组织变更
     * @param changedArgs the args of property changed
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName();
        // Only the first change in the change set is handled.
        int rowIndex = changedArgs.getChangeSet()[0].getRowIndex();
        Object objectNew = changedArgs.getChangeSet()[0].getNewValue();
        switch (fieldKey){
            case "adminorg":
                // The page cache holds the id to restore if the user cancels. Example: changing
                // from 100 to 200 caches "100" and asks for confirmation; on cancel,
                // confirmCallBack sets 100 back, this handler sees 100 equal to the cache and does
                // not ask again.
                String oldOrgId = getPageCache().get("orgId");
                if(changedArgs.getChangeSet()[0].getNewValue() != null){
                    DynamicObject dynamicObject = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
                    Long orgId = dynamicObject.getLong("id");
                    String orgIdStr = String.valueOf(orgId);
                    if(!HRStringUtils.equals(orgIdStr,oldOrgId)){
                        DynamicObject orgDy = (DynamicObject) changedArgs.getChangeSet()[0].getOldValue();
                        // An empty previous value is cached as 0.
                        Long orgOld = orgDy == null ? 0L : orgDy.getLong("id");
                        getPageCache().put("orgId", String.valueOf(orgOld));
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("select_org", this);
                        //切换组织前确认是否放弃已修改的内容
                        this.getView().showConfirm(ResManager.loadKDString("切换行政组织后，当前已修改的内容将会丢失，是否继续？",
                        "AdminorgFastChgPlugin_39", "odc-homs-formplugin"), MessageBoxOptions.OKCancel
                        ,confirmCallBackListener);
                    }
                }

                break;
            case "changescene":
                // Any change of scene clears the reason, since the reason list depends on the
                // scene; the reason stays editable only while a scene is selected.
                this.getView().setEnable(Boolean.TRUE, rowIndex, "changereason");
                this.getModel().setValue("changereason", null, rowIndex);
                if(Objects.isNull(objectNew)){
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "changereason");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        switch (key) {
            case "delete_one":
                // Deleting one row always confirms a count of 1, while deleting all confirms the
                // number of selected grid rows; zero selected shows a tip instead.
                this.openDelConfirm(key, 1);
                break;
            case "delete_all":
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                this.openDelConfirm(key, entryGrid.getSelectRows().length);
                break;
            case "save":
                // The entry collection is returned only after a successful save, and the changed
                // flag is reset so closing does not warn about unsaved data.
                if (eventArgs.getOperationResult().isSuccess()) {
                    this.getView().returnDataToParent(this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
                    this.getModel().setDataChanged(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The callback id is the confirm key passed to ConfirmCallBackListener, so each dialog
        // routes to its own branch here.
        if (HRStringUtils.equals(callBackId, "delete_one")) {
            EntryGrid entryGrid =
                    (EntryGrid) this.getView().getControl("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The focused row at confirm time is deleted, not necessarily the row selected
                // when the operation began.
                int row = entryGrid.getEntryState().getFocusRow();
                this.getModel().deleteEntryRow("entryentity", row);
            }
        } else if (HRStringUtils.equals(callBackId, "delete_all")) {
            EntryGrid entryGrid =
                    (EntryGrid) this.getView().getControl("entryentity");
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int[] rows = entryGrid.getEntryState().getSelectedRows();
                this.getModel().deleteEntryRows("entryentity", rows);
            }
        } else if (HRStringUtils.equals(callBackId, "select_org")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Confirming reloads the focused row's organization data; declining writes the
                // cached previous organization id back, which fires propertyChanged once more
                // without a new prompt.
                updateEntryEntity();
            }else{
                EntryGrid entryGrid =
                        (EntryGrid) this.getView().getControl("entryentity");
                int row = entryGrid.getEntryState().getFocusRow();
                String orgId = getPageCache().get("orgId");
                this.getModel().setValue("adminorg", Long.valueOf(orgId), row);
            }
        }
    }

    /**
     * 组织变化后，更新分录中该组织的相关数据
     */
    private void updateEntryEntity(){
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int row = entryGrid.getEntryState().getFocusRow();
        // Reads the organization just chosen on the focused row and copies its parent, type and
        // pending-disable flag onto that row from the freshly loaded record.
        DynamicObject adminorgDy = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(row).getDynamicObject("adminorg");
        Long orgId = adminorgDy.getLong("id");
        DynamicObject dy = AdminOrgBatchChgHelper.getOrgDyById(orgId);
        this.getModel().setValue("parentorg", dy.getDynamicObject("parentorg") == null?null:dy.getLong("parentorg.id"), row);
        this.getModel().setValue("adminorgtype", dy.getDynamicObject("adminorgtype")== null?null:dy.getLong("adminorgtype.id"), row);
        this.getModel().setValue("tobedisableflag", dy.getString("tobedisableflag"), row);
        this.getModel().setValue("billid", this.getView().getFormShowParameter().getCustomParam("billid"));
    }

    private void openDelConfirm(String deleteKey, int number) {
        // The delete key doubles as the callback id, and the count fills the %s in the confirm
        // message.
        if (number > 0) {
            ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener(deleteKey, this);
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString(
                                    "删除选中的数据后将无法恢复（选中条数：%s），确定要删除吗？",
                                    "AdminorgBatchChgPlugin_8",
                                    "odc-homs-formplugin",
                                    new Object[] {number}),
                            MessageBoxOptions.OKCancel,
                            ConfirmTypes.Delete,
                            confirmCallBackListener);
        } else {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString(
                                    "请选择要执行的数据。",
                                    "AdminorgBatchChgPlugin_9",
                                    "odc-homs-formplugin",
                                    new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operation variables carry the dialog's context to the server-side operation: the open
        // type, the parent model serialized as JSON, and the disable entry key.
        FormOperate formOperate = (FormOperate) args.getSource();
        //父页面模型
        Object cacheModel = this.getView().getFormShowParameter().getCustomParams().get("cacheModel");
        String openType = (String)this.getView().getFormShowParameter().getCustomParam("openType");
        formOperate.getOption().setVariableValue("openType", openType);
        formOperate.getOption().setVariableValue("cacheModel", SerializationUtils.toJsonString(cacheModel));
        formOperate.getOption().setVariableValue("entryKey", EntryEntityEnum.disableEntry.getEntryKey());
    }
}

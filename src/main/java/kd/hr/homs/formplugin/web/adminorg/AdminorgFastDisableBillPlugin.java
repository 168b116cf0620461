/*
 * Drives a form for disabling administrative organizations in a batch. When the form first binds
 * with an empty entry grid, it builds one entry row per organization id passed in the show
 * parameter "selectRowIds", copies the first row's business unit into the header, and may fill in
 * the change scene and reason. More organizations come back from the "disable" child window and go
 * through the same row-building method. Picking a scene clears and re-filters the reason, and both
 * lookups are narrowed by the bill's change type or the chosen scene. Row deletes ask for
 * confirmation once the delete operation succeeds, and the rows are removed in the confirm
 * callback.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

/**
 * Registers itself in registerListener as the F7 listener for the scene, reason and adminorg
 * fields and as the click listener for the fold and unfold buttons, so the beforeF7Select and
 * click methods below only see events from those controls.
 */
public class AdminorgFastDisableBillPlugin extends AbstractFormPlugin implements ClickListener,
        BeforeF7SelectListener {

    private static final String BILL_CHANGE_SCENE = "billchangescene"; //单据场景
    private static final String BILL_CHANGE_REASON = "billchangereason"; //变动原因
    /**
     * Control keys of the two buttons that toggle the prompt text; click compares the lower-cased
     * control key against these values.
     */
    private static final String UNFOLD = "unfold";
    private static final String FOLD = "fold";
    /**
     * Zero means not yet known. addDisableRow sets it once, from the first organization row it
     * builds, and later calls leave it alone. afterBindData writes it into the header and
     * propertyChanged uses it to filter change reasons.
     */
    private long org = 0;//选中行第一行组织的业务单元

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The reason lookup depends on the chosen scene, so the reason stays disabled until a
        // scene exists; propertyChanged enables it when a scene is picked.
        if (Objects.isNull(this.getModel().getValue(BILL_CHANGE_SCENE))) {
            this.getView().setEnable(false, BILL_CHANGE_REASON);
        }
        // Starts with the prompt folded, which shows the unfold button and hides the fold button.
        setTips(true);
    }

    private void setChangeSence() {
        DynamicObject changeSence = this.getModel().getDataEntity().getDynamicObject(BILL_CHANGE_SCENE);

        if (changeSence == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", '1');
            QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong("billchangetype.id"));
            QFilter buFilter = BaseDataHelper.getBaseDataFilter("haos_changescene", ((DynamicObject) this.getModel().getValue("org")).getLong("id"));

            DynamicObject[] changeSceneDyns = serviceHelper.loadDynamicObjectArray(statusFilter, enableFilter, changeTyeFilter, buFilter);
            //如果单据场景带出唯一，自动带出
            if (changeSceneDyns != null && changeSceneDyns.length == 1) {
                this.getModel().setValue(BILL_CHANGE_SCENE, changeSceneDyns[0]);

                DynamicObjectCollection dynamicObjectCollection = changeSceneDyns[0].getDynamicObjectCollection("changereason");
                if (dynamicObjectCollection.size() == 1) {
                    this.getModel().setValue(BILL_CHANGE_REASON, dynamicObjectCollection.get(0).getDynamicObject("fbasedataid"));
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom parameter is serialized and parsed back so that any numeric JSON form becomes
        // a List of Long; a missing parameter gives whatever fastjson returns for null.
        List<Long> selectRowIdS = JSONArray.parseArray(JSON.toJSONString(this.getView().getFormShowParameter().getCustomParam("selectRowIds")), Long.class);

        // Rows are built only when the entry grid is empty, which keeps a bill that already has
        // rows from getting the selected organizations added twice.
        if (this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size() == 0) {
            addDisableRow(selectRowIdS);
            /**
             *设置单据头上的业务单元字段，用于构建基础资料
             */
            if (org != 0){
                this.getModel().setValue("org",org);
                this.getView().updateView("org");
                setChangeSence();
            }
            this.getModel().setDataChanged(true);
        }
        // Runs on every bind, so the form is never marked as modified by the rows and defaults
        // filled in here.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit changeScene = this.getView().getControl(BILL_CHANGE_SCENE);
        changeScene.addBeforeF7SelectListener(this);
        BasedataEdit changeReason = this.getView().getControl(BILL_CHANGE_REASON);
        changeReason.addBeforeF7SelectListener(this);
        BasedataEdit adminorg = this.getView().getControl("adminorg");
        adminorg.addBeforeF7SelectListener(this);
        Toolbar distool = this.getView().getControl("advcontoolbarap");
        distool.addItemClickListener(this);
        Button unfold = this.getControl(UNFOLD);
        Button fold = this.getControl(FOLD);
        unfold.addClickListener(this);
        fold.addClickListener(this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // "del_row" comes from the deleteentry operation and removes only the grid's focused row.
        // "delrows" removes every selected row. Any answer other than Yes leaves the grid
        // unchanged.
        if (callBackId.equals("del_row")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                EntryGrid strategyEntryGrid = this.getView().getControl("entryentity");
                int focusRow = strategyEntryGrid.getEntryState().getFocusRow();
                model.deleteEntryRows("entryentity", new int[]{focusRow});
            }
        } else if (callBackId.equals("delrows")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                EntryGrid strategyEntryGrid = this.getView().getControl("entryentity");
                int[] selectRows = strategyEntryGrid.getSelectRows();
                model.deleteEntryRows("entryentity", selectRows);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        // Only the "disable" child window is handled. Its return data must be a
        // ListSelectedRowCollection whose primary keys are Long, or the casts below throw.
        if (action.equals("disable") && null != event.getReturnData()) {
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) event.getReturnData();
            if (selectRowColl.size() > 0) {
                List<Long> orgIds = new ArrayList<>();
                selectRowColl.forEach(row -> orgIds.add((Long) row.getPrimaryKeyValue()));
                this.addDisableRow(orgIds);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey)) {
            // Leaves a marker in the page cache under the save key before save runs; nothing in
            // this class reads it.
            getPageCache().put("fastOrgDisable_save", "fastOrgDisable_save");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String propertyName = changedArgs.getProperty().getName();
        if (propertyName.equals(BILL_CHANGE_SCENE)) {
            // Any scene change clears the reason first, so a reason from the previous scene cannot
            // stay with the new one.
            this.getModel().setValue(BILL_CHANGE_REASON, null);
            if (Objects.nonNull(changedArgs.getChangeSet()[0].getNewValue())) {
                this.getView().setEnable(true, BILL_CHANGE_REASON);
                // Collects the reason ids listed on the new scene. The load then keeps only those
                // that are enabled and pass the base-data filter for org. When exactly one remains
                // it is filled in, so a scene offering two reasons, where only one is visible to
                // the business unit, still gets a default.
                Set<Long> changeReasonSet = ((DynamicObject) changedArgs.getChangeSet()[0].getNewValue()).getDynamicObjectCollection("changereason")
                        .stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
                HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
                DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter("id", "in", changeReasonSet),
                        BaseDataHelper.getBaseDataFilter("haos_orgchangereason", org),
                        new QFilter("enable", "=", "1"));
                if (dynamicObjects.length == 1) {
                    this.getModel().setValue(BILL_CHANGE_REASON, dynamicObjects[0]);
                }
            }
        }
    }

    /**
     * 方法描述：将选中组织信息增加到分录
     **/
    private void addDisableRow(List<Long> orgIds) {
        // The helper loads the organizations for the given ids. An empty result adds nothing and
        // leaves org unchanged.
        DynamicObjectCollection orgDys = AdminOrgFastChgHelper.getOrgDyCollectionByIds(orgIds);
        if (!CollectionUtils.isEmpty(orgDys)) {
            List<Long> orgBoids = orgDys.stream().map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
            // The addField order must match the value order in each addRow call: thirty-two
            // columns, matched by position. Adding or moving a field means changing both lists in
            // step.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("adminorg");
            vs.addField("entry_org");
            vs.addField("adminorgtype");
            vs.addField("parentorg");
            vs.addField("parentorg_name");//父组织name字段 用于展示
            vs.addField("oriparentorg");
            vs.addField("name");
            vs.addField("simplename");
            vs.addField("number");
            vs.addField("tobedisableflag");
            vs.addField("tobedisabledate");
            vs.addField("establishmentdate");
            vs.addField("corporateorg");
            vs.addField("adminorglayer");
            vs.addField("adminorgfunction");
            vs.addField("companyarea");
            vs.addField("city");
            vs.addField("workplace");
            vs.addField("detailaddress");
            vs.addField("index");
            vs.addField("description");
            vs.addField("companytype");
            vs.addField("industrytype");
            vs.addField("groupvision");
            vs.addField("groupleader");
            vs.addField("groupmission");
            vs.addField("departmenttype");
            vs.addField("positioning");
            vs.addField("mainduty");
            vs.addField("safelevel");
            vs.addField("safetype");
            vs.addField("safedescription");


            // Company, group and department extra data are keyed by boid, not by row id. An
            // organization missing from a map gets null in that map's columns.
            Map<Long, DynamicObject> companyMap = AdminOrgFastChgHelper.getCompanyMap(orgBoids, "1");
            Map<Long, DynamicObject> groupMap = AdminOrgFastChgHelper.getGroupMap(orgBoids, "1");
            Map<Long, DynamicObject> departmentMap = AdminOrgFastChgHelper.getDepartmentMap(orgBoids, "1");

            // Parent ids are deduplicated so the mapped-id lookup and the long-name lookup each
            // run once for all rows. The long names are taken as of the current date.
            Set<Long> parentIds = orgDys.stream().map(dy -> dy.getLong("parentorg.id")).collect(Collectors.toSet());
            Map<Long, Long> parentBoIdToHisId = AdminOrgBatchChgHelper.getHisId(parentIds);

            Map<Long, String> orgLongName = OrgBatchBillHelper.getOrgLongName(parentIds, new Date(), null);
            for (DynamicObject dy : orgDys) {
                Long orgBoId = dy.getLong("boid");
                if (org == 0){
                    org = dy.getLong("org");
                }
                // Positions 4 to 6 all derive from parentorg.id. "parentorg" gets the id that
                // getHisId maps it to, "parentorg_name" gets the parent's long name for display,
                // and "oriparentorg" keeps the raw parentorg.id. For example, a parent id of 100
                // that maps to 205 fills those columns with 205, the name of 100, and 100.
                vs.addRow(dy.getLong("id"), dy.get("org"), dy.getLong("adminorgtype.id"),
                        parentBoIdToHisId.get(dy.getLong("parentorg.id")),
                        orgLongName.get(dy.getLong("parentorg.id")), dy.getLong("parentorg.id"),
                        dy.get("name"), dy.get("simplename"), dy.get("number"),
                        dy.get("tobedisableflag"), dy.get("tobedisabledate"), dy.get("establishmentdate"),
                        dy.get("corporateorg"),
                        dy.get("adminorglayer"), dy.get("adminorgfunction"),
                        dy.get("companyarea"), dy.get("city"), dy.get("workplace"), dy.get("detailaddress"),
                        dy.get("index"), dy.get("description"),
                        companyMap.containsKey(orgBoId) ? companyMap.get(orgBoId).get("companytype") : null,
                        companyMap.containsKey(orgBoId) ? companyMap.get(orgBoId).get("industrytype") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupvision") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupleader") : null,
                        groupMap.containsKey(orgBoId) ? groupMap.get(orgBoId).get("groupmission") : null,
                        departmentMap.containsKey(orgBoId) ? departmentMap.get(orgBoId).get("departmenttype") : null,
                        dy.get("positioning"), dy.get("mainduty"),
                        dy.get("safelevel"), dy.get("safetype"),
                        dy.get("safedescription"));
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // All rows are created in one batch call, appended after any rows already in the grid.
            model.batchCreateNewEntryRow("entryentity", vs);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, BILL_CHANGE_SCENE)) {
            // Limits the scene lookup to scenes of the bill's change type, the same filter
            // setChangeSence uses for its default.
            QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong("billchangetype.id"));
            beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
        } else if (HRStringUtils.equals(fieldKey, BILL_CHANGE_REASON)) {
            // Without a chosen scene no filter is added. The reason field is normally disabled in
            // that state.
            DynamicObject billchangescene = (DynamicObject) this.getModel().getValue(BILL_CHANGE_SCENE);
            if (Objects.nonNull(billchangescene)) {
                Set<Long> changeReasonSet = billchangescene.getDynamicObjectCollection("changereason")
                        .stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
                QFilter changeReasonFilter = new QFilter("id", "in", changeReasonSet);
                beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult result = eventArgs.getOperationResult();
        // An empty result does not stop processing; only a result that exists and reports failure
        // does.
        if (!ObjectUtils.isEmpty(result) && !result.isSuccess()) {
            return;
        }
        String operateKey = eventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "deleteentry")) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("del_row", this);
            // Only the focused row is deleted in confirmCallBack, so the count shown in the
            // message is fixed at "1".
            this.getView().showConfirm(ResManager.loadKDString("删除选中的数据后将无法恢复（选中条数：%s），确定要删除吗？", "AdminorgBatchBillPlugin_8", "odc-homs-formplugin", "1"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        } else if (HRStringUtils.equals(operateKey, "delrows")) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // The grid selection is checked here and read again in confirmCallBack. The count in
            // the message is the selection at this moment.
            int length = entryGrid.getSelectRows().length;
            if (length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminorgBatchChgPlugin_9", "odc-homs-formplugin"));
                return;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delrows", this);
            this.getView().showConfirm(ResManager.loadKDString("删除选中的数据后将无法恢复（选中条数：%s），确定要删除吗？", "AdminorgBatchBillPlugin_8", "odc-homs-formplugin", length),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        }
    }

    private void setTips(Boolean fold) {
        // The prompt text comes from a remote service call, with the form key, the panel key and
        // the current bill data as arguments. An empty or null list leaves the html control
        // unchanged, but the buttons are still toggled.
        List<String> tipsStr = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService",
                "queryPromptContent", new Object[]{"homs_orgfastchgdisable", "flexpanelap1", this.getModel().getDataEntity()});
        if (!CollectionUtils.isEmpty(tipsStr)) {
            Html label = this.getControl("htmlap");
            String tip = tipsStr.get(0);
            if (fold) {
                // When folded, only the text before the first "</li>" is shown. A tip without
                // "</li>" is shown in full.
                tip = tip.split("</li>")[0];
            }
            label.setConent(tip);
        }
        // Exactly one of the two buttons is visible. Folded shows "unfold", unfolded shows "fold".
        this.getView().setVisible(!fold, FOLD);
        this.getView().setVisible(fold, UNFOLD);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // The key is lower-cased with the root locale so the comparison does not depend on the
        // server's locale. Any other control key is ignored.
        String key = control.getKey().toLowerCase(Locale.ROOT);
        if (UNFOLD.equals(key)) {
            this.setTips(false);
        } else if (FOLD.equals(key)) {
            this.setTips(true);
        }

    }

}

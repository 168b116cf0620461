/*
 * Drives the detail form for one position history version inside the revise page. The version id
 * comes in as the "position" show parameter, as a string. The form opens read-only, and reviseedit
 * switches it to edit; revisesave and revisecancel switch it back and refresh. While editing, the
 * parent view's page cache holds "isediting" = "1", and the parent page reads it before switching
 * versions. After a successful save, the parent's version list is updated, the show parameter is
 * pointed at the saved version, and the form reloads.
 */
package kd.hr.homs.formplugin.web.position;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.homs.business.service.position.PositionReviseService;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionReviseInfoPlugin extends HRCoreBaseBillEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The history row gives the business object id (boid), and the business object supplies
        // the first effective date copied into the new data.
        Long positionHisId = this.getPositionHisIdFromView();
        DynamicObject his = PositionQueryRepository.getInstance().queryDataById(positionHisId);
        DynamicObject bo = PositionQueryRepository.getInstance().queryDataById(his.getLong("boid"));
        Date firstEffdt = bo.getDate("firstbsed");
        getModel().setValue("firstbsed", firstEffdt);
    }

    /**
     * beforeBindData
     *
     * @param e the event object
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //仅启用且数据状态为1或2的版本显示修订按钮
        Long positionHisId = this.getPositionHisIdFromView();
        DynamicObject his = PositionQueryRepository.getInstance().queryDataById(positionHisId);
        // The revise button stays visible only when enable is "1" and datastatus is "1" or "2";
        // for example enable "1" with any other datastatus hides it.
        if (!HRStringUtils.equals(his.getString("enable"), "1")
                || !Lists.newArrayList("1", "2")
                .contains(his.getString("datastatus"))) {
            this.getView().setVisible(Boolean.FALSE, "reviseedit");
        }
        //隐藏保存和取消按钮
        this.getView().setVisible(Boolean.FALSE, "revisesave", "revisecancel");
        //隐藏变更信息面板
        this.getView().setVisible(Boolean.FALSE, "changeinfoflexpanelap");
        //隐藏未来修改按钮，并清空变更描述和变更说明
        this.getView().setVisible(Boolean.FALSE, "future_modify", "future_save");
        // Clearing both fields on every bind stops a previous revision's description from showing
        // on the form after refresh.
        this.getModel().setValue("changedesc", null);
        this.getModel().setValue("changeexplain", null);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //取消前判断是否修改数据
        if (HRStringUtils.equals(formOperate.getOperateKey(), "revisecancel")) {
            // The cancel is intercepted only when the model has changes; an unchanged cancel goes
            // straight on to the revisecancel branch of afterDoOperation.
            if (this.getModel().getDataChanged()) {
                args.setCancel(true);
                // The callback id "continue_cancel" is what confirmCallBack matches to leave edit
                // mode.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_cancel", this);
                String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否取消？{0}若取消，将丢失这些更改。",
                        "PositionReviceInfoPlugin_0", "odc-homs-formplugin"), System.lineSeparator());
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
            }
        }
        //保存前判断是否存在修改
        if (HRStringUtils.equals(formOperate.getOperateKey(), "revisesave")) {
            Set<String> prop = new HashSet<>();
            //取出所有变更字段
            for (IDataEntityProperty property : this.getModel().getDataEntity().getDataEntityState()
                    .getBizChangedProperties()) {
                String propName = property.getName();
                //排除变更描述和变更说明
                if (!HRStringUtils.equals(propName, "changedesc") && !HRStringUtils.equals(propName,
                        "changeexplain")) {
                    prop.add(propName);
                }
            }
            //无信息变动(点击保存的前提会有描述变更，这里只卡关心的业务字段)
            if (prop.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("无信息变更，请确认。",
                        "PositionReviceInfoPlugin_1", "odc-homs-formplugin"));
                args.setCancel(true);
            }
        }
        //打开修订日志列表
        if (HRStringUtils.equals(formOperate.getOperateKey(), "reviselog")) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("hbpm_reviselog");
            // The log list's page id is built from the main view's page id; without a main view,
            // no page id is set.
            if (this.getView().getMainView() != null) {
                showParameter.setPageId("hbpm_reviselog" + "_" + this.getView().getMainView().getPageId());
            }
            //取当前版本对应的boid作为过滤条件
            Long positionHisId = this.getPositionHisIdFromView();
            DynamicObject his = PositionQueryRepository.getInstance().queryDataById(positionHisId);
            long positionId = his.getLong("boid");
            // The list is filtered by the position's boid, not by this version's id, so it covers
            // revisions of every version of the position.
            showParameter.setCustomParam("position", Collections.singletonList(positionId));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * confirmCallBack
     *
     * @param evt the event which raised when closing message box
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes result leaves edit mode and reloads; any other result keeps the unsaved edits
        // on screen.
        if ("continue_cancel".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            showOperationView(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * afterDoOperation
     *
     * @param eventArgs the event arguments
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        //保存成功后显示修订按钮
        switch (operateKey) {
            case "revisesave": {
                if (eventArgs.getOperationResult().isSuccess()) {
                    // The saved id is read before the primary key is reset below, and the parent
                    // list is updated with it while the id is still valid.
                    String newPosHisId = this.getModel().getDataEntity().getString("id");
                    boolean isAdd = this.getModel().getDataEntity().getBoolean("isadd");
                    // 更新前端历史版本列表
                    this.updateParentViewCustomControl(newPosHisId, isAdd);
                    showOperationView(OperationStatus.VIEW);
                    //更新当前界面CustomParam参数
                    this.getView().getFormShowParameter().setCustomParam("position", newPosHisId);
                    //页面刷新前清空主键以重新新建版本
                    this.getModel().getDataEntity().set("id", 0);
                    this.getView().invokeOperation("refresh");
                }
                break;
            }
            case "revisecancel": {
                showOperationView(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
                break;
            }
            case "reviseedit": {
                showOperationView(OperationStatus.EDIT);
                // Runs after the switch to EDIT so the date fields' enable state is decided last.
                setFieldEnable();
                break;
            }
            default:
                break;
        }
    }

    /**
     * propertyChanged
     *
     * @param args the arguments which raised when data property changed
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        //首次生效日期和生效日期一致
        if (HRStringUtils.equals("firstbsed", fieldKey)) {
            // Keeps the effective date equal to the first effective date whenever the latter is
            // edited.
            this.getModel().getDataEntity().set("bsed", this.getModel().getDataEntity().getDate("firstbsed"));
        }
    }

    /**
     * 显示操作界面
     *
     * @param status 操作类型
     */
    private void showOperationView(OperationStatus status) {
        // The form is used only inside a parent view; the "isediting" flag written to that
        // parent's page cache tells the parent page whether a version switch must be confirmed.
        IFormView parentView = this.getView().getParentView();
        if (status == OperationStatus.EDIT) {
            this.getView().setVisible(Boolean.TRUE, "revisesave", "revisecancel");
            this.getView().setVisible(Boolean.FALSE, "reviseedit");
            this.getView().setVisible(Boolean.FALSE, "reviselog");
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, "changeinfoflexpanelap");
            parentView.getPageCache().put("isediting", "1");
        }
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE, "revisesave", "revisecancel");
            this.getView().setVisible(Boolean.TRUE, "reviseedit");
            this.getView().setVisible(Boolean.TRUE, "reviselog");
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "changeinfoflexpanelap");
            parentView.getPageCache().put("isediting", "0");
        }
        // The parent view's page cache was just changed, so sendFormAction is called on the parent
        // view.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 设置字段启用状态
     */
    private void setFieldEnable() {
        Long positionHisId = this.getPositionHisIdFromView();
        DynamicObject his = PositionQueryRepository.getInstance().queryDataById(positionHisId);
        DynamicObject bo = PositionQueryRepository.getInstance().queryDataById(his.getLong("boid"));
        // Both dates are cut to the day before comparing, so different times on the same calendar
        // day still count as equal and unlock the two fields.
        Date bsed = HRDateTimeUtils.truncateDate(his.getDate("bsed"));
        Date firstEffdt = HRDateTimeUtils.truncateDate(bo.getDate("firstbsed"));
        //若首次生效日期和生效日期相同
        if (HRDateTimeUtils.dayEquals(bsed, firstEffdt)) {
            //成立日期和首次生效日期可编辑
            this.getView().setEnable(Boolean.TRUE, "establishmentdate", "firstbsed");
        } else {
            this.getView().setEnable(Boolean.FALSE, "establishmentdate", "firstbsed");
        }
    }

    /**
     * 获取界面参数中的历史版本id
     *
     * @return positionHisId 历史版本id
     */
    private Long getPositionHisIdFromView() {
        // The show parameter must be a String holding a number; a null value or non-numeric text
        // makes Long.valueOf throw.
        String positionHisId = (String) this.getView().getFormShowParameter().getCustomParam("position");
        return Long.valueOf(positionHisId);
    }

    //更新历史版本列表
    private void updateParentViewCustomControl(String newPosHisId, boolean isAdd) {
        // The service loads the saved version and updates the parent view's custom version list,
        // adding an entry or updating one depending on isAdd.
        PositionReviseService service = new PositionReviseService(true);
        DynamicObject hisVersion = service.getHisVersionById(newPosHisId);
        service.customControlUpdateVersion(hisVersion, isAdd, this.getView().getParentView());
    }

}

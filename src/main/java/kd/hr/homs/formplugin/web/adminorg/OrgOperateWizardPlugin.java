/*
 * Shows the live progress of one org operate task in a five-step wizard and keeps it current by
 * polling. The task id comes from the "id" custom parameter, and each handler that draws reloads
 * the task from the repository rather than keeping it. afterCreateNewData draws the steps and
 * schedules a client callback 2000 ms later. clientCallBack redraws the steps and the status
 * banner, then schedules the next callback, so the refresh repeats every two seconds while the
 * form is open. beforeBindData draws the banner once, and the "open_error" operation opens the
 * error form for the same task id.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
import kd.bos.form.control.StepsOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.common.constants.fastchg.OrgOperateTaskConstants;

public class OrgOperateWizardPlugin extends AbstractFormPlugin implements OrgOperateTaskConstants {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String idStr = (String)this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject orgOperateTaskDy = OrgOperateTaskRepository.getInstance().getOrgOperateTaskById(Long.parseLong(idStr));
        setOperateStatus(orgOperateTaskDy);
    }

    public void afterCreateNewData(EventObject e) {
        String idStr = (String)this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject orgOperateTaskDy = OrgOperateTaskRepository.getInstance().getOrgOperateTaskById(Long.parseLong(idStr));
        setOperateWizard(orgOperateTaskDy);
        // The callback name matches the wizard control key, and clientCallBack checks that name
        // before refreshing.
        getView().addClientCallBack("wizardap", 2000);
    }

    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if (HRStringUtils.equals(name, "wizardap")) {
            String idStr = (String)this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject orgOperateTaskDy = OrgOperateTaskRepository.getInstance().getOrgOperateTaskById(Long.parseLong(idStr));
            setOperateWizard(orgOperateTaskDy);
            setOperateStatus(orgOperateTaskDy);
        }
        // Rescheduling sits outside the name check, so any callback that arrives here queues
        // another "wizardap" refresh.
        getView().addClientCallBack("wizardap",2000);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(HRStringUtils.equals("open_error", operateKey)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("homs_orgoperateerror");
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            // The same id string is passed on unchanged, so the error form loads the same task.
            formShowParameter.setCustomParam("id", this.getView().getFormShowParameter().getCustomParam("id"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Paints each of the first five wizard steps from the task's entry rows, then picks the
     * highlighted step and the overall status. The wizard must have at least five step options,
     * and the entry must hold one row for each of the five step-id constants.
     */
    private void setOperateWizard(DynamicObject orgOperateTaskDy){
        Wizard wizard = (Wizard) this.getView().getControl("wizardap");
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        //拿到所有步骤对象数据，按照步骤id分为5个数据
        DynamicObjectCollection stepsCollection = orgOperateTaskDy.getDynamicObjectCollection("entryentity");
        // Rows are keyed by step id. Collectors.toMap throws IllegalStateException if two rows
        // share a step id, and a step id with no row gives null, which fails later in
        // setStepsOption.
        Map<Long, DynamicObject> stepsMap = stepsCollection.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("opstepsid.id"),dynamicObject -> dynamicObject));
        DynamicObject stepsDy1 = stepsMap.get(SETPS_FIRST);
        DynamicObject stepsDy2 = stepsMap.get(SETPS_SECOND);
        DynamicObject stepsDy3 = stepsMap.get(SETPS_THIRD);
        DynamicObject stepsDy4 = stepsMap.get(SETPS_FOURTH);
        DynamicObject stepsDy5 = stepsMap.get(SETPS_FIFTH);

        StepsOption stepsOption1 = stepsOptions.get(0);
        StepsOption stepsOption2 = stepsOptions.get(1);
        StepsOption stepsOption3 = stepsOptions.get(2);
        StepsOption stepsOption4 = stepsOptions.get(3);
        StepsOption stepsOption5 = stepsOptions.get(4);
        //设置组件步骤的状态
        setStepsOption(stepsOption1, stepsDy1, wizard);
        setStepsOption(stepsOption2, stepsDy2, wizard);
        setStepsOption(stepsOption3, stepsDy3, wizard);
        setStepsOption(stepsOption4, stepsDy4, wizard);
        setStepsOption(stepsOption5, stepsDy5, wizard);

        //设置步骤组件进度
        int steps = 4;
        if (!HRStringUtils.equals(stepsDy1.getString("stepsstatus"), "0")
                && !HRStringUtils.equals(stepsDy1.getString("stepsstatus"), "1")) {
            if (!HRStringUtils.equals(stepsDy2.getString("stepsstatus"), "1")
                    && !HRStringUtils.equals(stepsDy2.getString("stepsstatus"), "3")) {
                if (!HRStringUtils.equals(stepsDy3.getString("stepsstatus"), "1")
                        && !HRStringUtils.equals(stepsDy3.getString("stepsstatus"), "3")) {
                    if (!HRStringUtils.equals(stepsDy4.getString("stepsstatus"), "1")
                            && !HRStringUtils.equals(stepsDy4.getString("stepsstatus"), "3")) {
                        if (HRStringUtils.equals(stepsDy5.getString("stepsstatus"), "1")
                                || HRStringUtils.equals(stepsDy5.getString("stepsstatus"), "3")) {
                            // Whether or not step five qualifies, the result is 4, the last step.
                            steps = 4;
                        }
                    }else{
                        steps = 3;
                    }
                }else{
                    steps = 2;
                }
            }else{
                steps = 1;
            }
        }else{
            steps = 0;
        }

        //设置进度及步骤状态
        Map<String,Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep",steps);
        // The overall wizard status comes from savestatus: "1" or "4" show as in progress, "2" as
        // finished, and any other value as error.
        String  status = orgOperateTaskDy.getString("savestatus");
        if(HRStringUtils.equals(status,"1") || HRStringUtils.equals(status,"4")){
            currentStepMap.put("currentStatus","process");
        }else if(HRStringUtils.equals(status,"2")){
            currentStepMap.put("currentStatus","finish");
        }else{
            currentStepMap.put("currentStatus","error");
        }
        wizard.setWizardCurrentStep(currentStepMap);

    }

    /**
     * Maps one step row's stepsstatus code onto its step option. A code of "0" leaves the option's
     * status as it was, and any code other than 0, 1 or 2 is shown as error.
     */
    private void setStepsOption(StepsOption stepsOption,DynamicObject stepsDy,Wizard wizard){
        String status = stepsDy.getString("stepsstatus");
        if(HRStringUtils.equals(status,"0")){
            //初始化
        }else if(HRStringUtils.equals(status,"1")){
            //处理中
            stepsOption.setStatus("process");
        }else if(HRStringUtils.equals(status,"2")){
            //已完成
            stepsOption.setStatus("finish");
        }else{
            //已失败
            stepsOption.setStatus("error");
        }
    }

    /**
     * Updates the banner under the wizard to match the task's savestatus. It sets which of the
     * progress, success and error images and the error label are shown, the localized description
     * text, and the wizard's font colour.
     */
    private void setOperateStatus(DynamicObject orgOperateTaskDy){
        Label lable = (Label) this.getView().getControl("operate_description");
        Map<String,Object> data = new HashMap<>();
        data.put("fc","#000000");
        // The colour is reset to black first, so a savestatus that matches no branch below still
        // leaves black text and the other controls as they were.
        getView().updateControlMetadata("wizardap",data);
        String status = orgOperateTaskDy.getString("savestatus");
        if(HRStringUtils.equals(status,"1") || HRStringUtils.equals(status,"4")){
            this.getView().setVisible(false,"image_error","image_success","error_labelap","error_vectorap");
            this.getView().setVisible(true,"image_ing");
            lable.setText(ResManager.loadKDString("处理中，请稍等。", "OrgOperateWizardPlugin_0", "odc-homs-formplugin", new Object[0]));
            data.put("fc","#000000");
            getView().updateControlMetadata("wizardap",data);
        }else if(HRStringUtils.equals(status,"2") || HRStringUtils.equals(status,"5")){
            this.getView().setVisible(false,"image_error","image_ing","error_vectorap","error_labelap");
            this.getView().setVisible(true,"image_success");
            lable.setText(ResManager.loadKDString("处理完成", "OrgOperateWizardPlugin_1", "odc-homs-formplugin", new Object[0]));
            data.put("fc","#000000");
            getView().updateControlMetadata("wizardap",data);
        }else if(HRStringUtils.equals(status,"3")){
            this.getView().setVisible(false,"image_success","image_ing");
            this.getView().setVisible(true,"image_error","error_vectorap","error_labelap");
            lable.setText(ResManager.loadKDString("处理失败", "OrgOperateWizardPlugin_2", "odc-homs-formplugin", new Object[0]));
            // Failed and terminated tasks switch the wizard text to the error colour #fb2323.
            data.put("fc","#fb2323");
            getView().updateControlMetadata("wizardap",data);
        }else if(HRStringUtils.equals(status,"6")){
            this.getView().setVisible(false,"image_success","image_ing","error_labelap","error_vectorap");
            lable.setText(ResManager.loadKDString("处理终止", "OrgOperateWizardPlugin_3", "odc-homs-formplugin", new Object[0]));
            data.put("fc","#fb2323");
            getView().updateControlMetadata("wizardap",data);
        }

    }
}

/*
 * Handles saving a quick-change bill. showConfirm asks the user before a save operation,
 * registering the listener with callback id save_confirm on the given plugin, which is where the
 * answer comes back. yesConfirm applies the bill through the admin-org change service, records an
 * operation task and closes the view. saveTask builds a task in which every step is already marked
 * finished.
 */
package kd.hr.homs.business.service.orgfast.async;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.fastchg.OrgOperateTaskConstants;

/**
 * 快速维护单据的生效：保存时确认（回调 save_confirm），确认后由行政组织服务按单据生成组织的新版本，
 * 并记下一条已完成的组织操作任务。
 */
public class AsyncEffectingReformHelper {

    private static final List<String> SAVE_OPS = Arrays.asList("save", "save_donothing");
    /**
     * The five fixed step ids, in the order the task entry rows are created.
     */
    private static final List<Long> STEPS = Arrays.asList(OrgOperateTaskConstants.SETPS_FIRST,
            OrgOperateTaskConstants.SETPS_SECOND, OrgOperateTaskConstants.SETPS_THIRD,
            OrgOperateTaskConstants.SETPS_FOURTH, OrgOperateTaskConstants.SETPS_FIFTH);
    /** 组织操作任务的保存状态：处理完成 */
    private static final String TASK_FINISHED = "2";

    private AsyncEffectingReformHelper() {
    }

    /**
     * 保存类操作后确认是否生效
     */
    public static void showConfirm(String opKey, IFormView view, IDataModel model, AbstractFormPlugin plugin,
            DynamicObject dataEntity) {
        // Other operations return without a prompt.
        if (!SAVE_OPS.contains(opKey)) {
            return;
        }
        view.showConfirm(ResManager.loadKDString("保存后组织变动将立即生效，是否继续？", "AsyncEffectingReformHelper_0",
                "odc-homs-business"), MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                new ConfirmCallBackListener("save_confirm", plugin));
    }

    /**
     * 确认生效：调整上级单据调整组织的上级，其他单据变更组织信息；然后关闭单据
     */
    public static void yesConfirm(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        // The view's entity id picks the service method: the parent-change bill calls changeParent
        // and every other bill calls changeInfo, with the bill as the only argument.
        boolean parentChg = "homs_orgfastchgparent".equals(view.getEntityId());
        Long orgBoId = (Long) HRMServiceHelper.invokeHRMPService("haos", "IAdminOrgChangeService",
                parentChg ? "changeParent" : "changeInfo", new Object[] {bill});
        // The task records the org id returned by the service, with the change type matching the
        // method that was called.
        saveTask(orgBoId, parentChg ? OrgBatchChgBillConstants.CHANGE_TYPE_PARENT
                : OrgBatchChgBillConstants.CHANGE_TYPE_INFO, bill);
        view.showSuccessNotification(ResManager.loadKDString("组织变动已生效。", "AsyncEffectingReformHelper_1",
                "odc-homs-business"));
        view.close();
    }

    /**
     * 记下一条已完成的组织操作任务（停用、启用单据生效时组织服务也记一条）
     */
    public static void saveTask(Long orgBoId, Long changeType, DynamicObject bill) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("homs_orgoperatetask");
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        task.set("adminorgid", orgBoId);
        task.set("changeopid", changeType);
        task.set("org", bill.get("org"));
        task.set("createtime", new Date());
        task.set("savestatus", TASK_FINISHED);
        // Adds one entry row per step, each marked finished, so the task is saved already
        // complete.
        for (Long step : STEPS) {
            DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
            row.set("opstepsid", step);
            row.set("stepsstatus", TASK_FINISHED);
        }
        taskHelper.save(new DynamicObject[] {task});
    }
}

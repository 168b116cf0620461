/*
 * Hosts the position revise page: a custom control lists the position's history versions, and the
 * detail form of the chosen version is opened beside it. On load, the first version returned is
 * selected. A "changeselect" event from the control switches versions, and asks first when this
 * page's cache has "isediting" = "1", which the detail form writes through its parent view. The
 * target id waits in the page cache until the confirm dialog answers. Closing the page releases
 * the "modify" mutex on the position.
 */
package kd.hr.homs.formplugin.web.position;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.position.PositionReviseService;

public class PositionRevisePlugin extends AbstractFormPlugin {

    /**
     * registerListener
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * afterBindData
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PositionReviseService reviseService = new PositionReviseService(true);
        //取历史版本列表
        Long positionId = (Long) this.getView().getFormShowParameter().getCustomParam("position");
        DynamicObject[] hisVersions = reviseService.getHisVersions(positionId);
        //取default的版本主键
        String selectedHisId = hisVersions[0].getString("id");
        //更新custom的值
        reviseService.customControlInitData(hisVersions, selectedHisId, this.getView());
        //打开修订详情界面
        reviseService.openDetailRevise(selectedHisId, this.getView());
    }

    /**
     * customEvent
     *
     * @param customEventArgs the arguments of custom control event
     */
    public void customEvent(CustomEventArgs customEventArgs) {
        if (HRStringUtils.equals(customEventArgs.getKey(), "customcontrolap") && HRStringUtils.equals(customEventArgs.getEventName(), "changeselect")) {
            //记录目标主键,入缓存
            Map<String, Object> paramsMap = (Map<String, Object>) JSONObject.parseObject(customEventArgs.getEventArgs(), Map.class);
            if (paramsMap == null) return;
            String hisId = paramsMap.get("id").toString();
            // The id is cached because the confirm dialog answers in a later request, where
            // confirmCallBack reads it back.
            this.getPageCache().put("toChangeHisid", hisId);
            //根据是否修订判断切换页面时的逻辑
            String isEditing = this.getPageCache().get("isediting");
            PositionReviseService reviseService = new PositionReviseService(false);
            // Any value other than "1", including no value at all, switches versions at once
            // without asking.
            if (HRStringUtils.equals(isEditing, "1")) {
                // 正在修订编辑中，弹出提示框，提示是否切换
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_change", this);
                String msg = MessageFormat.format(ResManager.loadKDString("检测到您正在修订编辑中，是否切换？{0}若切换，将丢失这些更改。",
                        "PositionRevisePlugin_0", "odc-homs-formplugin"), System.lineSeparator());
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
            } else {
                //调用custom控件改变选择方法，改变选中的版本，并打开对应版本的详情
                reviseService.customControlChangeSelect(hisId, this.getView());
                reviseService.openDetailRevise(hisId, this.getView());
            }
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
        if ("continue_change".equals(callBackId)) {
            PositionReviseService reviseService = new PositionReviseService(false);
            if (evt.getResult() == MessageBoxResult.Yes) {
                String hisId = this.getPageCache().get("toChangeHisid");
                this.getPageCache().remove("toChangeHisid");
                // Removing both keys leaves no pending target and resets the page to "not editing"
                // before the new version opens.
                this.getPageCache().remove("isediting");
                //打开选择版本的详情
                reviseService.customControlChangeSelect(hisId, this.getView());
                reviseService.openDetailRevise(hisId, this.getView());
            } else {
                // On any answer other than Yes, customControlChangeSelect is called with null and
                // the cached target id stays in the cache.
                reviseService.customControlChangeSelect(null, this.getView());
            }
        }
    }

    /**
     * 界面关闭监听事件，去释放锁
     *
     * @param e
     */
    public void pageRelease(EventObject e) {
        String entityId = "hbpm_positionhr";
        Long positionId = (Long) this.getView().getFormShowParameter().getCustomParam("position");
        // The mutex is released under entity hbpm_positionhr and operation "modify", keyed by the
        // position id in text form.
        MutexHelper.release(entityId, "modify", String.valueOf(positionId));
    }
}

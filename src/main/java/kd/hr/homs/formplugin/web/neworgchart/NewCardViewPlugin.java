/*
 * Opens a modal card editing form when the client's custom control raises cardEdit, and relays the
 * form's returned data back to that control. customEvent routes to cardEdite, which shows
 * homs_cardedit with a close callback keyed by the event name. When that form closes,
 * closedCallBack matches the key and afterCardEdit pushes the result to customcontrolap.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.hr.homs.formplugin.web.newcardstyle.vo.NewCardStyleConstant;
import kd.hr.homs.formplugin.web.neworgchart.vo.ResultDataHelper;

/**
 * 新卡片监听插件
 */
public class NewCardViewPlugin extends AbstractTreeListPlugin {

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        switch (operateName) {
            // Only cardEdit is handled. Any other event name reaches the empty default after the
            // parent has already processed it.
            case "cardEdit":
                cardEdite(eventArgs, operateName);
                break;
            default:
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("cardEdit".equals(actionId)) {
            afterCardEdit(closedCallBackEvent, actionId);
        }
    }

    private void afterCardEdit(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        // The unchecked cast expects the edit form to return a map. The map is forwarded to the
        // control as a success result tagged with the action id.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        CustomControl customcontrol = this.getView().getControl(NewCardStyleConstant.CUSTOM_CONTROL_LAP);
        customcontrol.setData(ResultDataHelper.buildSuccessCommonResultData(returnData, actionId));
    }

    /**
     * eventArgs must be JSON containing a needShowFields object, which is re-serialized and passed
     * to homs_cardedit as the custom parameter needShowFields. A type of add selects the add
     * caption; any other type gets the edit caption.
     */
    private void cardEdite(String eventArgs, String operateName) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        Map<String, Object> showFieldMap = jsonObject.getJSONObject("needShowFields");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("homs_cardedit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id is the event name, which is exactly the value closedCallBack
        // compares against cardEdit.
        showParameter.setCloseCallBack(new CloseCallBack(this, operateName));
        showParameter.setCustomParam("needShowFields", JSONObject.toJSONString(showFieldMap));

        if ("add".equals(jsonObject.getString("type"))) {
            showParameter.setCaption(ResManager.loadKDString("卡片新增", "OrgChartPlugin_6", "odc-homs-formplugin"));
        } else {
            showParameter.setCaption(ResManager.loadKDString("卡片编辑", "OrgChartPlugin_7", "odc-homs-formplugin"));
        }
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }
}

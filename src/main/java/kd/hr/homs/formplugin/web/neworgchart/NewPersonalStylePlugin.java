/*
 * Handles the custom events that the org chart's custom control sends to the page, and answers
 * each one through the same control, keyed "customcontrolap". Most events hand their argument
 * string to NewChartHelper and then echo the event name back as a success result. Saving and
 * deleting a personal style report the helper's outcome instead. Saving also switches the page
 * between edit and view mode through page cache flags: "saveError" marks the last save as failed,
 * and "saveother_donothing" set to "1" marks a save-as, which keeps the page in edit mode for that
 * one save only.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.formplugin.web.neworgchart.vo.NewChartHelper;
import kd.hr.homs.formplugin.web.neworgchart.vo.ResultDataHelper;

public class NewPersonalStylePlugin extends AbstractTreeListPlugin {

    /**
     * Picks the branch by event name, passing the raw argument string along. Any name not listed
     * is ignored, so the control then gets no reply.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        switch (operateName) {
            case "savePersonalStyle":
                savePersonalStyle(eventArgs, operateName);
                break;
            case "deletePersonalStyle":
                deletePersonalStyle(eventArgs, operateName);
                break;
            case "changePageStatus":
                NewChartHelper.changePageStatus(eventArgs);
                // The reply carries the event name itself as its data, so the control can match
                // the reply to the event it sent.
                setData(operateName, operateName);
                break;
            case "changeLayout":
                NewChartHelper.changeLayout(eventArgs);
                // Layout "1", which is also the default in OrgChartPageStatus, hides the export
                // buttons. Any other layout value, including null, shows them.
                if ("1".equals(eventArgs)) {
                    NewChartHelper.showOrHideExport(getView(), false);
                } else {
                    NewChartHelper.showOrHideExport(getView(), true);
                }
                setData(operateName, operateName);
                break;
            case "changeStyleStatus":
                NewChartHelper.changeStyleStatus(eventArgs);
                setData(operateName, operateName);
                break;
            case "changeSelectedField":
                // The argument is expected to be a JSON array and is parsed into a raw List before
                // it is handed to the helper.
                NewChartHelper.changeSelectedField(JSONObject.parseObject(eventArgs, List.class));
                setData(operateName, operateName);
                break;
            case "changeUnfoldLevel":
                NewChartHelper.changeUnfoldLevel(eventArgs);
                setData(operateName, operateName);
                break;
            case "changePersonalStyle":
                NewChartHelper.changePersonalStyle(eventArgs);
                setData(operateName, operateName);
                break;
            default:
                break;
        }
    }

    /**
     * The helper reports success as a boolean. On success the control is sent the argument string
     * back as data. On failure it is sent an error result tagged "update".
     */
    private void deletePersonalStyle(String eventArgs, String operateName) {
        CustomControl customcontrolap = (CustomControl) this.getView().getControl("customcontrolap");
        if (NewChartHelper.deletePersonalStyle(eventArgs)) {
            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(eventArgs, operateName));
        } else {
            customcontrolap.setData(ResultDataHelper.buildErrorResultData("save error", operateName, "update"));
        }
    }

    /**
     * A null id from the helper counts as a failed save. The control still gets a success-shaped
     * reply with null data, and the page stays in edit mode. A non-null id is sent back to the
     * control, and the page then either stays in edit mode for a save-as or leaves it.
     */
    private void savePersonalStyle(String eventArgs, String operateName) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        String personalStyleId = NewChartHelper.savePersonalStyle(jsonObject, this.getView());
        CustomControl customcontrolap = (CustomControl) this.getView().getControl("customcontrolap");
        if (personalStyleId == null) {
            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(null, operateName));
            getView().getPageCache().put("saveError", "1");
            NewChartHelper.editDoNothing(getView());
            // On a failed save-as, the save-as button is shown again so the user can retry.
            if ("1".equals(getView().getPageCache().get("saveother_donothing"))) {
                getView().setVisible(true, new String[]{"saveother"});
            }
        } else {
            // Clears the failure flag that an earlier failed save left behind.
            getView().getPageCache().remove("saveError");
            customcontrolap.setData(ResultDataHelper.buildSuccessResultData(personalStyleId, operateName));
            if ("1".equals(getView().getPageCache().get("saveother_donothing"))) {
                // 另存为后保持在编辑状态
                NewChartHelper.editDoNothing(getView());
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "NewPersonalStylePlugin_0", "odc-homs-formplugin", new Object[0]));
            } else {
                NewChartHelper.exitDoNothing(getView());
            }
            // This must run after the save-as check above, because it removes the
            // "saveother_donothing" flag that the check reads.
            setSaveSuccessButtonVisible();
        }
    }

    /**
     * Sets the toolbar after a successful save. Any chart mode other than "0" gets view-mode
     * buttons. Mode "0" gets them only when the save was not a save-as; a save-as in mode "0"
     * leaves the buttons as they are. In every case the save-as flag is then cleared.
     */
    private void setSaveSuccessButtonVisible() {
        IFormView formView = this.getView();
        IPageCache pageCache = formView.getPageCache();
        String chartMode = pageCache.get("chart_mode");
        String saveOther = pageCache.get("saveother_donothing");
        if (!HRStringUtils.equals(chartMode, "0")) {
            formView.setVisible(Boolean.TRUE, new String[]{"edit", "exportnoppt", "exit"});
            formView.setVisible(Boolean.FALSE, new String[]{"save", "saveother", "export", "close"});
        } else if (!HRStringUtils.equals(saveOther, "1")) {
            //chartMode为0，且点击保存之后操作
            formView.setVisible(Boolean.TRUE, new String[]{"edit", "export", "close"});
            formView.setVisible(Boolean.FALSE, new String[]{"save", "saveother", "exportnoppt", "quit"});
        }
        if (HRStringUtils.equals(saveOther, "1")) {
            pageCache.remove("saveother_donothing");
        }
    }

    /**
     * Sends a success result built from the given data and event name to the custom control.
     */
    private void setData(Object data, String operateName) {
        CustomControl customcontrolap = (CustomControl) this.getView().getControl("customcontrolap");
        customcontrolap.setData(ResultDataHelper.buildSuccessResultData(data, operateName));
    }
}

/*
 * Routing page that picks a management structure and then replaces itself with the org chart list
 * for it. Before binding data, it reads the structures available to the current user. With exactly
 * one, it opens the chart directly; otherwise it shows a modal single-select F7 of those
 * structures, and closedCallBack either opens the chart for the chosen row or closes the page. The
 * showAllAreas custom parameter acts as a flag for the structure lookup and is also forwarded
 * unchanged to the chart list.
 */
package kd.hr.homs.formplugin.web.orgchart;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class OrgChartWaitPlugin extends HRDynamicFormBasePlugin {

    /**
     * Action id checked in closedCallBack so that only the F7 opened here triggers routing.
     */
    private static final String CLOSE_CALLBACK_ID = "f7_close_callback_id";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Only the exact string "true" enables the flag; a missing parameter or any other value
        // counts as false.
        boolean showAllFlag = "true".equals(this.getView().getFormShowParameter().getCustomParam("showAllAreas"));
        // 当前用户可用的管理架构只有一个时直接打开
        DynamicObject[] structProjectTypes = StructProjectRepository.getInstance().getUserStructProject(showAllFlag);

        // Zero structures and more than one both fall through to the F7 dialog.
        if (structProjectTypes.length == 1) {
            DynamicObject structProjectType = structProjectTypes[0];

            String param =  structProjectType.getString("id");
            this.showOrgChart(param);
        } else {
            // 弹出F7对话框
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("haos_structproject");
            listShowParameter.setFormId("bos_listf7");

            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("1000px");
            cssValue.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
            listShowParameter.setLookUp(true);

            String caption = ResManager.loadKDString("管理架构", "OrgChartWaitPlugin_0", "odc-homs-formplugin");
            listShowParameter.setCaption(caption);
            listShowParameter.setShowTitle(false);
            // Single selection fits closedCallBack, which opens a chart only when exactly one row
            // comes back.
            listShowParameter.setMultiSelect(false);
            listShowParameter.setHasRight(true);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ID));

            listShowParameter.getCustomParams().put("f7_admin_org_chart", Boolean.TRUE.toString());
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            // The same user structure filter behind structProjectTypes restricts the dialog rows,
            // so the choices match the lookup above.
            listFilterParameter.getQFilters().addAll(StructProjectRepository.getInstance().createUserStructProjectFilter(showAllFlag));
            listFilterParameter.setOrderBy("issyspreset desc, number asc");

            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), CLOSE_CALLBACK_ID)) {

            Object returnData = closedCallBackEvent.getReturnData();
            // Return data that is not a row collection, such as a cancelled dialog, falls through
            // to closing this page.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
                if (listSelectedRows.size() == 1) {
                    // 选中单行
                    this.showOrgChart(listSelectedRows.get(0).getPrimaryKeyValue());
                    return;
                }
            }
            // 取消或者确定多行，则关闭当前页面
            this.getView().close();
        }
    }

    /**
     * InCurrentForm replaces this page with the chart list. The structure id arrives as a String
     * on the direct path and as the row's primary key value on the callback path.
     */
    private void showOrgChart(Object param) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("homs_orgchart");
        // 在当前页面打开所选管理架构对应的架构图列表
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCustomParam("showStructProjectType", param);
        showParameter.setCustomParam("showAllAreas", this.getView().getFormShowParameter().getCustomParam("showAllAreas"));
        this.getView().showForm(showParameter);
    }

}

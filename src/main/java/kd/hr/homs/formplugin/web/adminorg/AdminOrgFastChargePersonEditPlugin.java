/*
 * When the form's data is bound, opens two embedded views inside this page: a read-only header
 * form in the topinfo container and a charge-person list in the chargepersonpanel container. Both
 * views read the adminorg custom parameter passed to this form, so they show the same
 * organization. The list is filtered to that organization only when the parameter is present.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description 行政组织编辑-负责人信息
 */
public class AdminOrgFastChargePersonEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // The header is shown before the list, and each call opens its own child form in a
        // separate container.
        showTop();
        showList();
    }

    private void showList() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // InContainer embeds the list in this page instead of opening a new window, so the target
        // key below must name a container on this form.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        //设置在容器中那个区域显示
        listShowParameter.getOpenStyle().setTargetKey("chargepersonpanel");
        listShowParameter.setFormId("hr_list");
        listShowParameter.setBillFormId("hrpi_chargeperson");
        // Not a lookup list, so it shows records for browsing rather than returning a selection.
        listShowParameter.setLookUp(false);
        //获取行政组织id并过滤
        Object adminorg = this.getView().getFormShowParameter().getCustomParam("adminorg");
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        //获取负责人列表根据行政组织
        if (adminorg != null) {
            //传给列表页
            listShowParameter.setCustomParam("adminorg", adminorg);
            // The adminorg parameter must hold a numeric string, because Long.parseLong throws
            // NumberFormatException otherwise; for example "1001" becomes the filter adminorg =
            // 1001.
            QFilter qFilter = new QFilter("adminorg", "=", Long.parseLong(adminorg.toString()));
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        if (org != null) {
            // org is only forwarded to the list page and does not take part in the filter.
            listShowParameter.setCustomParam("org", org);
        }
        this.getView().showForm(listShowParameter);
    }

    private void showTop() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("topinfo");
        formShowParameter.setFormId("homs_orgdetailtopinfo");
        formShowParameter.setCustomParam("structproject", this.getView().getFormShowParameter().getCustomParam("structproject"));
        formShowParameter.setCustomParam("visableChange", "false");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("customHREntityNumber", "homs_adminorgdetail");
        formShowParameter.setCustomParam("custom_parent_f7_prop", "boid");
        Object adminorg = this.getView().getFormShowParameter().getCustomParam("adminorg");
        // The header gets the same adminorg value as its primary key, so header and list describe
        // one organization; the value is passed even when it is null.
        formShowParameter.setCustomParam("currentObjectPKId", adminorg);
        // View status keeps the header read-only here.
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

}

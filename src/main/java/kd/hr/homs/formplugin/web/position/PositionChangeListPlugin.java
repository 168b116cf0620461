/*
 * Lists position change records with the most recently modified first. A hyperlink click bypasses
 * the default handling: it looks up the focused row's position, opens it read-only in a new main
 * tab with a record-specific page id and caption, or shows an error if the position no longer
 * exists.
 */
package kd.hr.homs.formplugin.web.position;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;

/**
 * Title: 岗位变更列表插件
 * Description: 岗位变更列表插件
 */
public class PositionChangeListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        String commonOrderBy = "modifytime desc";
        // The order is set after the super call, so it replaces whatever order the base list set.
        setFilterEvent.setOrderBy(commonOrderBy);
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled because this method opens the form itself.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = list.getFocusRowPkId();
        // 根据列表当前行主键ID，查询岗位数据
        DynamicObject position = PositionBillQueryRepository.getInstance().findById((Long) primaryKeyValue);
        if (position != null) {
            final IListView listview = (IListView) this.getView();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The bill is opened on the list's focus row, the same row whose position was just
            // looked up.
            showParameter.setPkId(listview.getFocusRowPkId());
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setFormId("homs_positionbill");
            if (this.getView().getMainView() != null) {
                // The page id joins the record key and the main view's page id, e.g. "123_"
                // followed by that page id, so the tab id depends on both; without a main view the
                // default page id is used.
                showParameter.setPageId(String.valueOf(primaryKeyValue) + '_' + this.getView().getMainView().getPageId());
            }
            // The change-record form id is passed to the bill as the "skiporigin" custom param.
            showParameter.setCustomParam("skiporigin", "homs_positionchangerecord");
            // The localized caption template gets the position's name filled into its %s.
            String caption = String.format(ResManager.loadKDString("变更记录-%s", "PositionChangeListPlugin_1",
                    "odc-homs-formplugin", new Object[0]), position.getString("name"));
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请检查。",
                    "PositionChangeListPlugin_0",
                    "odc-homs-formplugin", new Object[0]));
        }

    }
}

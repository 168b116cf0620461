/*
 * Position list plugin that handles the list's custom operations and opens read-only position
 * detail pages. beforeDoOperation opens the change-record list, or opens the history revise page
 * after taking a modify lock on the position. A hyperlink click or a row double-click is routed
 * through clickDataDeal, which checks that the position still exists before showPositionPage opens
 * the bill view. Subclasses change how that bill page is opened by overriding
 * subBindShowParameter, which runs after the common parameters are set.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.List;
import java.util.Locale;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.formplugin.web.position.PositionList;

public class PositionEntityList extends PositionList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "donothing_changerecord":
                //变动记录
                ListShowParameter lsp = new ListShowParameter();
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                lsp.setBillFormId("homs_positionchangerecord");
                getView().showForm(lsp);
                break;
            case "hisversion_view":
                ListSelectedRowCollection rows = args.getListSelectedData();
                // When more than one row is selected, a tip is shown and no page opens. The
                // operation is not cancelled on this path.
                if (rows.size() > 1) {
                    String msg = ResManager.loadKDString("只能选择一条数据。", "PositionEntityList_4", "odc-homs-formplugin");
                    this.getView().showTipNotification(msg);
                    break;
                }
                // 历史版本
                Long id = (Long) args.getListSelectedData().get(0).getPrimaryKeyValue();
                // The revise page opens only if the modify lock on the position is granted.
                if (this.doMutex(args, id)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setFormId("homs_positionrevise");
                    // The page id is built from the position id, plus the main view's page id when
                    // there is one. For example, id 100 under main page "P1" gives
                    // "homs_positionrevise100P1".
                    if (getView().getMainView() == null) {
                        showParameter.setPageId("homs_positionrevise" + id);
                    } else {
                        showParameter.setPageId("homs_positionrevise" + id + this.getView().getMainView().getPageId());
                    }
                    IListView listview = (IListView) this.getView();
                    showParameter.setCaption(String.format(Locale.ROOT,
                            ResManager.loadKDString("历史记录-%s","PositionEntityList_0","odc-homs-formplugin"),
                            listview.getCurrentSelectedRowInfo().getName()));
                    //传入主键参数
                    showParameter.setCustomParam("position", id);
                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Asks MutexHelper for a "modify" lock on the hbpm_positionhr record with this id. If the lock
     * is refused, the operation is cancelled, the lock's error text is shown, and false is
     * returned.
     */
    private Boolean doMutex(BeforeDoOperationEventArgs args, Long id) {
        StringBuilder errMsg = new StringBuilder();
        String entityId = "hbpm_positionhr";
        if (!MutexHelper.require(entityId, String.valueOf(id), "modify", true,
                errMsg)) {
            args.setCancel(true);
            getView().showTipNotification(errMsg.toString());
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The list is refreshed after enablepos only when at least one primary key succeeded. When
        // every key fails, the list stays as it was.
        if (HRStringUtils.equals(operateKey, "enablepos")) {
            List<Object> successList = args.getOperationResult().getSuccessPkIds();
            if (successList != null && successList.size() > 0) {
                ListView listView = (ListView) getView();
                listView.refresh();
            }
        }
    }

    /**
     * 点击超链接时查看聚焦行的详情
     * 
     * @param args
     *            超链接事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled so that the custom detail page opens in its
        // place.
        args.setCancel(true);
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        // 聚焦的主键值
        Object primaryKeyValue = list.getFocusRowPkId();
        clickDataDeal(primaryKeyValue);
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        // When the list is opened as a lookup, a double-click returns the selected data instead of
        // opening details.
        ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (parameter.isLookUp()) {
            this.getView().invokeOperation("returndata");
            return;
        }
        ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
        // 聚焦的主键值
        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
        clickDataDeal(primaryKeyValue);
    }

    /**
     * 最终的查阅详情事件:判定聚焦的数据是否已被删除，如果没有被删除，显示对应的详情
     * 否则显示错误提示
     * @param primaryKeyValue 聚焦的主键值
     */
    private void clickDataDeal(Object primaryKeyValue) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        boolean existsFlag = serviceHelper.isExists(primaryKeyValue);
        if (existsFlag) {
            showPositionPage();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请检查。",
                "PositionEntityList_1", "odc-homs-formplugin"));
        }
    }

    /**
     * 打开版本数据中对应的详情页
     * */
    private void showPositionPage() {
        IListView listview = (IListView)this.getView();
        String positionId = listview.getFocusRowPkId().toString();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("homs_positionbill");
        showParameter.setCustomParam("position", positionId);
        // 只读方式打开
        showParameter.setCustomParam("operationStatus", "readOnly");
        // Subclass hook that sets page id and history parameters. hasPositionBill is set after the
        // hook, so it is always "false" whatever the hook puts there.
        this.subBindShowParameter(showParameter, listview);
        showParameter.setCustomParam("hasPositionBill", "false");
        // 是否包含未来版本信息
        showParameter.setCustomParam("showfuture", getView().getFormShowParameter().getCustomParam("showfuture"));
        long currUserId = RequestContext.get().getCurrUserId();
        // The detail page opens only if the current user holds this specific permission item on
        // homs_positionbill in the homs app. Otherwise an error notification is shown.
        boolean hasViewPerm = PermissionServiceHelper.hasSpecificPerm(currUserId, "homs", "homs_positionbill", "47150e89000000ac");
        if (hasViewPerm) {
            showParameter.setHasRight(true);
            String caption = String.format(Locale.ROOT, ResManager.loadKDString("岗位 - %s", "PositionEntityList_2", "odc-homs-formplugin"), listview.getCurrentSelectedRowInfo().getName());
            showParameter.setCaption(caption);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else {
            String msg =
                    ResManager.loadKDString("无“岗位申请单”的“查看”权限，请联系管理员。", "PositionEntityList_3", "odc-homs-formplugin");
            getView().showErrorNotification(msg);
        }
    }

    /**
     * 对BillShowParameter进行绑定
     * @param showParameter 展示的参数
     * @param listview 列表视图
     *
     * */
    protected void subBindShowParameter(BillShowParameter showParameter, IListView listview) {
        String positionId = listview.getFocusRowPkId().toString();
        showParameter.setPageId(positionId + '_' + this.getView().getPageId());
    }

}

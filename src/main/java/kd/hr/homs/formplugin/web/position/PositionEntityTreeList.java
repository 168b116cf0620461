/*
 * Position tree-list plugin that replaces the standard "new" operation with a custom create flow
 * tied to the selected admin-org node. It first checks that a node is chosen and that the user may
 * view that org through the data-rule filter. A validation service then decides, through a
 * predicate that may fill a parameter map, between a template-choice dialog and the position bill
 * itself. The bill form receives the org, unless the org is virtual, and a "radiogroupfield" value
 * taken from that map. The standard "new" is always cancelled.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.position.IPositionValidateService;
import kd.hr.homs.business.service.position.PositionInvokeMserviceHelper;
import kd.hr.homs.business.service.position.PositionValidateServiceImpl;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;
import kd.hrmp.hbpm.formplugin.web.position.PositionTreeList;

public class PositionEntityTreeList extends PositionTreeList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("new", operateKey)) {
            Object currentId = this.getTreeModel().getCurrentNodeId();
            // With no node selected, nothing is shown and the standard operation is still
            // cancelled below.
            if (currentId != null) {
                if (HRStringUtils.isEmpty(currentId.toString())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先创建行政组织。", "PositionEntityTreeList_1", "odc-homs-formplugin"));
                } else {
                    Long focusNodeId = Long.valueOf(currentId.toString());
                    // A null filter here means the user has no data rule limiting admin orgs.
                    // isHasOrgPerm treats that as access.
                    QFilter adminOrg = PositionPermissionUtil.getDataRuleForBdProp(RequestContext.get().getCurrUserId());
                    // 能查到数据，表示存在当前行政组织的查看权限
                    if (isHasOrgPerm(focusNodeId, adminOrg)) {
                        Map<String, Object> parameter = new HashMap<>(16);
                        IPositionValidateService positionValidateService = new PositionValidateServiceImpl();
                        // The predicate may write entries such as "radiogroupfield" into
                        // parameter. The map is passed on to showNewPositionPage only when the
                        // predicate is false.
                        boolean isOpenDailog = positionValidateService.openDialogOrPositionBill(Long.valueOf((String)currentId)).test(parameter);
                        if (isOpenDailog) {
                            showNewPositionTplPage(Long.valueOf((String)currentId));
                        } else {
                            showNewPositionPage(focusNodeId, parameter);
                        }
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("没有当前行政组织的查看权限，请先授权。",
                                "PositionEntityTreeList_4", "odc-homs-formplugin"));
                    }
                }
            }
            // Cancels the standard "new" on every path, whether a custom form was opened or an
            // error was shown.
            args.setCancel(true);
        }

    }

    /**
     * 是否存在当前节点的查看行政组织权限
     */
    private boolean isHasOrgPerm(Long focusNodeId, QFilter adminOrg) {
        if (adminOrg == null) {
            return true;
        }
        adminOrg.and(new QFilter("id", "=", focusNodeId));
        HRBaseServiceHelper hrBaseServiceHelper =
            new HRBaseServiceHelper("haos_adminorghr");
        return hrBaseServiceHelper.isExists(adminOrg);
    }

    /**
     * Builds a floating 140x50 px form for homs_orgmdtreefilter, placed to the right-centre of the
     * "btntreefilter" button. The form is only returned, not shown, so the caller must show it.
     */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("homs_orgmdtreefilter");
        formShowParameter.setCaption(
                ResManager.loadKDString("显示禁用。", "PositionEntityTreeList_2", "odc-homs-formplugin"));
        return formShowParameter;
    }

    private void showNewPositionPage(Long focusNodeId, Map<String, Object> parameter) {
        if (focusNodeId != null) {
            BillShowParameter showParameter = new BillShowParameter();
            // 打开新的页签
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("homs_positionbill");
            showParameter.setCaption(
                    ResManager.loadKDString("新增岗位", "PositionEntityTreeList_3", "odc-homs-formplugin"));
            showParameter.setCustomParam("operationStatus", "new");
            // 如果选中的是虚拟的行政组织，则不加入
            PositionInvokeMserviceHelper positionInvokeMserviceHelper = new PositionInvokeMserviceHelper();
            // Looks up the org as of the current time. The result map is keyed by the org id as a
            // string.
            Map<String, Map<String, Object>> adminOrg =
                positionInvokeMserviceHelper.adminOrgInfoQuery(Collections.singletonList(focusNodeId), new Date());
            if (!adminOrg.isEmpty()) {
                // The org is prefilled on the new bill only when its "isvirtualorg" value equals
                // "false". For a virtual org, the adminorg field is left unset.
                if (adminOrg.get(String.valueOf(focusNodeId)).get("isvirtualorg").equals("false")) {
                    showParameter.setCustomParam("adminorg", focusNodeId + "");
                }
            }
            // Falls back to "3" when the validation step did not supply a value.
            Object radiogroupfield = parameter.getOrDefault("radiogroupfield", "3");
            showParameter.setCustomParam("radiogroupfield", radiogroupfield);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 根据所选组织弹出岗位模板选择框
     *
     * @param focusNodeId 所选组织
     */
    private void showNewPositionTplPage(Long focusNodeId) {
        if (focusNodeId != null) {
            FormShowParameter showParameter = new FormShowParameter();
            // 打开模态框
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Passes the org id to the template-choice dialog, which is shown as a modal.
            showParameter.setFormId("homs_addpositiondialog");
            showParameter.setCustomParam("orgId", focusNodeId);
            this.getView().showForm(showParameter);
        }
    }
}

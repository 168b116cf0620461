/*
 * Shows, on a home-page card, how many enabled positions the current user may see, and opens the
 * position list when the card is clicked. The count is worked out in updateSelectPositionNumber,
 * both when the card is first bound and when the refresh button is clicked. It returns 0 unless
 * the user holds the checked permission on homs_positionhis. click sends each button key either to
 * that recount or to openPositionListPage.
 */
package kd.hr.homs.formplugin.web.position;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PermHelper;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;

/**
 * 岗位主页卡片插件，重写按钮的点击事件
 */
public class PositionHomePagePlugin extends GridCardPlugin implements ClickListener {
    private static final Log logger = LogFactory.getLog(PositionHomePagePlugin.class);
    private static final String ENTITY_NAME = "homs_positionhis";
    private static final String HOMS_POSITION_HIS_TREE = "homs_positionhistree";
    private static final String VECTORAP_UPDATE = "vectorap_update";
    private static final String SELECT_NUMBER = "select_number";
    private static final String SELECT_NAME = "select_name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The literal keys are the same strings as the VECTORAP_UPDATE, SELECT_NUMBER and
        // SELECT_NAME constants that click compares against, so a rename must change both places.
        this.addClickListeners("vectorap_update", "select_number","select_name");

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Counting before binding means the label already holds a number when the card is first
        // shown, not only after a refresh click.
        updateSelectPositionNumber();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object buttonObject = evt.getSource();
        // Sources that are not a Button are ignored, and so are Button keys other than the three
        // registered ones.
        if (buttonObject instanceof Button) {
            Button button = (Button) buttonObject;
            String buttonType = button.getKey();
            if (buttonType.equals(VECTORAP_UPDATE)) {
                updateSelectPositionNumber();
                return;
            } else if (buttonType.equals(SELECT_NUMBER) || buttonType.equals(SELECT_NAME)){
                openPositionListPage();
                return;
            }
        }
    }


    /**
     * 刷新有权限的启用岗位数量
     */
    private void updateSelectPositionNumber() {
        // The entry app id is read from the show parameter and then mapped to the app id used for
        // the permission check on homs_positionhis.
        String appId = getAppIdWithDealThirdApp(getView().getFormShowParameter(), ENTITY_NAME);
        boolean entityPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId,
                ENTITY_NAME, "47150e89000000ac");
        // The count starts at 0, so a user without the entity permission sees "0" and no count
        // query is run.
        Integer enablePositionCount = 0;
        if (entityPermission) {
            // The admin-org permission result is logged and then passed, with the HR permission
            // orgs for the same entity, to the repository, which limits the count to both.
            AuthorizedOrgResult permResult = PositionPermissionUtil.getHasPermAdminOrg(RequestContext.get().getCurrUserId());
            logger.info("PositionHomePagePlugin getAuthorizedAdminOrgs : " + permResult.isHasAllOrgPerm());
            HasPermOrgResult hrPermOrg = PermHelper.getHRPermOrg(ENTITY_NAME);
            enablePositionCount = PositionQueryRepository.getInstance().getAllEnablePositionCountByPerm(permResult,hrPermOrg);
        }
        // The label keyed select_number is also registered as a click target, so the displayed
        // number doubles as a link to the list.
        Label label = this.getView().getControl("select_number");
        label.setText(enablePositionCount.toString());
    }

    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    /**
     * 点击数字或者名称，打开岗位列表页面
     */
    private void openPositionListPage() {
        // 打开岗位主页动态列表
        ListShowParameter listShowParameter = new ListShowParameter();
        // The tree list form is opened in a new main tab, with homs_positionhis as the bill form
        // whose rows it lists.
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId(HOMS_POSITION_HIS_TREE);
        listShowParameter.setBillFormId(ENTITY_NAME);
        this.getView().showForm(listShowParameter);
    }


}

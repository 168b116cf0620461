/*
 * Shows on a portal card how many administrative organisations the current user may view, and
 * opens the org list on request. The count is made on bind and again when the refresh button is
 * clicked. It needs entity permission on "haos_adminorgdetail", then combines the user's permitted
 * admin orgs from the HR permission service with HR-cloud org permission. Matching orgs are looked
 * up in the current org structure and counted in the detail entity. Clicking "select_number" or
 * "select_name" opens the admin org list in a new main tab.
 */
package kd.hr.homs.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

public class AdminorgFastHomePagePlugin extends GridCardPlugin implements ClickListener {

    private static final Log logger = LogFactory.getLog(AdminorgFastHomePagePlugin.class);

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three keys go to click, which picks the action by key.
        this.addClickListeners(new String[]{"vectorap_update", "select_number", "select_name"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.updateSelectOrgNumber();
    }

    public void click(EventObject evt) {
        super.click(evt);
        // Only events whose source is a Button are handled; the key then chooses between
        // refreshing the count and opening the list.
        if (evt.getSource() instanceof Button) {
            Button button = (Button) evt.getSource();
            String buttonType = button.getKey();
            if (buttonType.equals("vectorap_update")) {
                this.updateSelectOrgNumber();
                return;
            }
            if (buttonType.equals("select_number")
                || buttonType.equals("select_name")) {
                this.openOrgListPage();
                return;
            }
        }
    }


    /**
     * 更新选中组织数量
     */
    private void updateSelectOrgNumber() {
        Long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        // The permission app id comes from the app the page was opened from, resolved for the
        // "haos_adminorgdetail" entity.
        String appId = this.getAppIdWithDealThirdApp(this.getView().getFormShowParameter(), "haos_adminorgdetail");
        // 校验是否有实体权限
        boolean entityPermission = PermissionServiceHelper.checkPermission(userId, appId, "haos_adminorgdetail", "47150e89000000ac");
        // The count stays 0 without entity permission, so the card shows "0" and no org query
        // runs.
        Integer orgNumber = 0;
        if (entityPermission) {
            String propKey = "boid";
            // With propKey "boid", the permitted orgs are returned as org boids, and the
            // struct-project parameter limits them to the admin org structure.
            AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[]{
                    userId, appId, "haos_adminorgdetail", permItemId, propKey,
                    HAOSPermUtils.getStructProjectCustomInParam(propKey, AdminOrgConstants.ADMINORG_STRUCT)});
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
            // 所有组织
            orgNumber = this.getAllOrgNumber(permResult, hrPermOrg);
        }
        Label label = this.getView().getControl("select_number");
        label.setText(orgNumber.toString());
    }

    /**
     * Returns 0 when no current root structure exists; otherwise it counts enabled, in-date detail
     * records of orgs inside the root's structure that pass both permission filters.
     */
    private int getAllOrgNumber(AuthorizedOrgResult permResult, HasPermOrgResult ODCOrgPermOrg) {
        // 查询组织架构是否存在
        HRBaseServiceHelper rootHeleper = new HRBaseServiceHelper("haos_adminorgstruct");
        // Looks for the current-version structure row of the platform root org; its long number
        // bounds the later structure search.
        QFilter rootQf = new QFilter("iscurrentversion", QCP.equals, '1');
        rootQf.and("adminorg", QCP.equals, PlatformRootUtils.getLongRootIdOfPlatform());
        rootQf.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        DynamicObject rootDy = rootHeleper.queryOne("structlongnumber", rootQf.toArray());
        if (rootDy == null)
            return 0;
        // 行政组织架构顶级编码
        String longnumber = rootDy.getString("structlongnumber");
        Date dateParam = new Date();
        // 当前生效、未生效
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, Arrays.asList("1", "2"));
        // 初始化完成
        dataStatusFilter.and(new QFilter("initstatus", QCP.equals, '2'));
        // The date filter keeps rows whose bsed is on or before now and bsled is on or after now.
        // The status filter ANDed onto it adds datastatus "1" or "2", initstatus '2' and
        // iscurrentversion "0".
        QFilter bsedFilter = new QFilter("bsed", QCP.less_than_or_equals, dateParam),
                bsledFilter = new QFilter("bsled", QCP.large_than_or_equals, dateParam);
        // 非当前版本
        dataStatusFilter.and(new QFilter("iscurrentversion", QCP.equals, "0"));
        bsedFilter.and(bsledFilter).and(dataStatusFilter);
        // 行政组织架构
        QFilter structQf = new QFilter("structlongnumber", QCP.like, "%" + longnumber + "%");
        structQf.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        // 行政组织查看权限数据
        if (!permResult.isHasAllOrgPerm()) {
            QFilter orgDilter = new QFilter("adminorg", QCP.in, permResult.getHasPermOrgs());
            structQf.and(bsedFilter).and(orgDilter);
        }
        // 人力云组织查看权限
        if (!ODCOrgPermOrg.hasAllOrgPerm()) {
            QFilter odcOrgFilter = new QFilter("adminorg.org", QCP.in, ODCOrgPermOrg.getHasPermOrgs());
            structQf.and(odcOrgFilter);
        }
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject[] structArr = structHelper.queryOriginalArray("adminorg", structQf.toArray());
        List<Long> orgBoids = new ArrayList<>(structArr.length);
        for (DynamicObject dynamicObject : structArr) {
            orgBoids.add(dynamicObject.getLong("adminorg"));
        }
        // The final count uses the same date and status filter again, plus enable '1'.
        QFilter orgQf = new QFilter("boid", QCP.in, orgBoids);
        orgQf.and(bsedFilter).and("enable", "=", '1');
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        int orgNumber = hrBaseServiceHelper.count("haos_adminorgdetail", orgQf.toArray());
        return orgNumber;
    }


    /**
     * 获取实体的权限应用ID
     */
    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        // Turns the entry app id from the show parameter into the app id used for the entity's
        // permission checks.
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }

    /**
     * 打开行政组织列表
     */
    private void openOrgListPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("haos_adminorglist");
        // The list uses the admin org bill form from AdminOrgHisDynKey.
        listShowParameter.setBillFormId(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        this.getView().showForm(listShowParameter);
    }
}

/*
 * Hosts a history-version browser for one administrative organization, named by the orgBoId custom
 * parameter: a custom control lists its versions and an embedded homs_adminorgdetailrevise page
 * shows the selected one. afterBindData checks permission, then setDataToPage loads the versions,
 * sets button visibility and either opens the embedded page or switches it to a version. Picks in
 * the control arrive through customEvent. The revise, save, cancel, refresh, reviserecord and
 * close operations are gated in beforeDoOperation and carried out on the embedded page in
 * afterDoOperation. The page cache carries shared state: orgId is the shown version and selectOrg
 * a pending pick, while initRevise and currentVersionId are read but never written in this class.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.TabOperateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.domain.service.orgfast.AdminOrgReviseService;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.repository.HOMSAdminOrgRepository;
import kd.hr.homs.common.model.OrgReviseRequest;
import kd.hr.homs.common.model.ReviseOrgInfoDto;

/**
 * 行政组织修订插件
 */
public class AdminorgRevisePlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Operation keys; save, cancel, revise and reviserecord are also the toolbar keys toggled with
     * setVisible, and cancel and close also serve as confirm callback ids.
     */
    private static final String SAVE_OP = "save";
    private static final String CANCEL_OP = "cancel";
    private static final String REVISE_OP = "revise";
    private static final String REVISE_RECORD_OP = "reviserecord";
    private static final String REFRESH_OP = "refresh";
    /**
     * Key of the version-list custom control; customEvent ignores events from any other key, and
     * changeSelect pushes data back to it.
     */
    private static final String CUSTOM_CONTROL_AP = "customcontrolap";
    /**
     * Custom parameter holding the business object id as a String; every use parses it with
     * Long.valueOf, so a missing or non-numeric value throws.
     */
    private static final String ORG_BO_ID = "orgBoId";
    /**
     * Page cache key for the id of the version shown in the embedded page, read back by
     * afterDoOperation and confirmCallBack.
     */
    private static final String ORG_ID = "orgId";
    private static final String BSED = "bsed";
    /**
     * Page cache key for a version picked while a discard confirm is pending, and also that
     * confirm's callback id.
     */
    private static final String SELECT_ORG = "selectOrg";
    private static final String CLOSE = "close";
    private static final String EXT_PARAMS = "extParams";

    /**
     * Without the query permission item it shows an error, hides both content panels and returns,
     * so neither the version list nor the embedded page is ever loaded.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        boolean hasSelectPermission = PermissionServiceHelper.checkPermission(userId, appId, "homs_adminorgdetailrevise", "47150e89000000ac");
        if (!hasSelectPermission) {
            getView().showErrorNotification(ResManager.loadKDString("无“历史记录查看”的“查询”权限，请联系管理员。",
                    "AdminorgRevisePlugin_3", "odc-homs-formplugin",
                    new Object[0]));
            this.getView().setVisible(false, "flexpanelap2", "left_flex");
            return;
        }
        // "init" never matches the "update" branch in setDataToPage, so the embedded page is
        // opened fresh.
        setDataToPage("init");
    }

    /**
     * Loads the org's history versions and shows one: eventName "update" with initRevise cached as
     * "1" switches the already open embedded page, any other case opens it anew. The version list
     * is then pushed to the control and the shown id cached.
     */
    private void setDataToPage(String eventName) {
        String orgBoIdStr = (String) this.getView().getFormShowParameter().getCustomParam(ORG_BO_ID);
        // Save and cancel are hidden because every load starts in view mode.
        this.getView().setVisible(false, CANCEL_OP, SAVE_OP);
        Long orgBoId = Long.valueOf(orgBoIdStr);
        AdminOrgReviseService adminOrgReviseService = new AdminOrgReviseService();
        //获取历史版本
        DynamicObject[] orgInfoDys = adminOrgReviseService.getHisVersions(orgBoId);

        // The first element returned by getHisVersions is the default version; an empty array
        // throws here.
        Long orgId = orgInfoDys[0].getLong("id");
        //打开时指定了版本则定位到该版本
        Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
        // A versionId of null or 0 is ignored; e.g. versionId 1001 shows version 1001 instead of
        // the first element's id.
        if (versionId != null && versionId != 0) {
            orgId = versionId;
        }
        //控制历史和当前版本修订和查看记录按钮
        setReviseButtonStatus(Long.valueOf(orgBoIdStr), orgId, false);
        //已进入修订页面时切换到所选版本,否则打开修订页面
        if (HRStringUtils.equals(eventName, "update") && HRStringUtils.equals(getView().getPageCache().get("initRevise"), "1")) {
            // Safe only because initRevise "1" means the embedded page already exists under the id
            // getInfoView builds.
            IFormView infoView = getInfoView();
            selectOrgToRevisePage(infoView, orgId);
        } else {
            openAdminorgDetailRevise(orgId, orgBoId, OperationStatus.VIEW);
        }
        //设置自定义控件的数据
        adminOrgReviseService.customControlData(orgInfoDys, String.valueOf(orgId), this.getView(), eventName, eventName);
        // Cached so later operations and confirm answers know which version to reload.
        this.getView().getPageCache().put("orgId", String.valueOf(orgId));
    }

    //获取修订信息页面
    private IFormView getInfoView() {
        // Built the same way as in openAdminorgDetailRevise, e.g. this page id "abc" gives
        // "homs_adminorgdetailrevise_abc"; the view is null until that page has been opened.
        String pageId = "homs_adminorgdetailrevise" + "_" + this.getView().getPageId();
        IFormView infoView = this.getView().getView(pageId);
        return infoView;
    }

    /**
     * Handles a version pick from the custom control: the JSON args are parsed into
     * OrgReviseRequest, an empty orgId is ignored, and nothing happens until initRevise is "1".
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getKey();
        if (!HRStringUtils.equals(key, CUSTOM_CONTROL_AP)) {
            return;
        }
        OrgReviseRequest orgReviseRequest = JSONObject.parseObject(evt.getEventArgs(), OrgReviseRequest.class);
        ReviseOrgInfoDto reviseOrgInfoDto = orgReviseRequest.getEventArgs();
        if (HRStringUtils.isEmpty(reviseOrgInfoDto.getOrgId())) {
            return;
        }
        Long orgId = Long.valueOf(reviseOrgInfoDto.getOrgId());
        //已进入到修订页面执行选择事件后操作
        if (HRStringUtils.equals(this.getView().getPageCache().get("initRevise"), "1")) {
            IFormView infoView = getInfoView();
            long userId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // The query permission item is checked again on each pick, hiding the panels and
            // stopping when it is missing.
            boolean hasSelectPermission = PermissionServiceHelper.checkPermission(userId, appId, "homs_adminorgdetailrevise", "47150e89000000ac");
            if (!hasSelectPermission) {
                getView().showErrorNotification(ResManager.loadKDString("无“历史记录查看”的“查询”权限，请联系管理员。",
                        "AdminorgRevisePlugin_3", "odc-homs-formplugin",
                        new Object[0]));
                this.getView().setVisible(false, "flexpanelap2", "left_flex");
                return;
            }
            //有未保存的更改时先询问
            getView().getPageCache().put(SELECT_ORG, String.valueOf(orgId));
            // closeConfirm returns true only when the embedded page has no unsaved changes;
            // otherwise the switch waits for confirmCallBack.
            if (closeConfirm(infoView, SELECT_ORG)) {
                selectOrgToRevisePage(infoView, orgId);
                this.getView().getPageCache().put("orgId", String.valueOf(orgId));
            }
        }
    }

    //选择自选项时调用自定义控件状态修改
    private void changeSelect(Boolean changeselect) {
        // Sends a "select" event with a changeselect flag: true when a switch goes ahead, false
        // when the user keeps editing instead.
        CustomControl customcontrol = this.getView().getControl(CUSTOM_CONTROL_AP);
        Map<String, Object> resultMap = Maps.newHashMap();
        Map<String, Object> dataMap = Maps.newHashMap();
        dataMap.put("changeselect", changeselect);
        resultMap.put("data", dataMap);
        resultMap.put("code", "200");
        resultMap.put("errorMessage", "");
        resultMap.put("eventName", "select");
        resultMap.put("eventStatus", "update");
        resultMap.put("time", System.currentTimeMillis());
        customcontrol.setData(resultMap);
    }

    /**
     * Gates operations before they run: revise and save need one permission item plus a data rule
     * match on this business object, reviserecord needs another item plus its data rule; any
     * failure shows an error and cancels. Revise and save are further cancelled when the cached
     * current version has changed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        Long orgBoId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam(ORG_BO_ID));
        // Restricts the data rule check to this single business object id.
        QFilter authQf = new QFilter("id", "in", new Long[]{orgBoId});
        //按钮权限校验
        if (HRStringUtils.equals(operateKey, REVISE_OP) || HRStringUtils.equals(operateKey, SAVE_OP)) {
            //修订按钮权限校验
            boolean hasRevisePermission = PermissionServiceHelper.checkPermission(userId, appId, "homs_adminorgdetailrevise", "37LU0YWHT9+2");
            if (!hasRevisePermission) {
                getView().showErrorNotification(ResManager.loadKDString("无“历史记录查看”的“组织修订”权限，请联系管理员。",
                        "AdminorgRevisePlugin_2", "odc-homs-formplugin",
                        new Object[0]));
                args.setCancel(Boolean.TRUE);
            } else {
                //修订按钮数据规则校验
                Map<Object, Boolean> authMap = (Map) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "matchDataRule",
                        new Object[]{userId, appId, "homs_adminorgdetailrevise", "37LU0YWHT9+2", new QFilter[]{authQf}, new HashMap<>()});
                // Only an explicit false for orgBoId cancels; an id absent from the returned map
                // lets the operation run.
                if (authMap.containsKey(orgBoId)) {
                    if (!authMap.get(orgBoId)) {
                        getView().showErrorNotification(ResManager.loadKDString("无“历史记录查看”的“组织修订”数据规则权限，请联系管理员。",
                                "AdminorgRevisePlugin_4", "odc-homs-formplugin",
                                new Object[0]));
                        args.setCancel(Boolean.TRUE);
                    }
                }
            }
        } else if (HRStringUtils.equals(operateKey, REVISE_RECORD_OP)) {
            //查看修订日志权限校验
            boolean hasSelectPermission = PermissionServiceHelper.checkPermission(userId, appId, "homs_adminorgdetailrevise", "37LU1RS4KXOK");
            if (!hasSelectPermission) {
                getView().showErrorNotification(ResManager.loadKDString("无“历史记录查看”的“查看修订日志”权限，请联系管理员。",
                        "AdminorgRevisePlugin_6", "odc-homs-formplugin",
                        new Object[0]));
                args.setCancel(Boolean.TRUE);
            } else {
                //查看修订日志数据规则校验
                Map<Object, Boolean> authMap = (Map) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "matchDataRule",
                        new Object[]{userId, appId, "homs_adminorgdetailrevise", "37LU1RS4KXOK", new QFilter[]{authQf}, new HashMap<>()});
                if (authMap.containsKey(orgBoId)) {
                    if (!authMap.get(orgBoId)) {
                        getView().showErrorNotification(ResManager.loadKDString("无“历史记录查看”的“查看修订日志”数据规则权限，请联系管理员。",
                                "AdminorgRevisePlugin_7", "odc-homs-formplugin",
                                new Object[0]));
                        args.setCancel(Boolean.TRUE);
                    }
                }
            }

        }
        //组织已变更时阻断操作
        if (HRStringUtils.equals(operateKey, REVISE_OP) || HRStringUtils.equals(operateKey, SAVE_OP)) {
            // When currentVersionId is not cached the staleness check is skipped.
            String currentVersionId = getView().getPageCache().get("currentVersionId");
            if (!HRStringUtils.isEmpty(currentVersionId)) {
                DynamicObject hisAdminFromDb = AdminOrgFastChgHelper.getOrgDyById(Long.valueOf(currentVersionId));
                if (hisAdminFromDb != null) {
                    String dataStatus = hisAdminFromDb.getString("datastatus");
                    // Any datastatus other than "1" cancels with a tip naming the org and asking
                    // for a refresh; a record that is not found does not cancel.
                    if (!"1".equals(dataStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("“%s”已被更改，您需要重新刷新，基于该组织的最新信息进行操作。",
                                "AdminorgRevisePlugin_8", "odc-homs-formplugin",
                                new Object[]{hisAdminFromDb.getString("name")}));
                        args.setCancel(Boolean.TRUE);
                    }
                }
            }
        }

    }


    /**
     * Carries out each operation on the embedded page after it ran, using the cached orgId as the
     * shown version.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        IFormView infoView = getInfoView();
        // The embedded page is absent when afterBindData stopped on missing permission; then only
        // close has an effect.
        if (infoView == null || infoView.getFormShowParameter() == null) {
            if (HRStringUtils.equals(operateKey, CLOSE)) {
                this.getView().close();
            }
            return;
        }
        BaseShowParameter baseShowParameter = (BaseShowParameter) infoView.getFormShowParameter();
        String orgIdStr = this.getView().getPageCache().get(ORG_ID);
        Long orgId = Long.valueOf(orgIdStr);
        String orgBoIdStr = (String) this.getView().getFormShowParameter().getCustomParam(ORG_BO_ID);
        Long orgBoId = Long.valueOf(orgBoIdStr);
        switch (operateKey) {
            case REVISE_OP:
                // Edit mode starts only when checkReviseBefore returns true; the toolbar swaps
                // revise and log for save and cancel, and the embedded page reloads the same
                // version in edit status.
                if (AdminOrgFastChgHelper.checkReviseBefore(this.getView(), orgBoId, orgId)) {
                    this.getView().setVisible(true, SAVE_OP, CANCEL_OP);
                    this.getView().setVisible(false, REVISE_OP, REVISE_RECORD_OP);
                    infoView.setStatus(OperationStatus.EDIT);
                    baseShowParameter.setPkId(orgId);
                    infoView.getModel().setValue("id", orgId);
                    infoView.invokeOperation(REFRESH_OP);
                    // Needed after each change to infoView so the client receives the embedded
                    // page's updates made from this plugin.
                    this.getView().sendFormAction(infoView);
                }
                break;
            case SAVE_OP:
                OperateOption option = OperateOption.create();
                // A fresh OperateOption is passed so the save can return the new version's id
                // through its newOrgIdStr variable, read below.
                OperationResult operationResult = infoView.invokeOperation(SAVE_OP, option);
                if (operationResult.isSuccess()) {
                    this.getView().setVisible(false, SAVE_OP, CANCEL_OP);
                    this.getView().setVisible(true, REVISE_OP, REVISE_RECORD_OP);
                    infoView.setStatus(OperationStatus.VIEW);
                    // Clearing the changed flag keeps closeConfirm from asking about edits that
                    // were just saved.
                    infoView.getModel().setDataChanged(false);
                    //获取新版本Id刷新组织信息表格数据
                    String newOrgIdStr = option.getVariableValue("newOrgIdStr");
                    // Long.valueOf throws if the save did not set newOrgIdStr.
                    orgId = Long.valueOf(newOrgIdStr);
                    this.getView().getPageCache().put(ORG_ID, String.valueOf(orgId));
                    AdminOrgReviseService adminOrgReviseService = new AdminOrgReviseService();
                    // Versions are reloaded so the control's list includes the new version,
                    // selected through the "update" event.
                    DynamicObject[] orgInfoDys = adminOrgReviseService.getHisVersions(orgBoId);
                    adminOrgReviseService.customControlData(orgInfoDys, String.valueOf(orgId), this.getView(), "update", "update");
                    ((BaseShowParameter) infoView.getFormShowParameter()).setPkId(orgId);
                    infoView.getModel().setValue("id", orgId);
                    infoView.invokeOperation(REFRESH_OP);
                    // 重置页签名称
                    String caption = String.format(ResManager.loadKDString("行政组织-%s", "FastAdminOrgInfoChange_1", "odc-homs-business", new Object[0]), this.getView().getPageCache().get("name"));
                    IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                    parentView.getControl("_submaintab_");
                    TabOperateUtils.refreshTabName(this.getView(), caption);

                }
                // Sent whether or not the save succeeded.
                this.getView().sendFormAction(infoView);
                break;
            case REFRESH_OP:
                //刷新到原始数据
                if (HRStringUtils.equals(getView().getPageCache().get("initRevise"), "1")) {
                    setDataToPage("update");
                }
                break;
            case CANCEL_OP:
                // With no unsaved changes, cancel returns to view mode at once; otherwise
                // confirmCallBack does it when the user answers Yes.
                if (closeConfirm(infoView, CANCEL_OP)) {
                    setRevisePageView(infoView, baseShowParameter, orgId);
                }
                break;
            case REVISE_RECORD_OP:
                String orgBoIdStr1 = (String) this.getView().getFormShowParameter().getCustomParam(ORG_BO_ID);
                // Opens the revise log page filtered to this single business object.
                AdminOrgFastChgHelper.showLogPage("homs_reviseorglog", this.getView(), Collections.singletonList(Long.valueOf(orgBoIdStr1)), "adminorgbo", "adminorgbo.org");
                break;
            case CLOSE:
                // As with cancel, unsaved changes defer closing to confirmCallBack.
                if (closeConfirm(infoView, CLOSE)) {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the discard confirm raised by closeConfirm, whose callback id names the pending
     * action. Yes carries it out: cancel reloads the cached version in view mode, selectOrg
     * switches to the stored pick, close closes the page.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        IFormView infoView = getInfoView();
        BaseShowParameter baseShowParameter = (BaseShowParameter) infoView.getFormShowParameter();
        String orgIdStr = this.getView().getPageCache().get(ORG_ID);
        Long orgId = Long.valueOf(orgIdStr);
        if (event.getResult() == MessageBoxResult.Yes) {
            if (actionId.equals(CANCEL_OP)) {
                setRevisePageView(infoView, baseShowParameter, orgId);
            } else if (actionId.equals(SELECT_ORG)) {
                Long newOrgId = Long.valueOf(this.getView().getPageCache().get(SELECT_ORG));
                selectOrgToRevisePage(infoView, newOrgId);
            } else if (actionId.equals(CLOSE)) {
                this.getView().close();
            }
        } else {
            // Declining a pick resets the control with changeSelect(false) and keeps the cached
            // orgId, so the edited version stays shown.
            if (actionId.equals(SELECT_ORG)) {
                changeSelect(false);
                this.getView().getPageCache().put(ORG_ID, String.valueOf(orgId));
            }
        }
    }

    //设置到修订页面的样式
    private void setRevisePageView(IFormView infoView, BaseShowParameter baseShowParameter, Long orgId) {
        this.getView().setVisible(false, SAVE_OP, CANCEL_OP);
        this.getView().setVisible(true, REVISE_OP, REVISE_RECORD_OP);
        baseShowParameter.setPkId(orgId);
        infoView.getModel().setValue("id", orgId);
        infoView.setStatus(OperationStatus.VIEW);
        infoView.invokeOperation(REFRESH_OP);
        this.getView().sendFormAction(infoView);
    }

    //选择自选项时组织变更调用方法
    private void selectOrgToRevisePage(IFormView infoView, Long orgId) {
        // Tells the control the selection went ahead before the embedded page is switched.
        changeSelect(true);
        BaseShowParameter baseShowParameter = (BaseShowParameter) infoView.getFormShowParameter();
        this.getView().setVisible(false, SAVE_OP, CANCEL_OP);
        String orgBoIdStr = (String) this.getView().getFormShowParameter().getCustomParam(ORG_BO_ID);
        //控制历史和当前版本修订和查看记录按钮
        setReviseButtonStatus(Long.valueOf(orgBoIdStr), orgId, true);
        baseShowParameter.setPkId(orgId);
        // The flag is re-sent on each switch because the embedded page may show the current or a
        // history version.
        if (isCurrentVersion(orgId, Long.valueOf(orgBoIdStr))) {
            baseShowParameter.setCustomParam("isCurrentVersion", true);
        } else {
            baseShowParameter.setCustomParam("isCurrentVersion", false);
        }
        infoView.getModel().setValue("id", orgId);
        infoView.setStatus(OperationStatus.VIEW);
        infoView.invokeOperation(REFRESH_OP);
        this.getView().sendFormAction(infoView);
        // Cached last so later operations act on the newly shown version.
        this.getView().getPageCache().put(ORG_ID, String.valueOf(orgId));
    }

    //打开修订页面
    private void openAdminorgDetailRevise(Long orgId, Long orgBoId, OperationStatus status) {
        // Opens the detail page inside the revise_info container, with a page id derived from this
        // page so getInfoView can find it again.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("revise_info");
        formShowParameter.setFormId("homs_adminorgdetailrevise");
        formShowParameter.setPageId("homs_adminorgdetailrevise" + "_" + this.getView().getPageId());
        formShowParameter.setPkId(orgId);
        formShowParameter.setCustomParam("fromPage", "page_custom_param");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        if (isCurrentVersion(orgId, orgBoId)) {
            formShowParameter.setCustomParam("isCurrentVersion", true);
        } else {
            formShowParameter.setCustomParam("isCurrentVersion", false);
        }
        formShowParameter.setStatus(status);
        this.getView().showForm(formShowParameter);
    }

    //判断所选版本是否为当前版本
    private boolean isCurrentVersion(Long orgId, Long orgBoId) {
        // Current means the haos_adminorgdetail record with id orgBoId has sourcevid equal to
        // orgId; e.g. orgBoId 10 with sourcevid 1001 makes 1001 current and 1000 not. No record
        // gives false.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject currentVersion = hrBaseServiceHelper.queryOne("id,sourcevid", orgBoId);
        if (currentVersion != null && orgId.equals(currentVersion.getLong("sourcevid"))) {
            return true;
        } else {
            return false;
        }
    }

    // 控制修订和查看记录按钮显示
    private void setReviseButtonStatus(Long orgBoId, Long orgId, boolean hisVersion) {
        //查询历史和当前版本组织状态
        DynamicObject orgDy = HOMSAdminOrgRepository.getInstance().getOrgDyByBoId(orgBoId);
        // For the current version, revise is hidden only when the business object's enable is "0",
        // and the log button is shown in both cases.
        if (!hisVersion) {
            if (orgDy != null && HRStringUtils.equals(orgDy.getString("enable"), "0")) {
                this.getView().setVisible(false, REVISE_OP);
                this.getView().setVisible(true, REVISE_RECORD_OP);
            } else {
                this.getView().setVisible(true, REVISE_OP, REVISE_RECORD_OP);
            }
        } else {
            // For a history version, visibility changes only when the business object's enable is
            // "1"; otherwise the buttons keep their earlier state.
            if (orgDy != null && HRStringUtils.equals(orgDy.getString("enable"), "1")) {
                DynamicObject hisOrgDy = HOMSAdminOrgRepository.getInstance().getOrgDyById(orgId);
                // A history version whose own enable is "0" hides revise but keeps the log button.
                if (hisOrgDy != null && HRStringUtils.equals(hisOrgDy.getString("enable"), "0")) {
                    this.getView().setVisible(false, REVISE_OP);
                    this.getView().setVisible(true, REVISE_RECORD_OP);
                } else {
                    this.getView().setVisible(true, REVISE_OP, REVISE_RECORD_OP);
                }
            }
        }
    }

    /**
     * 关闭询问
     *
     * @param infoView 修订信息页面
     * @param callBackId 确认框回调标识
     * @return 是否可关闭
     */
    private boolean closeConfirm(IFormView infoView, String callBackId) {
        // With unsaved changes it shows an OK/Cancel confirm relabelled to return to editing or
        // exit, listing the changes, and returns false so the caller waits; the
        // ConfirmCallBackListener routes the answer to confirmCallBack with callBackId.
        if (infoView.getModel().getDataChanged()) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callBackId, this);
            // Button labels are keyed by MessageBoxResult value, so Cancel and Yes map to the two
            // custom captions.
            Map<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "BillView_0", "bos-form-mvc", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "BillView_1", "bos-form-mvc", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。",
                    "AdminorgRevisePlugin_0", "odc-homs-formplugin",
                    new Object[0]), infoView.getModel().getChangeDesc(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, btnNameMaps);
            return false;
        }
        // Nothing changed, so the caller may act immediately.
        return true;
    }

}

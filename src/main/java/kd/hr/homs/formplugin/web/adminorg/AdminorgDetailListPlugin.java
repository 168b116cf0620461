/*
 * Backs the administrative organization list: it checks and launches add, move-under-new-parent,
 * info-change, stop, enable, revise and charge-person actions, and fills extra columns on export.
 * Platform operations arrive first in beforeDoOperation, and only after one succeeds does
 * afterDoOperation send its key to a check method, which either opens a helper page or shows a tip
 * or confirm dialog. The stop and enable checks collect failed organizations in a Notification and
 * drop them from the selection. When several organizations were chosen, the remaining ids go into
 * the confirm dialog as a comma-joined string, which confirmCallBack reads back to open the page.
 * Page-cache keys such as master_org, perm_org_result_withsub and the save markers are read here
 * but never written.
 */
package kd.hr.homs.formplugin.web.adminorg;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.rpc.HRCSRPCServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 行政组织列表插件
 */
public class AdminorgDetailListPlugin extends HRDataBaseList implements ClickListener {

    /**
     * Cancels the operation when OrgChgUtil.checkRootInit returns false for this view. For the two
     * charge-person import keys it opens the page itself and cancels, so the platform runs no
     * operation of its own.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        boolean rootInit = OrgChgUtil.checkRootInit(this.getView());
        // No return follows this cancel, so the import branches below still open their pages
        // whatever the root check returned.
        if (!rootInit) {
            args.setCancel(true);
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //导入机构负责人设置
        if ("importchargeperson".equals(operateKey)) {
            AdminOrgFastChgHelper.showChargePersonImportPage(this);
            args.setCancel(true);
        }
        //导入机构负责人设置日志
        else if ("importdetailchargeperson".equals(operateKey)) {
            AdminOrgFastChgHelper.showChargePersonImportDetail(this);
            args.setCancel(true);
        }
    }

    /**
     * Follow-up pages open only when the operation result exists and reports success; a null
     * result or a failed operation leaves the list unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String opKey = eventArgs.getOperateKey();
        if (eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
            this.openOperationPage(opKey);
        }
    }

    /**
     * 行政组织列表的新增、停用、启用、信息变更操作在前置校验通过后打开界面
     *
     * @param opKey
     */
    private void openOperationPage(String opKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Each selected row's primary key is cast to Long and treated as a boid when the
        // organization rows are loaded below.
        List<Long> orgBoList = selectedRows.stream().map(org -> (Long) org.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = AdOrgRepository.getInstance().queryOrgInfoByBoId("id,boid,sourcevid,name,parentorg,enable,structlongnumber", orgBoList);
        // Holds the sourcevid of each loaded row, in query order; these ids, not the boids, go to
        // the stop, enable, revise and log pages.
        List<Long> orgLists = Arrays.asList(dynamicObjects).stream().map(org -> org.getLong("sourcevid")).collect(Collectors.toList());
        switch (opKey) {
            //新增组织
            case "addnew":
                checkAddOrg();
                break;
            //调整上级
            case "parentchg":
                // checkOrgParentChg rejects a multi-row selection, so element 0 is the single
                // chosen organization once it passes.
                if (checkOrgParentChg(dynamicObjects)) {
                    AdminOrgFastChgHelper.openChgParentBillPage(this.getView(), dynamicObjects[0].getLong("sourcevid"), dynamicObjects[0].getString("name"));
                }
                break;
            //信息变更
            case "infochg":
                if (this.checkOrgInfoChg(dynamicObjects)) {
                    AdminOrgFastChgHelper.showChangeInfoPage(this, dynamicObjects);
                }
                break;
            //停用
            case "stopuse":
                if (this.checkOrgStopUse(orgLists)) {
                    AdminOrgFastChgHelper.showDisableInfoPage(this, orgLists);
                }
                break;
            //启用
            case "enableuse":
                if (this.checkOrgEnable(orgLists)) {
                    AdminOrgFastChgHelper.showEnableInfoPage(this, orgLists);
                }
                break;
            //设置机构负责人
            case "showchargeperson":
                // Only the first selected boid is used for the charge-person page.
                AdminOrgFastChgHelper.showDeptLeaderSet(this, orgBoList.get(0));
                break;
            case "revise"://订正
                // The revise check gets every loaded row, but the page opens for the first
                // sourcevid and name only.
                if (AdminOrgFastChgHelper.listCheckRevise(getView(), dynamicObjects)) {
                    AdminOrgFastChgHelper.showRevisePage(this, orgLists.get(0), dynamicObjects[0].getString("name"));
                }
                break;
            //导入机构负责人设置
            case "importchargeperson":
                AdminOrgFastChgHelper.showChargePersonImportPage(this);
                break;
            //机构负责人设置日志
            case "viewchargepersonlog":
                // The log page is filtered by the selected sourcevid list through the adminorg.id
                // and adminorg.org fields.
                AdminOrgFastChgHelper.showLogPage("hrpi_chargepersonlog", this.getView(), orgLists, "adminorg.id", "adminorg.org");
                break;
            //操作说明
            case "operate_steps":
                AdminOrgFastChgHelper.showOperateStepsPage(this.getView());
                break;
            default:
                break;
        }

    }

    /**
     * 新增下级组织
     */
    private void checkAddOrg() {
        // Works from the tree's focused node, not from the list selection. With no focused node it
        // opens a top-level add page; otherwise it stops if the current version of the node's boid
        // is disabled, or if that version is flagged as about to be disabled and the system
        // parameter forbids changes, and only then opens the add page.
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        TreeView orgTree = this.getView().getControl("treeview");
        Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
        if (focusNode == null) {
            beforeTreeOpenAddOrgPage();
            return;
        }
        // The tree stores node ids as strings, so the id is parsed to Long before being used as
        // the primary key.
        Long orgid = Long.valueOf((String) focusNode.get("id"));
        DynamicObject orgDy = orgHelper.queryOne("id,org,boid,adminorgtype.adminorgtypestd.id,sourcevid,name", orgid);

        //如果当前组织是停用,则提示'‘组织名称’已停用，不能在该组织下新增组织。‘
        QFilter qFilter = new QFilter("boid", "=", orgDy.getLong("boid"));
        qFilter.and("iscurrentversion", "=", '1');
        qFilter.and("enable", "=", "0");
        // Despite its name, orgEnable is true when a current version with enable "0" exists,
        // meaning the focused organization is stopped.
        boolean orgEnable = orgHelper.isExists(qFilter);
        if (orgEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("“%s”已停用，不能在该组织下新增组织。", "AdminorgFastChgPlugin_22", "odc-homs-formplugin",
                    new Object[]{orgDy.get("name")}));
            return;
        }
        // 上级组织不启用新增且存在停用属性
        qFilter = new QFilter("boid", "=", orgDy.getLong("boid"));
        qFilter.and("iscurrentversion", "=", '1');
        qFilter.and("enable", "=", "1");
        DynamicObject parentOrg = orgHelper.loadDynamicObject(qFilter);
        // Blocks only when both hold: the parameter read for the organization's managing org
        // (org.id) returns false, and the current version has tobedisableflag set. The tip is the
        // first prompt text, with the organization name filled in.
        if (!SystemParamHelper.getAllowTobeDisableChg(parentOrg.getLong("org.id")) && parentOrg.getBoolean("tobedisableflag")) {
            List<String> tipList = HRCSRPCServiceHelper.queryPromptForString(this.getView(), "homs_adminorgdetail", "promptadd");
            this.getView().showTipNotification(String.format(tipList.get(0), parentOrg.getString("name")));
            return;
        }
        this.openAddOrgPage(orgDy);


    }

    /**
     * 信息变更
     *
     * @param dynamicObjects
     */
    private boolean checkOrgInfoChg(DynamicObject[] dynamicObjects) {
        // Info change takes exactly one row; with a single row, its sourcevid goes to the helper
        // check with false as the last argument.
        if (dynamicObjects.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "AdminorgDetailListPlugin_10", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        Long orgId = dynamicObjects[0].getLong("sourcevid");
        return AdminOrgFastChgHelper.checkInfoChgBefore(this.getView(), orgId, false);
    }

    /**
     * 弹框确认
     *
     * @param event 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Both the stop and enable confirm dialogs go to one handler, which uses the callback id
        // to pick the page; other callback ids are ignored.
        super.confirmCallBack(event);
        int result = event.getResult().getValue();
        String customVaule = event.getCustomVaule();
        switch (event.getCallBackId()) {
            case "checkOrgStopUse":
            case "checkOrgEnable":
                afterConfirmStopUse(result, customVaule, event.getCallBackId());
                break;
            default:
                break;
        }
    }

    /**
     * Only a result equal to MessageBoxResult.Yes proceeds. customVaule is the comma-joined id
     * list of organizations that passed the checks; blank pieces are skipped and the rest are
     * trimmed and parsed, so "101,,102 " gives [101, 102].
     */
    private void afterConfirmStopUse(int result, String customVaule, String callBackId) {
        if (result == MessageBoxResult.Yes.getValue()) {
            List<Long> orgIds = Arrays.asList(customVaule.split(","))
                    .stream()
                    .filter(s -> !StringUtils.isBlank(s))
                    .map(l -> Long.parseLong(l.trim()))
                    .collect(Collectors.toList());
            // If every selected organization failed, the joined value is empty, the list stays
            // empty and no page opens.
            if (orgIds.size() == 0) {
                return;
            }
            switch (callBackId) {
                case "checkOrgStopUse":
                    AdminOrgFastChgHelper.showDisableInfoPage(this, orgIds);
                    break;
                case "checkOrgEnable":
                    AdminOrgFastChgHelper.showEnableInfoPage(this, orgIds);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only for a single row that the user has data scope over, that is not the root,
     * is enabled, passes the bill-status check and has no running task. Checks run in that order,
     * and the first failure shows its tip or leaves the helper's result and returns false.
     */
    private boolean checkOrgParentChg(DynamicObject[] dynamicObjects) {
        if (dynamicObjects.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "AdminorgDetailListPlugin_0", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        DynamicObject orgDy = dynamicObjects[0];
        //授权组织
        String orgResultString = getPageCache().get("perm_org_result_withsub");
        if(HRStringUtils.isEmpty(orgResultString)) {
            AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(this.getView());
            List<Long> hasPermOrgs = orgAuth.getHasPermOrgs();
            // A null permitted-org list is treated as no restriction, the same as full permission.
            if (!orgAuth.isHasAllOrgPerm() && Objects.nonNull(orgAuth.getHasPermOrgs())) {
                if (!hasPermOrgs.contains(Long.valueOf(orgDy.getLong("boid")))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("没有行政组织“%s”数据范围权限。", "AdminorgDetailListPlugin_26", "odc-homs-formplugin", new Object[0]), orgDy.getString("name")));
                    return false;
                }
            }
        }else{
            AuthorizedOrgResultWithSub authorizedOrgResultWithSub = SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
            if(!authorizedOrgResultWithSub.isHasAllOrgPerm()) {
                String curStructLongNumber = orgDy.getString("structlongnumber");
                List<OrgSubInfo> permOrgWithSubList = authorizedOrgResultWithSub.getHasPermOrgsWithSub();
                boolean isNotHadPerm = false;
                // The loop stops at the first grant that matches, where a match is an equal long
                // number or a containsSub grant whose number appears inside the current one.
                // Otherwise isNotHadPerm ends true. An empty grant list leaves it false, so the
                // check passes.
                for(OrgSubInfo orgSubInfo : permOrgWithSubList){
                    String longStructNumber = orgSubInfo.getLongStructNumber();
                    // 如果当前对象属于授权组织的子级或授权组织本身，则有权限，进行下一步校验
                    if(longStructNumber.equals(curStructLongNumber) || (orgSubInfo.isContainsSub() && curStructLongNumber.contains(longStructNumber))){
                        isNotHadPerm = false;
                        break;
                    }else{
                        isNotHadPerm = true;
                    }
                }
                if(isNotHadPerm){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("没有行政组织“%s”数据范围权限。", "AdminorgDetailListPlugin_26", "odc-homs-formplugin", new Object[0]),orgDy.getString("name")));
                    return false;
                }
            }
        }

        //不可选择根组织
        if (orgDy.getDynamicObject("parentorg") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不能对根组织进行“调整上级”。", "AdminorgDetailListPlugin_1", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        //组织已停用
        if (HRStringUtils.equals(orgDy.getString("enable"), "0")) {
            this.getView().showTipNotification(ResManager.loadKDString("组织已停用，不能进行“调整上级”的操作。", "AdminorgDetailListPlugin_2", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        //调整上级单必须审核通过
        if (!AdminOrgFastChgHelper.checkOrgBillStatus(orgDy.getLong("boid"), this.getView())) {
            return false;
        }
        //检测当前组织是否存在正在执行中的任务
        if (!AdminOrgFastChgHelper.checkOrgOperateTask(Collections.singletonList(orgDy.getLong("boid")), this.getView(), true)) {
            return false;
        }

        return true;
    }

    /**
     * 关闭回调
     *
     * @param event 回调事件
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Closing the add page returns action "addnew". If the page cache holds
        // lastTimeAddEntryId, addnew runs again, so the user can keep adding one organization
        // after another.
        super.closedCallBack(event);
        String action = event.getActionId();
        // 如果新增完成再新增下一条
        if (action.equals("addnew")) {
            if (this.getView().getPageCache().get("lastTimeAddEntryId") != null) {
                this.getView().invokeOperation("addnew");
            }
        } else if ("stopuse_callback".equals(action) || "infochg_callback".equals(action) || "enable_callback".equals(action)) {
            IPageCache pageCache = getPageCache();
            // The list is refreshed after a stop or info-change page only when its save marker is
            // in the page cache; an enable callback always refreshes.
            if (pageCache.get("fastChgInfo_save") != null || pageCache.get("fastOrgDisable_save") != null || "enable_callback".equals(action)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 所属公司过滤
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The belongcompany.name filter picker lists only organizations whose standard type id is
        // 1010 or 1020.
        if ("belongcompany.name".equals(args.getFieldName())) {
            args.addCustomQFilter(new QFilter("adminorgtype.adminorgtypestd.id", "in", Arrays.asList(1010L, 1020L)));
        }
    }

    /**
     * 新增行政组织
     *
     * @param orgDy
     */
    private void openAddOrgPage(DynamicObject orgDy) {
        //当前行政组织boid
        Long parentBoId = orgDy.getLong("boid");
        //获取当前行政组织类型I
        long adminOrgTypeStdId = orgDy.getLong("adminorgtype.adminorgtypestd.id");
        // The new child's type comes from the parent's type: a parent of 1010 gives 1020, and any
        // other parent type gives 1040.
        adminOrgTypeStdId = adminOrgTypeStdId == 1010L ? 1020L : 1040L;

        // 上级行政组织的上级不在当前构架下
        if (adminOrgTypeStdId != 1040L) {
            HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // The filter matches the row whose id equals the parent's boid.
            QFilter filter = new QFilter("id", "=", parentBoId);
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg();
            if (!hrPermOrg.hasAllOrgPerm()) {
                QFilter BaseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", hrPermOrg.getHasPermOrgs());
                filter.and(BaseDataFilter);
            }
            AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuth("homs_adminorgdetail", "boid");
            if (permResult != null && !permResult.isHasAllOrgPerm()) {
                QFilter authFilter = new QFilter("boid", "in", permResult.getHasPermOrgs());
                filter.and(authFilter);
            }
            boolean exists = orgHelper.isExists(filter.toArray());
            adminOrgTypeStdId = exists ? adminOrgTypeStdId : 1040L;
        }

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("homs_orgfastchgadd");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //组织类型-用于判断政府或企业
        formShowParameter.setCustomParam("adminOrgTypeStdId", String.valueOf(adminOrgTypeStdId));
        TreeView orgTree = this.getView().getControl("treeview");
        Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
        // The parent is passed as its sourcevid string, while master_org is set separately by
        // toAddPageSetOrg.
        formShowParameter.setCustomParam("parentorg", String.valueOf(orgDy.getLong("sourcevid")));
        // The "addnew" action id on this close callback is what closedCallBack checks to chain the
        // next add.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "addnew"));
        //新增打开页面带出管理组织
        toAddPageSetOrg(focusNode, formShowParameter);
        this.getView().showForm(formShowParameter);

    }

    /**
     * 新增打开页面带出管理组织
     *
     * @param focusNode
     * @param formShowParameter
     */
    private void toAddPageSetOrg(Map<String, Object> focusNode, BillShowParameter formShowParameter) {
        // The master_org parameter is the parent's own org.id when the user has full permission or
        // the parent's boid is among the permitted orgs. Otherwise it falls back to the master_org
        // value in the page cache.
        HRBaseServiceHelper parentOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject parentOrg = parentOrgHelper.queryOne("id,boid,org", Long.valueOf(focusNode.get("id").toString()));
        AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(this.getView());
        if (orgAuth.isHasAllOrgPerm()) {
            formShowParameter.setCustomParam("master_org", String.valueOf(parentOrg.getLong("org.id")));
        } else {
            Set<Long> authIdSet = new HashSet<>(orgAuth.getHasPermOrgs());
            if (authIdSet.contains(parentOrg.get("boid"))) {
                formShowParameter.setCustomParam("master_org", String.valueOf(parentOrg.getLong("org.id")));
            } else {
                formShowParameter.setCustomParam("master_org", getView().getPageCache().get("master_org"));
            }
        }
    }

    /**
     * 停用行政组织
     */
    private boolean checkOrgStopUse(List<Long> orgIds) {
        // Runs these checks in order: not empty, no running task, no root, the stop permission,
        // and a single managing org. Any failure shows a tip and returns false. Four further
        // checks then collect failures, and failed ids are removed from the caller's orgIds list.
        // It returns true only when nothing was flagged and no on-duty-staff warning is pending.
        if (orgIds.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要停用的组织。", "AdminorgDetailListPlugin_4", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        //检测所选组织是否存在正在执行中的任务
        if (!AdminOrgFastChgHelper.checkOrgOperateTask(orgIds, this.getView(), false)) {
            return false;
        }
        //存在根组织
        List<Long> paramList = new ArrayList<>(orgIds);
        AtomicBoolean isRootId = new AtomicBoolean(false);
        // The helper reports a root among the ids through the AtomicBoolean; its return value is
        // not used.
        AdminOrgBatchChartHelper.queryAdminOrgByOrgIdSet(new HashSet<>(orgIds), isRootId);
        if (isRootId.get()) {
            this.getView().showTipNotification(ResManager.loadKDString("不能停用根组织。", "AdminorgDetailListPlugin_5", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        //无停用组织权限
        boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "homs", "homs_orgfastchgdisable", "47150e89000000ac");
        if (!hasSpecificPerm) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有停用组织的权限。", "AdminorgDetailListPlugin_14", "odc-homs-formplugin", new Object[0]));
            return false;
        }

        Notification notification = new Notification();
        List<Long> needRemoveOrgIds = Lists.newArrayListWithCapacity(orgIds.size());
        //查询停用组织，选择上级组织+子公司组织
        DynamicObjectCollection orgDyCollectionByIds = AdminOrgFastChgHelper.getOrgDyCollectionByIds(orgIds);
        // Rows are grouped by their managing org; more than one group is rejected because the
        // system parameters below are read for a single managing org.
        Map<Long, List<DynamicObject>> buOrgMap = orgDyCollectionByIds.stream().collect(Collectors.groupingBy(dy -> dy.getLong("org")));
        if (buOrgMap.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("需要选择同一个组织体系管理组织下的行政组织进行“停用”操作。", "AdminorgDetailListPlugin_28", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        // Exactly one group remains here, so its key is the managing org used for the parameter
        // lookups.
        Long buOrgId = new ArrayList<>(buOrgMap.keySet()).get(0);
        // isAllow tells adminDisabledCheck whether on-duty staff only warn or also block the
        // organization.
        boolean isAllow = SystemParamHelper.getAllowPersonOnPosDisableParameter(buOrgId);

        //本次停用的行政组织
        List<Long> ownDisableBoIdSet = orgDyCollectionByIds.stream().map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        Map<Long, Long> positionCountByOrg = OrgBatchBillCheckHelper.getPositionCountByOrg(ownDisableBoIdSet);
        notification.setAllow(isAllow);
        Map<Long, String> orgIdToName = Maps.newHashMapWithExpectedSize(orgDyCollectionByIds.size());
        Map<Long, Long> orgBoIdToOrgId = Maps.newHashMapWithExpectedSize(orgDyCollectionByIds.size());

        Map<Long, Long> orgIdToOrgBoId = Maps.newHashMapWithExpectedSize(orgDyCollectionByIds.size());
        // Builds the boid-to-id, id-to-name and id-to-boid lookups that the checks below use.
        orgDyCollectionByIds.stream().forEach(dyn -> {
            orgBoIdToOrgId.put(dyn.getLong("boid"), dyn.getLong("id"));
            orgIdToName.put(dyn.getLong("id"), dyn.getString("name"));
            orgIdToOrgBoId.put(dyn.getLong("id"), dyn.getLong("boid"));
        });

        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();

        // The checks only append to needRemoveOrgIds and the Notification, so one id can be added
        // more than once and the checks' order does not change which ids are removed.
        enablePositionCheck(buOrgId, orgIds, notification, orgIdToName, positionCountByOrg, orgIdToOrgBoId, needRemoveOrgIds);
        //在途组织校验单据
        inWayBillCheck(orgIds, notification, needRemoveOrgIds, orgIdToName, orgBatchCheckDtos);
        adminDisabledCheck(notification, needRemoveOrgIds, orgDyCollectionByIds, orgBoIdToOrgId.keySet(), buOrgId, isAllow);
        dataRangeCheck(needRemoveOrgIds, orgBoIdToOrgId, orgIdToName, notification);
        // Each element is a Long, so List.remove(Object) runs and removes by value, not by index;
        // a duplicate entry just removes nothing the second time.
        needRemoveOrgIds.forEach(needRemoveOrgId -> orgIds.remove(needRemoveOrgId));

        // A message is shown when something was flagged, or when staff exist and isAllow is true.
        // In that second case nothing was removed, but the user must still confirm stopping
        // organizations that have staff.
        if (!(needRemoveOrgIds.size() == 0 && (notification.getOrgPeople().size() == 0 || !notification.isAllow()))) {
            String content = notification.getAllInfos();
            // A single selection has nothing left to continue with, so only a tip is shown.
            if (paramList.size() == 1) {
                this.getView().showTipNotification(content);
                return false;
            }
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkOrgStopUse", this);
            String title = orgIds.size() != 0 ? String.format(ResManager.loadKDString("检测到您选择的组织有校验不通过的数据，停用组织将自动去除以下校验失败的组织，是否继续停用？", "AdminorgDetailListPlugin_7", "odc-homs-formplugin", new Object[0])) : String.format(ResManager.loadKDString("检测到您选择的组织有校验不通过的数据，请重新选择。", "AdminorgDetailListPlugin_27", "odc-homs-formplugin", new Object[0]));
            // The remaining ids are joined as in "11,12" and come back as customVaule in
            // afterConfirmStopUse; the title changes when none remain.
            this.getView().showConfirm(title, content, MessageBoxOptions.OKCancel, ConfirmTypes.Default, listener, null, orgIds.stream().map(x -> x + "").collect(Collectors.joining(",")));
            return false;
        }
        return true;
    }

    /**
     * 停用组织启用岗位校验
     *
     * @param buOrgId             管理组织boid
     * @param orgIds              选择的行政组织id
     * @param notification        提示消息
     * @param orgIdToName         本次停用的行政组织名称集合(id:name)
     * @param positionCountByOrg  本次停用的行政组织关联的岗位数据集合(key:行政组织boid,vlaue:岗位数据数量)
     * @param orgIdToOrgBoId      本次停用的行政组织id到boid数据集合(key:行政组织id,vlaue:行政组织boid)
     * @param needRemoveOrgIdsres 错误提示数据集合(content)
     */
    private void enablePositionCheck(Long buOrgId, List<Long> orgIds, Notification notification,
                                     Map<Long, String> orgIdToName, Map<Long, Long> positionCountByOrg,
                                     Map<Long, Long> orgIdToOrgBoId, List<Long> needRemoveOrgIdsres) {
        // The allow-enabled-position parameter is read for the managing org on each pass. When it
        // is true no organization is flagged; otherwise any organization whose boid has a position
        // count above zero is flagged, and a missing count counts as 0.
        for (Long orgId : orgIds) {
            if (SystemParamHelper.getAllowEnabledPosition(buOrgId)) {
                continue;
            }
            //本次停用的行政组织下，是否存在启用状态的岗位
            if (positionCountByOrg.getOrDefault(orgIdToOrgBoId.get(orgId), 0L).intValue() > 0) {
                needRemoveOrgIdsres.add(orgId);
                notification.getResult()
                        .add(String.format(Locale.ROOT, ResManager.loadKDString("%s：存在启用中的岗位，不允许停用。", "AdminorgDetailListPlugin_31", "odc-homs-formplugin", new Object[0]), orgIdToName.get(orgId)));
            }
        }
    }

    /**
     * Shared by the stop and enable checks. When the user lacks full permission and has a non-null
     * permitted list, each boid key not in that list adds its mapped id to the removals and its
     * bracketed name to the no-data-range message.
     */
    private void dataRangeCheck(List<Long> needRemoveOrgIds, Map<Long, Long> orgBoIdToOrgId, Map<Long, String> orgIdToName, Notification notification) {
        AuthorizedOrgResult orgAuth = AdminOrgFastChgHelper.getOrgAuth(this.getView());
        List<Long> hasPermOrgs = orgAuth.getHasPermOrgs();
        if (!orgAuth.isHasAllOrgPerm() && Objects.nonNull(orgAuth.getHasPermOrgs())) {
            for (Map.Entry<Long, Long> entry : orgBoIdToOrgId.entrySet()) {
                if (!hasPermOrgs.contains(entry.getKey())) {
                    needRemoveOrgIds.add(entry.getValue());
                    notification.getNoDataRangePerm().add("[" + orgIdToName.get(entry.getValue()) + "]");
                }
            }
        }
    }

    /**
     * @param notification
     * @param needRemoveOrgIds
     * @param orgDyCollectionByIds
     * @param oweBoids
     * @param buOrgId              管理组织id
     * @param isAllow              是否允许存在在职人员时停用
     */
    private void adminDisabledCheck(Notification notification, List<Long> needRemoveOrgIds, DynamicObjectCollection orgDyCollectionByIds, Set<Long> oweBoids, Long buOrgId, boolean isAllow) {
        // Flags three cases for each organization: it is already disabled; it has enabled children
        // that are not all among the organizations being stopped; or staff are on duty, which
        // removes it only when isAllow is false but is always recorded for the message.
        Map<Long, Map<Long, String>> parentToChildren = AdminOrgFastChgHelper.enabledChildren(oweBoids);
        Map<Long, List<String>> orgIdPersonMap = OrgBatchBillCheckHelper.invokePersonService(
                oweBoids, false);
        for (DynamicObject dy : orgDyCollectionByIds) {
            //校验数据已经停用
            if (HRStringUtils.equals(dy.getString("enable"), "0")) {
                needRemoveOrgIds.add(dy.getLong("id"));
                notification.getDisabledOrgNames().add("[" + dy.getString("name") + "]");
            }
            Map<Long, String> childrenIdToName = parentToChildren.get(dy.getLong("boid"));
            if (!Objects.isNull(childrenIdToName)) {
                Set<Long> children = childrenIdToName.keySet();
                //子组织没有停用
                if (!CollectionUtils.isEmpty(children) && !oweBoids.containsAll(children)) {
                    needRemoveOrgIds.add(dy.getLong("id"));
                    for (Long childrenBoid : children) {
                        // Child names pile up under the parent's name, which getAllInfos later
                        // prints as one line per parent.
                        List<String> orDefault = notification.getEnabledSubOrgNames().getOrDefault(dy.getString("name"), new ArrayList<>());
                        orDefault.add("[" + parentToChildren.get(dy.getLong("boid")).get(childrenBoid) + "]");
                        notification.getEnabledSubOrgNames().put(dy.getString("name"), orDefault);
                    }
                }
            }
            List<String> names = orgIdPersonMap.get(dy.getLong("boid"));
            //任职经历 校验在岗人员数据
            if (!CollectionUtils.isEmpty(names)) {
                if (!isAllow) {
                    needRemoveOrgIds.add(dy.getLong("id"));
                }
                notification.getOrgPeople().add("[" + dy.getString("name") + "]");
            }

        }

    }

    /**
     * Looks only at in-flight bills that have a bill number. An organization is flagged if a bill
     * has a child under it, keyed by the bill's parent org id, or if the organization itself is in
     * a bill, shown with its change type description.
     */
    private void inWayBillCheck(List<Long> orgIds, Notification notification, List<Long> needRemoveOrgIds, Map<Long, String> orgIdToName, List<OrgBatchCheckDto> orgBatchCheckDtos) {
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            Long parentOrgBoId = dto.getParentOrgId();
            //校验下级组织不再单据中存在，存在有未生效的上级组织编码显示
            if (orgIdToName.containsKey(parentOrgBoId) && !HRStringUtils.isEmpty(dto.getBillNo())) {
                needRemoveOrgIds.add(parentOrgBoId);
                notification.getResult().add(String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”在单据“%2$s”中存在下级组织“%3$s”，不允许停用。", "AdminorgDetailListPlugin_18", "odc-homs-formplugin", new Object[0]), orgIdToName.get(parentOrgBoId), dto.getBillNo(), dto.getName()));
            }
            if (orgIds.contains(dto.getOrgId()) && !HRStringUtils.isEmpty(dto.getBillNo())) {
                needRemoveOrgIds.add(dto.getOrgId());
                notification.getResult().add(String.format(ResManager.loadKDString("“%1$s”已存在单据“%2$s”的“%3$s”中,请先等单据生效后再操作。", "AdminorgDetailListPlugin_12", "odc-homs-formplugin", new Object[0]), orgIdToName.get(dto.getOrgId()), dto.getBillNo(), BillEntryHelperEnum.getEntryDescriptionByChangeType(dto.getChangeTypeId())));
            }
        }
    }

    /**
     * 启用行政组织
     */
    private boolean checkOrgEnable(List<Long> orgIds) {
        //检测所选组织是否存在正在执行中的任务
        if (!AdminOrgFastChgHelper.checkOrgOperateTask(orgIds, this.getView(), false)) {
            return false;
        }
        List<Long> needRemoveOrgIds = new ArrayList<>();
        //查询启用组织，包括子公司组织
        DynamicObjectCollection orgs = AdminOrgFastChgHelper.getOrgDyCollectionByIds(orgIds);
        // Enabling is also limited to organizations under one managing org.
        Map<Long, List<DynamicObject>> buOrgMap = orgs.stream().collect(Collectors.groupingBy(dy -> dy.getLong("org")));
        if (buOrgMap.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择同一组织体系管理组织下的行政组织进行启用。", "AdminorgDetailListPlugin_29", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        //原始选择的组织id
        List<Long> paramList = new ArrayList<>(orgIds);
        //行政组织boid和id的对应关系
        Map<Long, Long> boidToId = new HashMap<>(orgs.size());
        Map<Long, String> orgIdToName = Maps.newHashMapWithExpectedSize(orgs.size());
        Set<Long> oweEnableIds = Sets.newHashSetWithExpectedSize(orgs.size());

        //校验父组织在在途中不能启用
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        Map<Long, Long> parentIdToBoidMap = new HashMap<>();
        Map<Long, Set<Long>> parentToChildren = new HashMap<>();
        Map<Long, Long> childrenToParent = new HashMap<>();

        // Loads the organizations named in in-flight bills to build the id-to-boid and
        // boid-to-name lookups that inwayCheck uses.
        List<Long> parentOrgIds = orgBatchCheckDtos.stream().map(dto -> dto.getOrgBoId()).collect(Collectors.toList());
        DynamicObjectCollection orgDyCollectionByIds = AdminOrgFastChgHelper.getOrgDyCollectionByIds(parentOrgIds);
        Map<Long, String> parentBoidToName = new HashMap<>();
        Notification notification = new Notification();
        orgDyCollectionByIds.forEach(dyn -> {
            parentIdToBoidMap.put(dyn.getLong("id"), dyn.getLong("boid"));
            parentBoidToName.put(dyn.getLong("boid"), dyn.getString("name"));
        });

        //查询在途上级组织信息和被编辑的下级组织信息
        //校验在途上级组织+未在途下级组织，将下级组织排除

        orgs.stream().forEach(dyn -> {
            Set<Long> orDefault = parentToChildren.getOrDefault(dyn.getLong("parentorg.id"), new HashSet<>());
            orDefault.add(dyn.getLong("id"));
            parentToChildren.put(dyn.getLong("parentorg.id"), orDefault);

            childrenToParent.put(dyn.getLong("id"), dyn.getLong("parentorg.id"));
            oweEnableIds.add(dyn.getLong("id"));
            boidToId.put(dyn.getLong("boid"), dyn.getLong("id"));
            orgIdToName.put(dyn.getLong("id"), dyn.getString("name"));
        });
        // Parents are loaded by their parentorg ids and keyed by boid; Collectors.toMap throws if
        // two loaded rows share a boid.
        Map<Long, DynamicObject> parentMap = AdminOrgFastChgHelper.getOrgDyCollectionByIds(new ArrayList<>(parentToChildren.keySet())).stream().collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dy -> dy));
        enabledAndDisabledParentCheck(notification, needRemoveOrgIds, orgs, boidToId, orgIdToName, oweEnableIds, childrenToParent, parentMap);

        inwayCheck(notification, needRemoveOrgIds, orgIdToName, orgBatchCheckDtos, parentIdToBoidMap, parentToChildren, parentBoidToName);

        //无数据范围权限
        dataRangeCheck(needRemoveOrgIds, boidToId, orgIdToName, notification);

        needRemoveOrgIds.forEach(needRemoveOrgId -> orgIds.remove(needRemoveOrgId));
        if (needRemoveOrgIds.size() != 0) {
            String content = notification.getAllInfos();
            if (paramList.size() == 1) {
                this.getView().showTipNotification(content);
                return false;
            }
            String title = orgIds.size() != 0 ? String.format(ResManager.loadKDString("检测到您选择的组织有校验不通过的数据，启用组织将自动去除以下校验失败的组织，是否继续启用？", "AdminorgDetailListPlugin_21", "odc-homs-formplugin", new Object[0])) : String.format(ResManager.loadKDString("检测到您选择的组织有校验不通过的数据，请重新选择。", "AdminorgDetailListPlugin_27", "odc-homs-formplugin", new Object[0]));
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkOrgEnable", this);
            this.getView().showConfirm(title, content, MessageBoxOptions.OKCancel, ConfirmTypes.Default, listener, null, orgIds.stream().map(x -> x + "").collect(Collectors.joining(",")));
            return false;
        }
        return true;
    }


    /**
     * Flags organizations that are already enabled. It also flags those whose loaded parent has
     * enable "0", unless the lookup puts that parent among the organizations being enabled in this
     * batch.
     */
    private void enabledAndDisabledParentCheck(Notification notification, List<Long> needRemoveOrgIds, DynamicObjectCollection orgs, Map<Long, Long> boidToId, Map<Long, String> orgIdToName, Set<Long> oweEnableIds, Map<Long, Long> childrenToParent, Map<Long, DynamicObject> parentMap) {
        for (DynamicObject dy : orgs) {
            Long orgId = dy.getLong("id");
            //已经启用不在校验
            if (HRStringUtils.equals(dy.getString("enable"), "1")) {
                needRemoveOrgIds.add(boidToId.get(dy.getLong("boid")));
                notification.getEnabledOrgNames().add("[" + dy.getString("name") + "]");
            }
            Long parentId = childrenToParent.get(orgId);
            DynamicObject dynamicObject = parentMap.get(parentId);
            //上级组织存在
            if (!Objects.isNull(dynamicObject) && HRStringUtils.equals(dynamicObject.getString("enable"), "0") && !oweEnableIds.contains(boidToId.get(dynamicObject.getLong("id")))) {
                needRemoveOrgIds.add(boidToId.get(dy.getLong("boid")));
                notification.getDisabledParentOrgNames().add("[" + orgIdToName.get(orgId) + "]");
            }
        }
    }

    /**
     * For each in-flight bill with a number and the disable change type, it maps the bill's
     * organization to a boid. If that boid is a parent key of the selection, every selected child
     * under it is flagged with the bill number.
     */
    private void inwayCheck(Notification notification, List<Long> needRemoveOrgIds, Map<Long, String> orgIdToName, List<OrgBatchCheckDto> orgBatchCheckDtos,
                            Map<Long, Long> parentIdToBoidMap, Map<Long, Set<Long>> parentToChildren, Map<Long, String> parentBoidToName) {
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            Long orgId = dto.getOrgBoId();
            Long parentBoid = parentIdToBoidMap.get(orgId);

            if (!HRStringUtils.isEmpty(dto.getBillNo()) && parentToChildren.containsKey(parentBoid) && OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                for (Long child : parentToChildren.get(parentIdToBoidMap.get(orgId))) {
                    needRemoveOrgIds.add(child);
                    notification.getResult().add(String.format(ResManager.loadKDString("“%1$s”的上级行政组织“%2$s”在申请单“%3$s”中被停用，不允许启用。", "AdminorgDetailListPlugin_20", "odc-homs-formplugin", new Object[0]), orgIdToName.get(child), parentBoidToName.get(parentBoid), dto.getBillNo()));
                }
            }
        }
    }

    /**
     * Holds one run's validation messages by category. isAllow changes only the wording of the
     * on-duty-staff line.
     */
    public static class Notification {
        /**
         * 已经存在从属下级组织信息
         */
        private Map<String, List<String>> enabledSubOrgNames = new HashMap<>();

        /**
         * 重复启停用信息
         */
        private List<String> disabledOrgNames = new ArrayList<>();
        /**
         * 重复启停用信息
         */
        private List<String> enabledOrgNames = new ArrayList<>();
        /**
         * 上级组织停用，不能启用
         */
        private List<String> disabledParentOrgNames = new ArrayList<>();
        /**
         * 存在任职人员
         */
        private List<String> orgPeople = new ArrayList<>();
        /**
         * 上级组织在途信息
         */
        private List<String> result = new ArrayList<>();
        /**
         * 无当前组织数据范围权限
         */
        private List<String> noDataRangePerm = new ArrayList<>();

        /**
         * 是否允许存在人员停用
         */
        private boolean isAllow;

        public boolean isAllow() {
            return isAllow;
        }

        public void setAllow(boolean allow) {
            isAllow = allow;
        }

        public List<String> getDisabledParentOrgNames() {
            return disabledParentOrgNames;
        }

        public void setDisabledParentOrgNames(List<String> disabledParentOrgNames) {
            this.disabledParentOrgNames = disabledParentOrgNames;
        }

        public List<String> getEnabledOrgNames() {
            return enabledOrgNames;
        }

        public void setEnabledOrgNames(List<String> enabledOrgNames) {
            this.enabledOrgNames = enabledOrgNames;
        }
        public List<String> getNoDataRangePerm() {
            return noDataRangePerm;
        }

        public void setNoDataRangePerm(List<String> noDataRangePerm) {
            this.noDataRangePerm = noDataRangePerm;
        }
        public List<String> getOrgPeople() {
            return orgPeople;
        }

        public void setOrgPeople(List<String> orgPeople) {
            this.orgPeople = orgPeople;
        }

        public Map<String, List<String>> getEnabledSubOrgNames() {
            return enabledSubOrgNames;
        }

        public void setEnabledSubOrgNames(Map<String, List<String>> enabledSubOrgNames) {
            this.enabledSubOrgNames = enabledSubOrgNames;
        }

        public List<String> getDisabledOrgNames() {
            return disabledOrgNames;
        }

        public void setDisabledOrgNames(List<String> disabledOrgNames) {
            this.disabledOrgNames = disabledOrgNames;
        }

        public List<String> getResult() {
            return result;
        }

        public void setResult(List<String> result) {
            this.result = result;
        }

        /**
         * Builds lines joined with CRLF, in a fixed order: enabled children per parent, already
         * enabled, disabled parent, already disabled, on-duty staff, no data range, then the
         * free-form result lines. Names in a category are comma-joined, so ["[A]","[B]"] prints as
         * "[A],[B]".
         */
        public String getAllInfos() {
            StringBuilder sb = new StringBuilder();
            enabledSubOrgNames.forEach((parentOrg, sunOrg) -> {
                sb.append(String.format(ResManager.loadKDString("“%1$s”下存在启用的下级组织“%2$s”，不能停用。", "AdminorgDetailListPlugin_17", "odc-homs-formplugin", new Object[0]), parentOrg, String.join(",", sunOrg))).append("\r\n");
            });
            if (enabledOrgNames.size() != 0) {
                sb.append(String.format(ResManager.loadKDString("%s已启用，不允许再次启用。", "AdminorgDetailListPlugin_19", "odc-homs-formplugin", new Object[0]), String.join(",", enabledOrgNames))).append("\r\n");
            }
            if (disabledParentOrgNames.size() != 0) {
                sb.append(String.format(ResManager.loadKDString("%s的上级行政组织已停用，不能启用。", "AdminorgDetailListPlugin_22", "odc-homs-formplugin", new Object[0]), String.join(",", disabledParentOrgNames))).append("\r\n");
            }
            if (disabledOrgNames.size() != 0) {
                sb.append(String.format(ResManager.loadKDString("%s已停用，不能再次停用。", "AdminorgDetailListPlugin_6", "odc-homs-formplugin", new Object[0]), String.join(",", disabledOrgNames))).append("\r\n");
            }
            if (orgPeople.size() != 0) {
                if (isAllow) {
                    sb.append(String.format(ResManager.loadKDString("%s下存在在职人员，是否停用？", "AdminorgDetailListPlugin_30", "odc-homs-formplugin", new Object[0]), String.join(",", orgPeople))).append("\r\n");
                } else {
                    sb.append(String.format(ResManager.loadKDString("%s下存在在职人员，不能停用。", "AdminorgDetailListPlugin_16", "odc-homs-formplugin", new Object[0]), String.join(",", orgPeople))).append("\r\n");
                }
            }
            if (noDataRangePerm.size() != 0) {
                sb.append(String.format(ResManager.loadKDString("没有行政组织“%s”数据范围权限。", "AdminorgDetailListPlugin_41", "odc-homs-formplugin", new Object[0]), String.join(",", noDataRangePerm))).append("\r\n");
            }
            result.forEach(res -> sb.append(res).append("\r\n"));
            return sb.toString();
        }
    }

    /**
     * Adds type and cooperation data to exported rows. It maps row ids to boids in one query, then
     * loads the department, company and group records and the active cooperation relations by
     * boid, and fills each row.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);

        //导出时补充组织类型及协作组织数据
        DynamicObject[] queryValues = e.getQueryValues();

        List<Long> orgIdList = Arrays.stream(queryValues).map(value -> value.getLong("id")).collect(Collectors.toList());

        //查询orgId与boId Map
        QFilter filter = new QFilter("id", "in", orgIdList);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] orgDetailArr = helper.query("id,boid", filter.toArray());
        // Every exported id must be found here, since the map result is unboxed to a long for each
        // row below.
        Map<Long, Long> orgBoIdMap = Arrays.stream(orgDetailArr).collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getLong("boid")));

        //查询组织类型信息
        Map<Long, DynamicObject> departmentMap = AdminOrgFastChgHelper.getDepartmentMap(new ArrayList<>(orgBoIdMap.values()));
        Map<Long, DynamicObject> companyMap = AdminOrgFastChgHelper.getCompanyMap(new ArrayList<>(orgBoIdMap.values()));
        Map<Long, DynamicObject> groupMap = AdminOrgFastChgHelper.getGroupMap(new ArrayList<>(orgBoIdMap.values()));

        Map<Long, List<DynamicObject>> orgBoId2CoopDynsMap = getOrgId2CoopDynsMap(new ArrayList<>(orgBoIdMap.values()));
        for (DynamicObject queryValue : queryValues) {
            long adminOrgId = queryValue.getLong("id");
            long adminOrgBoId = orgBoIdMap.get(adminOrgId);
            setQueryValue(departmentMap, companyMap, groupMap, queryValue, adminOrgBoId);
            //协作组织关系数据
            if (queryValue.getDynamicObjectType().getProperties().containsKey("cooprelentryentity")) {
                long orgId = queryValue.getLong("id");
                long orgBoId = orgBoIdMap.get(orgId);
                List<DynamicObject> list = orgBoId2CoopDynsMap.get(orgBoId);
                if (!CollectionUtils.isEmpty(list)) {
                    DynamicObjectCollection collection = queryValue.getDynamicObjectCollection("cooprelentryentity");
                    DynamicObjectType dynamicObjectType = collection.getDynamicObjectType();
                    list.forEach(coopEntity -> {
                        DynamicObject dynO = new DynamicObject(dynamicObjectType);
                        DataEntityPropertyCollection properties = dynO.getDynamicObjectType().getProperties();
                        // The source's coopreltype is copied into the entry property named
                        // coopreltyp, and only if the entry type defines that property.
                        if (properties.containsKey("coopreltyp")) {
                            dynO.set("coopreltyp", coopEntity.getDynamicObject("coopreltype"));
                        }
                        if (properties.containsKey("cooporgteam")) {
                            dynO.set("cooporgteam", coopEntity.getDynamicObject("cooporgteam"));
                        }
                        collection.add(dynO);
                    });
                }
            }
        }
    }

    /**
     * Each of the five columns is written only when the export row type defines it, and is set to
     * null when no company, department or group record exists for the boid.
     */
    private void setQueryValue(Map<Long, DynamicObject> departmentMap, Map<Long, DynamicObject> companyMap, Map<Long, DynamicObject> groupMap, DynamicObject queryValue, long adminOrgBoId) {
        if (queryValue.getDynamicObjectType().getProperties().containsKey("companytype")) {
            queryValue.set("companytype", companyMap.get(adminOrgBoId) != null ? companyMap.get(adminOrgBoId).get("companytype") : null);
        }
        if (queryValue.getDynamicObjectType().getProperties().containsKey("industrytype")) {
            queryValue.set("industrytype", companyMap.get(adminOrgBoId) != null ? companyMap.get(adminOrgBoId).get("industrytype") : null);
        }
        if (queryValue.getDynamicObjectType().getProperties().containsKey("departmenttype")) {
            queryValue.set("departmenttype", departmentMap.get(adminOrgBoId) != null ? departmentMap.get(adminOrgBoId).get("departmenttype") : null);
        }
        if (queryValue.getDynamicObjectType().getProperties().containsKey("groupvision")) {
            queryValue.set("groupvision", groupMap.get(adminOrgBoId) != null ? groupMap.get(adminOrgBoId).get("groupvision") : null);
        }
        if (queryValue.getDynamicObjectType().getProperties().containsKey("groupmission")) {
            queryValue.set("groupmission", groupMap.get(adminOrgBoId) != null ? groupMap.get(adminOrgBoId).get("groupmission") : null);
        }
    }

    /**
     * Keeps only relations with iscurrentversion, datastatus and enable all equal to "1", grouped
     * by org.id. Organizations with no relation are absent from the map, so the caller's lookup
     * gets null.
     */
    private Map<Long, List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> orgIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter filter = new QFilter("org", "in", orgIdList);
        filter.and("iscurrentversion", "=", "1");
        filter.and("datastatus", "=", "1");
        filter.and("enable", "=", "1");
        DynamicObject[] dynamicObjects =
                serviceHelper.query(
                        "coopreltype,cooporgteam,org",
                        new QFilter[]{filter});

        // 根据org字段分组，并收集同组中的所有协作关系数据
        return Arrays.stream(dynamicObjects)
                .collect(
                        Collectors.groupingBy(dyn -> dyn.getLong("org.id"))
                );
    }

    /**
     * Used when the tree has no focused node: it opens the add page with type 1040, parentorg "0"
     * and the cached master_org. It registers the same "addnew" close callback, so the repeat-add
     * chain still works.
     */
    private void beforeTreeOpenAddOrgPage() {
        Long adminOrgTypeStdId = 1040L;

        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("homs_orgfastchgadd");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //组织类型-用于判断政府或企业
        formShowParameter.setCustomParam("adminOrgTypeStdId", String.valueOf(adminOrgTypeStdId));
        formShowParameter.setCustomParam("parentorg", String.valueOf("0"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "addnew"));
        //新增打开页面带出管理组织

        formShowParameter.setCustomParam("master_org", getView().getPageCache().get("master_org"));
        this.getView().showForm(formShowParameter);

    }
}

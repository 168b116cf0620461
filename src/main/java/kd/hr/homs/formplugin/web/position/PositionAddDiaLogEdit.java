/*
 * Runs a dialog in which the user picks an admin org and a position template before a new position
 * bill opens in a tab of the parent view. beforeBindData seeds the admin org from the "orgId"
 * param. afterBindData and every admin-org change call setPositionTplVisable, which reads the
 * system params of the admin org's owning org to decide whether the template field is enabled and
 * mandatory. F7 lookups for the admin org are narrowed to the user's permitted orgs, and template
 * lookups to the templates whose application scope covers the chosen admin org. After a successful
 * "donothing_comfirm" operation, the dialog opens the bill and closes itself. The permission
 * result is kept both in a field and, serialized, in the page cache.
 */
package kd.hr.homs.formplugin.web.position;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.position.IPositionValidateService;
import kd.hr.homs.business.service.position.PositionInvokeMserviceHelper;
import kd.hr.homs.business.service.position.PositionValidateServiceImpl;
import kd.hrmp.hbpm.business.service.position.IPositionTplApplicationScopeService;
import kd.hrmp.hbpm.business.service.position.PositionTplApplicationScopeServiceImpl;
import kd.hrmp.hbpm.business.utils.PermHelper;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

public class PositionAddDiaLogEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(PositionAddDiaLogEdit.class);

    /**
     * Filled lazily by getPermOrgResult, so within one plugin instance the page cache is read at
     * most once.
     */
    private HasPermOrgResult hasPermOrgResult;

    /**
     * Page-cache key for the serialized permission result; PositionBillF7Edit uses the same key
     * string.
     */
    public static final String ORG_PERM_CACHE_KEY = "org_perm_result";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit adminorg = this.getView().getControl("adminorg");
        // Both lookups are routed to this class's beforeF7Select, which tells them apart by
        // property name.
        adminorg.addBeforeF7SelectListener(this);
        BasedataEdit positiontpl = this.getView().getControl("positiontpl");
        positiontpl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event){
        super.afterBindData(event);
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        //设置默认值 传入的行政组织
        Object adminorg = view.getFormShowParameter().getCustomParam("orgId");
        model.setValue("adminorg",adminorg);
        this.getView().updateView("adminorg");
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // The owning org id (adminorg.org.id) selects the system params, and the admin org id
        // feeds the plan check inside setPositionTplVisable.
        Long adminorgId = (Long) getModel().getDataEntity().getLong("adminorg.id");
        Long orgId = (Long) getModel().getDataEntity().getLong("adminorg.org.id");
        setPositionTplVisable(adminorgId, orgId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String operationKey = event.getProperty().getName();
        if ("adminorg".equals(operationKey)) {
            Long adminorgId = (Long) getModel().getDataEntity().getLong("adminorg.id");
            Long orgId = (Long) getModel().getDataEntity().getLong("adminorg.org.id");
            // 行政变了，清空职位模板
            getModel().setValue("positiontpl",null);
            this.getView().updateView("positiontpl");
            // With no admin org (null or 0), the template is simply disabled and no system params
            // are read.
            if (adminorgId == null || adminorgId == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"positiontpl"});
            } else {
                setPositionTplVisable(adminorgId, orgId);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only a successful "donothing_comfirm" opens the bill; any other operation, or a failed
        // result, leaves the dialog open.
        if (null != args.getOperationResult() && args.getOperationResult().isSuccess() && StringUtils.equals("donothing_comfirm", operateKey)) {
            // 可用行政组织
            Long adminorgId = (Long) getModel().getDataEntity().getLong("adminorg.id");
            showNewPositionPage(adminorgId);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (HRStringUtils.equals(property.getName(), "adminorg")) {
            // 设置HR权限基础参数
            getView().getFormShowParameter().setCustomParam("customHREntityNumber", "homs_positionbill");
            getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
            getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            getView().cacheFormShowParameter();

            HasPermOrgResult permOrgResult = getPermOrgResult();
            // Users with all-org permission get no extra filter; everyone else is limited to the
            // org ids in the permission result.
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter baseDataFilter = PermHelper.getBaseDataFilter("haos_adminorghr", permOrgResult.getHasPermOrgs());
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            }
        }
        if (HRStringUtils.equals(property.getName(), "positiontpl")) {
            // The template lookup keeps only ids returned by the application-scope query for the
            // current admin org id and its structlongnumber.
            DynamicObject adminorg = getModel().getDataEntity().getDynamicObject("adminorg");
            long adminorgId = adminorg.getLong("id");
            String structlongnumber = adminorg.getString("structlongnumber");
            IPositionTplApplicationScopeService positionTplApplicationScopeService = new PositionTplApplicationScopeServiceImpl();
            List<Long> longs = positionTplApplicationScopeService.queryApplicationScope(adminorgId,structlongnumber);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", longs));
        }
    }


    /**
     * 显示新岗位界面
     *
     * @param focusNodeId 焦点节点id，即计划的行政组织
     */
    private void showNewPositionPage(Long focusNodeId) {
        // A null admin org id does nothing, and the dialog stays open.
        if (focusNodeId != null) {
            // 创建form参数
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("homs_positionbill");
            showParameter.setCaption(ResManager.loadKDString("新增岗位", "PositionEntityTreeList_3",
                    "odc-homs-formplugin", new Object[0]));
            showParameter.setCustomParam("operationStatus", "new");
            String positionTplId = getModel().getDataEntity().getString("positiontpl.id");
            // The template id is passed to the new bill as a string custom param and is also
            // logged.
            showParameter.setCustomParam("positiontpl", positionTplId);
            LOGGER.info("positiontpl showNewPositionPage  positiontpl param : {}", String.valueOf(positionTplId));
            PositionInvokeMserviceHelper positionInvokeMserviceHelper = new PositionInvokeMserviceHelper();
            // The org info is queried as of now and read back through the id converted to a
            // string, e.g. id 100 is read under key "100".
            Map<String, Map<String, Object>> adminOrg = positionInvokeMserviceHelper.adminOrgInfoQuery(Collections.singletonList(focusNodeId), new Date());
            // The admin org is preset on the new bill only when the service reports the string
            // "false" for isvirtualorg; otherwise the bill opens with no admin org.
            if (!adminOrg.isEmpty() && adminOrg.get(String.valueOf(focusNodeId)).get("isvirtualorg").equals("false")) {
                showParameter.setCustomParam("adminorg", focusNodeId + "");
            }
            // The form is opened from the parent view so the new tab belongs to the parent,
            // because this dialog closes right after.
            getView().getParentView().showForm(showParameter);
            getView().sendFormAction(getView().getParentView());
            getView().close();
        }
    }
    /**
     * Decides the template field's state from the org's system params. If openpositiontpl is false
     * or missing, the field is disabled and optional. If it is true, radiogroupfield decides: "3"
     * gives enabled and optional; "2" gives disabled and optional when the plan check fails,
     * otherwise enabled and mandatory; any other value gives enabled and mandatory. A null orgId
     * is looked up under the key "null".
     */
    private void setPositionTplVisable(Long adminorgId, Long orgId){
        // 从系统参数设置查
        Map<String, Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(Collections.singletonList(orgId));
        // An org missing from the batch result gets an empty map, which falls to the disabled,
        // optional branch.
        Map<String, Object> parameter = batchParameter.getOrDefault(String.valueOf(orgId), Maps.newHashMap());
        IPositionValidateService positionValidateService = new PositionValidateServiceImpl();
        // The plan check is evaluated on every call but affects only the "2" branch.
        boolean isOpenDailog = positionValidateService.openDialogOrPositionBill(adminorgId).test(parameter);
        boolean openpositiontpl = (boolean) parameter.getOrDefault("openpositiontpl", false);
        BasedataEdit positiontpl = this.getView().getControl("positiontpl");
        if (openpositiontpl) {
            String radiogroupfield = (String) parameter.get("radiogroupfield");
            // 按人工选择
            this.getView().setEnable(Boolean.TRUE, new String[]{"positiontpl"});
            positiontpl.setMustInput(Boolean.TRUE);
            if ("2".equals(radiogroupfield)) {
                // 按计划
                if (!isOpenDailog) {
                    // 且计划不启用，则清空必填
                    this.getView().setEnable(Boolean.FALSE, new String[]{"positiontpl"});
                    positiontpl.setMustInput(Boolean.FALSE);
                }
            } else if ("3".equals(radiogroupfield)) {
                // 非必填
                this.getView().setEnable(Boolean.TRUE, new String[]{"positiontpl"});
                positiontpl.setMustInput(Boolean.FALSE);
            }

        } else {
            // 不使用
            this.getView().setEnable(Boolean.FALSE, new String[]{"positiontpl"});
            positiontpl.setMustInput(Boolean.FALSE);
        }
    }

    /**
     * Resolves the result from the field first, then from the page cache, then from PermHelper,
     * and stores a freshly computed result in the page cache for later requests on the same page.
     */
    public HasPermOrgResult getPermOrgResult() {
        if (hasPermOrgResult == null) {

            String orgPermString = getPageCache().get(ORG_PERM_CACHE_KEY);
            if (orgPermString == null) {
                // 提前计算权限
                hasPermOrgResult = PermHelper.getHRPermOrg(getView().getFormShowParameter().getAppId(), "homs_positionbill");
                // The cast to HasPermOrgResultImpl is needed because serialization is defined only
                // on that implementation.
                getPageCache().put(ORG_PERM_CACHE_KEY, ((HasPermOrgResultImpl) hasPermOrgResult).toSerializeStr());
            } else {
                hasPermOrgResult = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    // Each entry is rebuilt from its string form, e.g. Integer 42 becomes "42" and
                    // then 42L, so later filters receive Long ids.
                    for (int i = 0; i < hasPermOrgs.size(); i++) {
                        // 兼容以前的缓存字符串中hasPermOrgs是List<Integer>类型
                        hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i) + ""));
                    }
                }
            }
        }
        return hasPermOrgResult;
    }
}

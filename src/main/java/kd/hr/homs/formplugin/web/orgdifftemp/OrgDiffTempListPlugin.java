/*
 * Serves the list page of organization difference temp data. It stops the page opening, and blocks
 * sync and import, when the platform's root organization has no record in haos_adminorgdetail. It
 * limits rows and the parent-org filter choices to organizations the user has permission on. The
 * sync and tblenable buttons only open a confirm dialog whose callback id matches the button key.
 * confirmCallBack then runs the sync or the enable operation, and afterDoOperation refreshes the
 * tree or the grid. The page cache keeps a flag so the filter-bar tip is added only once per page.
 */
package kd.hr.homs.formplugin.web.orgdifftemp;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.homs.business.service.orgdifftemp.SynPlatform2HrHelper;
import kd.hr.homs.business.service.utils.OrgDiffPermHelper;

public class OrgDiffTempListPlugin extends HRDataBaseList {

    /**
     * Serves as both the operation key checked in beforeDoOperation and the confirm callback id
     * matched in confirmCallBack.
     */
    private static final String SYN = "tblsyn";
    private static final String TBL_ENABLE = "tblenable";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The page cannot open at all without a root organization, so this check runs before any
        // data is bound.
        if (!isHasRootOrg()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("行政组织中没有根节点组织，请前往“HR基础服务云>初始化中心”中创建行政组织根节点。",
                    "OrgDiffTempListPlugin_4", "odc-homs-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        setParentNameCommonFilter(args);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // The tree list entity only shows rows with status C and isfreeze 0, ordered by enable and
        // then by number descending. Other entities instead have every filter on "enable"
        // stripped, so enabled and disabled rows are both listed.
        if (getModel().getDataEntityType().getName().equals("homs_orgdifftreelist")) {
            event.getQFilters().add(new QFilter("status", "=", "C").and("isfreeze", "=", "0"));
            event.setOrderBy("enable,number desc");
        } else {
            List<QFilter> collect = event.getQFilters()
                    .stream()
                    .filter(qFilter -> qFilter.getProperty()
                            .equals("enable"))
                    .collect(Collectors.toList());
            // The matching filters are collected into a separate list first, because removing them
            // while streaming over the same list would fail.
            collect.forEach(event.getQFilters()::remove);
        }

        // The permission filter is added after either branch, so it applies to every entity type.
        event.getQFilters().add(OrgDiffPermHelper.getPermOrgIdQFilter());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When shown as a bos_listf7 selection list, the isshowdisabled control is hidden and no
        // tip is added.
        if ("bos_listf7".equals(getView().getFormShowParameter().getFormId())) {
            getView().setVisible(false, new String[]{"isshowdisabled"});
        } else {
            setListTip();
        }
    }

    /**
     * Returns true only the first time a key is seen in the page cache and records it as "1".
     * Later calls for the same page return false, even after the data is bound again.
     */
    private boolean isFirst(String key) {
        String firstSetTip = getPageCache().get(key);
        if (firstSetTip != null) {
            return false;
        }
        getPageCache().put(key, "1");
        return true;
    }

    private void setListTip() {
        if (!isFirst("firstSetTip")) {
            return;
        }
        // Asks the hrcs service for the prompt text of this form. An empty or null result adds no
        // tip, and only the first entry is used.
        List<String> tipList = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[]{"homs_orgdifftemp", "showlisttip", this.getModel().getDataEntity()});
        if (CollectionUtils.isEmpty(tipList)) {
            return;
        }
        Tips tips = new Tips();
        tips.setContent(new LocaleString(tipList.get(0)));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);
        // The tip is attached only when the control found is a filter container.
        Object obj = this.getControl("filtercontainerap");
        if (obj instanceof FilterContainer) {
            FilterContainer container = (FilterContainer) obj;
            container.addTips(tips);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Sync shows a confirm dialog only when the root organization exists. Otherwise it shows
        // the missing-root message.
        if (SYN.equals(operateKey)) {
            if (isHasRootOrg()) {
                ConfirmCallBackListener synCallBackListener = new ConfirmCallBackListener(SYN, this);
                this.getView().showConfirm(ResManager.loadKDString("将同步苍穹系统服务云的行政组织，确定吗？",
                        "OrgDiffTempListPlugin_0", "odc-homs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, synCallBackListener);
            } else {
                this.getView().showMessage(ResManager.loadKDString("行政组织中没有根节点组织，请前往“HR基础服务云>初始化中心”中创建行政组织根节点。",
                        "OrgDiffTempListPlugin_4", "odc-homs-formplugin", new Object[0]));
            }
        } else if (TBL_ENABLE.equals(operateKey)) {
            ConfirmCallBackListener synCallBackListener = new ConfirmCallBackListener(TBL_ENABLE, this);
            this.getView().showConfirm(ResManager.loadKDString("数据启用，后续在行政组织中维护，请确定。",
                    "OrgDiffTempListPlugin_3", "odc-homs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, synCallBackListener);
            // The enable button's own operation is cancelled here. The enable work is started from
            // confirmCallBack with the key "enable", which does not match TBL_ENABLE, so it does
            // not come back to this dialog.
            args.setCancel(true);
        } else if ("importdata".equals(operateKey)) {
            if (!isHasRootOrg()) {
                this.getView().showMessage(ResManager.loadKDString("行政组织中没有根节点组织，请前往“HR基础服务云>初始化中心”中创建行政组织根节点。",
                        "OrgDiffTempListPlugin_4", "odc-homs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("refresh".equals(operateKey)) {
            // After a refresh, the tree focuses its root node and then redraws, so the list is not
            // left on a stale node.
            ITreeListView treeListView = ((ListView) getView()).getTreeListView();
            treeListView.focusRootNode();
            treeListView.refreshTreeView();
        } else if ("enable".equals(operateKey)) {
            // Reloads the grid so rows enabled by the operation show their new state.
            BillList billlistap = (BillList) this.getControl("billlistap");
            billlistap.refreshData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (SYN.equals(event.getCallBackId())) {
            if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                // Runs the sync and then invokes refresh. The refresh goes through
                // afterDoOperation and resets the tree before the success notice appears.
                SynPlatform2HrHelper.synTransfer(0);
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "OrgDiffTempListPlugin_1", "odc-homs-formplugin", new Object[0]));
            }
        } else if (TBL_ENABLE.equals(event.getCallBackId())) {
            if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                this.getView().invokeOperation("enable");
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Looks up the name of the opened record by its primary key. If no record is found, the
        // caption and ue_param are left unchanged.
        DynamicObject dy = new HRBaseServiceHelper("homs_orgdifftemp").queryOriginalOne("name", e.getParameter().getPkId());

        if (dy != null) {
            // Marks the opened form with ue_param "true", but only for a record that already
            // exists.
            e.getParameter().setCustomParam("ue_param", "true");
            String caption = String.format(ResManager.loadKDString("行政组织-%s",
                    "OrgDiffTempListPlugin_5", "odc-homs-formplugin", new Object[0]), dy.getString("name"));
            e.getParameter().setCaption(caption);
        }
    }

    /**
     * 无全部组织的特授或权限，则只能查看自己有权限的组织的数据
     */
    private void setParentNameCommonFilter(FilterContainerInitArgs args) {
        // With full organization permission, the default parent-org filter choices are kept as
        // they are.
        PermOrgInfo permOrgInfo = getPermOrgInfo();
        if (permOrgInfo.hasAllPerm) {
            return;
        }
        FilterColumn filterColumn = args.getFilterColumn("parentorg.name");
        List<ComboItem> comboItems = ((CommonFilterColumn) filterColumn).getComboItems();
        // The default choices are cleared so the filter offers only the organizations loaded in
        // getPermOrgInfo.
        comboItems.clear();
        Arrays.stream(permOrgInfo.dynamicObjects).map(dy -> {
            ComboItem item = new ComboItem();
            LocaleString localeString = new LocaleString();
            // Copies each language entry of the organization name into a new LocaleString. A null
            // name gives an empty caption but still adds the item with its id.
            Optional.ofNullable(dy.getLocaleString("adminorg.name")).ifPresent(iLocaleString ->
                    iLocaleString.forEach(localeString::setItem)
            );
            item.setCaption(localeString);
            item.setValue(dy.getString("adminorg.id"));
            return item;
        }).forEach(comboItems::add);

    }

    private PermOrgInfo getPermOrgInfo() {
        PermOrgInfo permOrgInfo  = new PermOrgInfo();
        HasPermOrgResult result = OrgDiffPermHelper.getHasPermOrg();
        if (result.hasAllOrgPerm()) {
            permOrgInfo.hasAllPerm = true;
            return permOrgInfo;
        }
        permOrgInfo.hasAllPerm = false;
        // The filter keeps difference-structure rows whose adminorg id is in the user's permitted
        // organization ids. The load returns at most 20 rows, so further permitted organizations
        // do not appear as choices.
        QFilter permOrgIdQFilter = new QFilter("adminorg.id", "in", result.getHasPermOrgs());
        permOrgInfo.dynamicObjects = BusinessDataServiceHelper.load("homs_orgdiffstruct",
                "adminorg.id, adminorg.name", new QFilter[]{permOrgIdQFilter}, null, 20);
        return permOrgInfo;
    }

    /**
     * Holds the result of getPermOrgInfo. dynamicObjects is set only when hasAllPerm is false.
     */
    static class PermOrgInfo {
        boolean hasAllPerm;
        DynamicObject[] dynamicObjects;
    }

    private boolean isHasRootOrg() {
        // Takes the root organization id from the platform organization service and checks that a
        // haos_adminorgdetail record with that id exists.
        long rootId = ((IOrgService) ServiceFactory.getService(IOrgService.class)).getRootOrgId();
        boolean isExistsRoot = new HRBaseServiceHelper("haos_adminorgdetail").isExists(rootId);
        return isExistsRoot;
    }
}

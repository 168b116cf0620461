/*
 * Drives the batch adjustment form for administrative organisations, switching it between the
 * entry-list view and a graphical cube view. The to_magic operation is bracketed:
 * beforeDoOperation lifts the billno requirement, and afterDoOperation restores it. It then checks
 * the parent-change entries and the entry tables, hides the change info and shows the cube view
 * built by AdminOrgMagicHelper. The page cache holds the chosen root organisation and an isList
 * flag. Closing the root-selection dialog re-centres the cube on the picked organisation.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgMagicHelper;

/**
 * 行政组织立方批量调整视图表单插件
 */
public class AdminorgCubeViewPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Used both as the key of the clicked icon and as the anchor the floating instruction form
     * attaches to.
     */
    private static final String VECTORAP = "vectorap";
    /**
     * Serves as the callback action id of the root-selection dialog and as the page cache key that
     * stores the chosen root id.
     */
    private static final String EXCHANGE_ROOT = "exchange_root";
    private static final String DISPLAY_CHGORG = "display_chgorg";//显示变更组织节点名称
    private static final String TO_MAGIC = "to_magic";//图形化

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives events from the instruction icon.
        this.addClickListeners(VECTORAP);
    }

    /**
     * 点击说明图标时，浮动显示立方视图说明
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The control key is lower-cased before comparing, so a key differing only in case still
        // matches.
        if (VECTORAP.equals(control.getKey().toLowerCase(Locale.ROOT))) {
            String formId = "homs_cubeinstruction";
            FormShowParameter formShowParameter = new FormShowParameter();
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            openStyle.setTargetKey(VECTORAP);
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("365px");
            cssValue.setHeight("150px");
            String langName = RequestContext.get().getLang().name();
            // English text needs more room, so the panel grows from 150px to 240px in height; the
            // width stays 365px.
            if (HRStringUtils.equals(langName, "en_US")) {
                cssValue.setHeight("240px");
            }
            openStyle.setInlineStyleCss(cssValue);
            formShowParameter.setFormId(formId);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String opKey = eventArgs.getOperateKey();
        switch (opKey) {
            case TO_MAGIC:
                // Restores the billno requirement that beforeDoOperation removed, whether or not
                // the operation succeeded.
                setMustInput(true);
                // parentOrgChange runs first, so its warning appears even when the operation
                // failed; the chart is built only when no entry keeps its old parent and the
                // operation succeeded.
                if (parentOrgChange() && eventArgs.getOperationResult().isSuccess()) {
                    createOrgChart();
                }
                break;
            case "to_list":
                AdminOrgMagicHelper.returnToList(this.getView());
                break;
        }
    }

    /**
     * Sets the flag on both the control and its field property, so the required state changes in
     * the UI and in the model.
     */
    private void setMustInput(boolean value) {
        FieldEdit fieldEdit = this.getView().getControl("billno");
        fieldEdit.setMustInput(value);
        FieldProp property = (FieldProp) fieldEdit.getProperty();
        property.setMustInput(value);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, TO_MAGIC)) {
            // Cleared only for to_magic, so an empty bill number does not block switching to the
            // graphical view.
            setMustInput(false);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (HRStringUtils.equals(name, DISPLAY_CHGORG)) {
            // Redraws the cube view when the option for showing changed-organisation names is
            // toggled.
            AdminOrgMagicHelper.refreshOrgCubeView(this.getView(), name, "update");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, EXCHANGE_ROOT)) {
            // Only the first selected row is used; a cancelled dialog returns null or no rows, and
            // then nothing changes.
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) (closedCallBackEvent.getReturnData());
            if (selectRowColl != null && selectRowColl.size() > 0) {
                long rootOrgId = Long.parseLong(selectRowColl.get(0).getPrimaryKeyValue().toString());
                AdminOrgMagicHelper.showOrgCubeView(this.getView(), rootOrgId, actionId, "update");
                // The cached root id persists the user's choice for later refreshes;
                // createOrgChart clears it again.
                this.getPageCache().put(EXCHANGE_ROOT, Long.toString(rootOrgId));
            }
        }
    }

    /**
     * 生成组织架构图
     */
    private void createOrgChart() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<String> entryKeys = EntryEntityEnum.getEntryKeysWithExt();
        // allMatch is true only when every entry table, extensions included, is empty, so one row
        // in any table is enough to proceed.
        boolean isEmpty = entryKeys.stream().allMatch(entryName -> {
            DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection(entryName);
            return CollectionUtils.isEmpty(entities);
        });
        if (isEmpty) {
            this.getView().showTipNotification(ResManager.loadKDString("图形化检查需要至少添加一条组织调整记录，请修改。"
                    , "AdminorgCubeViewPlugin_1", "odc-homs-formplugin", new Object[0]));
            return;
        }
        // Marks the page as no longer in list mode before the form layout is switched to the
        // chart.
        this.getView().getPageCache().put("isList", "0");
        Container baseInfo = this.getView().getControl("fs_baseinfo");
        baseInfo.setCollapse(true);
        // Dropping the cached root means the new chart starts from the default root, passed below
        // as 0L.
        this.getPageCache().remove(EXCHANGE_ROOT);
        this.getView().setVisible(false, "chg_info");
        this.getView().setVisible(true, "org_magic");
        updateControl(this.getView());
        AdminOrgMagicHelper.showOrgCubeView(this.getView(), 0L, "init", "init");
    }

    /**
     * 英文环境下调整显示变更组织字段的宽度
     *
     * @param view
     */
    private void updateControl(IFormView view) {
        String langName = RequestContext.get().getLang().name();
        if (HRStringUtils.equals(langName, "en_US")) {
            FieldEdit fieldEdit = view.getControl(DISPLAY_CHGORG);
            LocaleString displayName = fieldEdit.getProperty().getDisplayName();
            FieldAp fieldAp = new FieldAp();
            fieldAp.setKey(DISPLAY_CHGORG);
            fieldAp.setName(displayName);
            fieldAp.setWidth(new LocaleString("260px"));
            fieldAp.setLabelWidth(new LocaleString("201px"));
            // Rebuilds the field from new metadata: the label keeps its display name but gets
            // 201px, and the field gets 260px.
            view.updateControlMetadata(DISPLAY_CHGORG, fieldAp.createControl());
        }
    }

    /**
     * 校验上级单位
     *
     * @return 上级变化：true
     */
    private boolean parentOrgChange() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection parent_entryentity = dataEntity.getDynamicObjectCollection("entryentity_parent");
        // An entry counts as unchanged when its organisation's current parent id equals the chosen
        // new parent id, e.g. both 100; the names of all such entries are joined with commas for
        // one warning.
        String collect = parent_entryentity.stream()
                .filter(entry -> entry.getLong("parent_adminorg.parentorg.id") == entry.getLong("parent_parentorg.boid"))
                .map(entry -> entry.getString("parent_name"))
                .collect(Collectors.joining(","));
        if (HRStringUtils.isNotEmpty(collect)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("调整上级中“%1$s”的上级行政组织未发生变化。"
                    , "AdminorgCubeViewPlugin_3", "odc-homs-formplugin", new Object[0]), collect));
            return false;
        }
        return true;
    }
}

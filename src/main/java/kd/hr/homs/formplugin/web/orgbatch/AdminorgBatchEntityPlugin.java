/*
 * Backs the form for one entry of an administrative-organization batch change bill, stored as
 * homs_batchorgentity and opened from a parent bill page. Binding prepares the entry: it may copy
 * an existing entry under a new id, then sets the org, defaults the change scene and reason, locks
 * some fields and attaches hover tips. Field changes keep dependent values in step, such as the
 * change reason following the scene and the list index following the parent organization.
 * Selection lists are narrowed per field through listeners registered in registerListener. On
 * save, collaboration team references are swapped for dated historical versions, and after a
 * successful save the entry id is handed back to the parent page.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.constants.TeamCoopRelConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.formplugin.web.adminorg.AdminorgFastChgBillPlugin;

/**
 * Acts as the form plugin and also as the click and F7 listener for its own controls, so the
 * listener callbacks below all run against this form's model and view.
 */
public class AdminorgBatchEntityPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * 需要设置TIP提示的列
     *
     */
    private static final String[] TIPS_ARR = {"changereason", "adminorg", "adminorgtype", "establishmentdate",
            "corporateorg", "index", "struct_long_name"};

    /**
     * The steps run in a fixed order: copy or status marking first, then org, then defaults that
     * read org, then enable states and tips.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String mergeSplit = (String) formShowParameter.getCustomParam("mergeSplit");
        // A mergeSplit parameter that is present and not "0" means the form may be showing a copy
        // of an existing entry instead of a new blank one.
        if (!HRStringUtils.isEmpty(mergeSplit) && !HRStringUtils.equals("0", mergeSplit)) {
            String mergeSplitStatus = (String) this.getModel().getValue("mergesplitstatus");
            // When mergesplitstatus is already "0" the copy step is skipped, so a second bind does
            // not reload the source entry.
            if (!HRStringUtils.equals(mergeSplitStatus, "0")) {
                Object entryId = formShowParameter.getCustomParam("id");
                // An id parameter of null or 0 leaves the data as it is, so nothing is copied.
                if (entryId != null && Long.parseLong(entryId.toString()) != 0L) {
                    HRBaseServiceHelper orgChgBillEntryDAO = new HRBaseServiceHelper("homs_batchorgentity");
                    DynamicObject entry = orgChgBillEntryDAO.loadDynamicObject(new QFilter("id", "=", entryId));
                    // The loaded entry's values are written into the live data entity, then a
                    // freshly generated id replaces the copied one, so saving stores the copy
                    // under its own id.
                    HRDynamicObjectUtils.copy(entry, this.getModel().getDataEntity(true));
                    this.getModel().setValue("id", ORM.create().genLongId("homs_batchorgentity"));
                }
            }

            // Set whenever a nonzero mergeSplit parameter came in, whether or not an entry was
            // copied.
            this.getModel().setValue("mergesplitstatus", "0");
        } else {
            // Without a mergeSplit parameter, or with "0", the entry is marked with status "2".
            this.getModel().setValue("mergesplitstatus", "2");
        }
        // Must run before setDefaultValue, because the change scene lookup reads the org id from
        // the model.
        setOrg();
        // A first collaboration row with no relation type is an empty row, and it is removed so it
        // is not saved.
        if (this.getModel().getDataEntity().getDynamicObjectCollection("cooprelentryentity").size() > 0
                && (this.getModel().getDataEntity().getDynamicObjectCollection("cooprelentryentity").get(0))
                .getDynamicObject("coopreltyp") == null) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryRows("cooprelentryentity", new int[]{0});
        }
        this.setDefaultValue();
        this.setFiledsVisibleAndEnable();
        this.setTips();
        // The sequence parameter only fills an entry whose sequence is still 0; an existing
        // nonzero sequence is kept.
        if (formShowParameter.getCustomParam("sequence") != null
                && this.getModel().getDataEntity(true).getInt("sequence") == 0) {
            this.getModel().setValue("sequence", formShowParameter.getCustomParam("sequence"));
        }
        // 设置组织字段的状态
        Object orgFixed = formShowParameter.getCustomParam("orgFixed");
        // Only the string "1" locks the adminorg field; any other value leaves it editable.
        if (orgFixed != null && HRStringUtils.equals("1", orgFixed.toString())) {
            this.getView().setEnable(false, new String[]{"adminorg"});
        }
    }

    /**
     * Runs after the bound values reach the view, so structure-parent cleanup and the dirty-flag
     * reset see the final data.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AdminOrgBatchChgHelper.delNoneStructParent(getView());
        // Values written during binding would otherwise count as user edits.
        this.getModel().setDataChanged(false); // 设置没有被修改过
    }

    /**
     * 设置字段是否可编辑
     *
     */
    private void setFiledsVisibleAndEnable() {
        // The reason stays locked until a scene is chosen; the changescene branch of
        // propertyChanged enables it again.
        if (Objects.isNull(this.getModel().getValue("changescene"))) {
            getView().setEnable(Boolean.FALSE, new String[]{"changereason"});
        }
    }

    /**
     * 设置默认值
     *
     */
    private void setDefaultValue() {
        setChangeSence();
    }

    /**
     * 设置变更场景
     *
     */
    private void setChangeSence() {
        // Fills the scene only when none is set yet, so a scene copied or bound earlier is never
        // replaced.
        DynamicObject changeSence = this.getModel().getDataEntity().getDynamicObject("changescene");

        if (changeSence == null) { // 不存在变更场景
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", '1');
            // Candidates must be audited, enabled, match the bill's change type and be visible to
            // the entry's org.
            QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong("changetype.id"));
            QFilter baseDataFilter = BaseDataHelper.getBaseDataFilter("haos_changescene", ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
            // The scene with id 1070 is removed from the candidates before counting.
            DynamicObject[] changeSceneDyns = Arrays.stream(serviceHelper.loadDynamicObjectArray(new QFilter[]{statusFilter, enableFilter, changeTyeFilter, baseDataFilter})).filter(dyn -> dyn.getLong("id") != 1070L).collect(Collectors.toList()).toArray(new DynamicObject[0]);

            // Auto-selection only happens when exactly one candidate is left; for example, two
            // matching scenes leave the field empty for the user.
            if (changeSceneDyns != null && changeSceneDyns.length == 1) { // 有且仅有一个
                this.getModel().setValue("changescene", changeSceneDyns[0]);
                DynamicObjectCollection dynamicObjectCollection = changeSceneDyns[0].getDynamicObjectCollection("changereason");
                // The reason is initialised from the scene only when that scene lists exactly one
                // reason.
                if (dynamicObjectCollection.size() == 1) {
                    AdminOrgBatchChartBaseHelper.initChangeReasonByChangeScene(this.getModel(), changeSceneDyns[0], ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
                }
            }
        }
    }

    /**
     * Each branch keys off the changed field's name, and every branch except struct_parent_org
     * reads the first entry of the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        DynamicObject workplace = this.getModel().getDataEntity().getDynamicObject("workplace");

        DynamicObject nullDy = null;
        switch (fieldKey) {
            case "changescene":
                // The reason is cleared on every scene change, including when the scene is
                // cleared, so a reason from the old scene cannot remain.
                this.getModel().setValue("changereason", nullDy);
                if (Objects.nonNull(e.getChangeSet()[0].getNewValue())) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"changereason"});
                    // Reason ids are taken from the scene's multi-select rows through the
                    // fbasedataid.id path.
                    Set<Long> changeReasonSet = (Set) ((DynamicObject) (e.getChangeSet()[0].getNewValue()))
                            .getDynamicObjectCollection("changereason").stream().map(dyn -> dyn.getLong("fbasedataid" + ".id"))
                            .collect(Collectors.toSet());

                    HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
                    // Only reasons that belong to the scene, are visible to the entry's org and
                    // are enabled are counted; with several or none the field stays empty.
                    DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", changeReasonSet),
                             BaseDataHelper.getBaseDataFilter("haos_orgchangereason", ((DynamicObject) this.getModel().getValue("org")).getLong("id")),
                             new QFilter("enable", "=", "1")});
                    // 组织有且仅有一个变更原因，自动选中；否则为空
                    if (dynamicObjects.length == 1) {
                        this.getModel().setValue("changereason", dynamicObjects[0]);
                    }
                }
                break;
            case "companyarea":
                AdminOrgBatchChgHelper.propChgForCountryArea(e, getModel(), workplace, "");
                break;
            case "city":
                AdminOrgBatchChgHelper.propChgForCity(e, getModel(), workplace, "");
                break;
            case "parentorg":
                // A new parent triggers three steps in order: linked-project updates, a new index
                // among the parent's children, and a change type recalculation.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // 选择上级行政组织，考虑行政组织挂接项目修改
                AdminOrgBatchChgHelper.propChgForParentOrg(this.getView(), newValue, "", 0);
                // 选择上级行政组织，考虑行政列表顺序字段赋值
                this.setIndex(newValue, this.getModel().getDataEntity().getLong("orgid"));
                // 设置变更类型
                AdminOrgBatchParentBillPlugin.chartChangeType(getModel(), e);
                break;
            case "index":
                // Clearing the index while a parent is set refills it with the next free position
                // under that parent.
                if (e.getChangeSet()[0].getNewValue() == null && this.getModel().getDataEntity().get("parentorg") != null) {
                    this.setIndex(this.getModel().getDataEntity().getDynamicObject("parentorg"), this.getModel()
                            .getDataEntity().getLong("orgid"));
                }
                if (e.getChangeSet()[0].getNewValue() != null) {
                    // Values outside 1 to 99999 are rejected; for example, 0 or 100000 shows the
                    // tip and resets the index.
                    if (((Integer) e.getChangeSet()[0].getNewValue()).intValue() < 1 || ((Integer)
                            e.getChangeSet()[0].getNewValue()).intValue() > 99999) {
                        this.getView().showTipNotification(ResManager.loadKDString("请输入1-99999的整数。", "AdminorgFastChgPlugin_3", "odc-homs-formplugin",
                                new Object[0]));
                        if (this.getModel().getDataEntity().get("parentorg") != null) {
                            this.setIndex(this.getModel().getDataEntity().getDynamicObject("parentorg"), this.getModel()
                                    .getDataEntity().getLong("orgid"));
                        } else {
                            // Without a parent there are no siblings to count, so the index falls
                            // back to 1.
                            this.getModel().setValue("index", "1");
                        }
                    }
                }
                break;
            case "struct_parent_org":
                AdminOrgBatchChgHelper.structProjectChg(this.getView(), e);
            default:
                break;
        }
    }

    /**
     * 根据上级行政组织和行政列表顺序字段赋值
     *
     */
    private void setIndex(DynamicObject parentDy, Long orgId) {
        // Gives the next position after the parent's current children: the highest sibling index
        // plus one, at least 1 and at most 99999. With sibling indexes 3 and 7 the result is 8.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // A null parent, or one with id 0, leaves the index unchanged.
        if (parentDy != null && parentDy.getLong("id") != 0L) {
            // Siblings are matched on the parent's boid, only current versions count, and the
            // organization itself is excluded so its own old index is not counted.
            QFilter qFilter = (new QFilter("parentorg", "=", parentDy.getLong("boid"))).and("id", "!=", orgId).and("iscurrentversion", "=", "1");
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            int max = 1;
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    // The test uses greater-or-equal, so a sibling at index 1 already lifts the
                    // result to 2.
                    if (dy.getInt("index") >= max) {
                        max = dy.getInt("index") + 1;
                    }
                }
            }

            // Capping keeps the result inside the range that the index check in propertyChanged
            // accepts.
            if (max > 99999) {
                max = 99999;
            }
            this.getModel().setValue("index", max);
        }
    }

    /**
     * Every lookup field on the form routes its F7 selection through beforeF7Select in this class.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit changeScene = (BasedataEdit) this.getView().getControl("changescene");
        changeScene.addBeforeF7SelectListener(this);
        BasedataEdit changeReason = (BasedataEdit) this.getView().getControl("changereason");
        changeReason.addBeforeF7SelectListener(this);
        BasedataEdit city = (BasedataEdit) this.getView().getControl("city");
        city.addBeforeF7SelectListener(this);
        BasedataEdit cooporgteam = (BasedataEdit) this.getView().getControl("cooporgteam");
        cooporgteam.addBeforeF7SelectListener(this);
        BasedataEdit coopreltyp = (BasedataEdit) this.getView().getControl("coopreltyp");
        coopreltyp.addBeforeF7SelectListener(this);
        BasedataEdit structParentOrg = (BasedataEdit) this.getView().getControl("struct_parent_org");
        structParentOrg.addBeforeF7SelectListener(this);
        // Toolbar clicks on advcontoolbarap1 reach itemClick, which handles row deletion for the
        // collaboration entry.
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
        BasedataEdit parentorg = (BasedataEdit) this.getView().getControl("parentorg");
        // Only the parentorg control is null-checked before a listener is added.
        if (parentorg != null) {
            parentorg.addBeforeF7SelectListener(this);
        }

        BasedataEdit corporateOrg = (BasedataEdit) this.getView().getControl("corporateorg");
        corporateOrg.addBeforeF7SelectListener(this);
        BasedataEdit safeLevel = (BasedataEdit) this.getView().getControl("safelevel");
        safeLevel.addBeforeF7SelectListener(this);
        BasedataEdit adminOrgType = (BasedataEdit) this.getView().getControl("adminorgtype");
        adminOrgType.addBeforeF7SelectListener(this);
    }

    /**
     * F7选择前按字段设置过滤条件
     *
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each case adds its filters to the event before the selection list opens; fields without
        // a case get no extra filter.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "changescene":
                // Scenes are limited to the bill's change type, and the scene id held in
                // CHANGE_SCENE_ENABLE is excluded.
                QFilter changeTyeFilter = new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong
                        ("changetype.id")).and("id", "!=", OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE);
                beforeF7SelectEvent.getCustomQFilters().add(changeTyeFilter);
                break;
            case "changereason":
                AdminOrgBatchChgHelper.setChangeReasonF7Filter(beforeF7SelectEvent, getModel(), "", Boolean.FALSE);
                break;
            case "city":
                AdminOrgBatchChgHelper.setCityF7Filter(beforeF7SelectEvent, getModel(), "companyarea");
                break;
            case "cooporgteam":
                AdminOrgBatchChgHelper.setCoopOrgTeamFilter(beforeF7SelectEvent, getView(), "homs_batchorgentity", "cooporgteam");
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("协作组织", "AdminorgFastChgPlugin_6",
                        "odc-homs-formplugin", new Object[0]));
                break;
            case "coopreltyp":
                this.setCoopTypeFilter(beforeF7SelectEvent);
                break;
            case "parentorg":
                // 上级行政组织
                DynamicObject orgObject = (DynamicObject) this.getModel().getValue("adminorg");
                // Parent filtering is built against the enclosing homs_orgbatchchgbill view, so it
                // can take the rest of the batch into account.
                AdminOrgBatchChgHelper.setParentFilter(OrgChgUtil.getView(this.getView(), "homs_orgbatchchgbill"), orgObject, beforeF7SelectEvent);
                // 行政组织类型
                DynamicObject adminOrgType = (DynamicObject) this.getModel().getValue("adminorgtype");
                AdminOrgBatchChgHelper.setOrgTypeFilter(beforeF7SelectEvent, adminOrgType);
                // Virtual organizations are never offered as a parent.
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("isvirtualorg", "!=", Character.valueOf('1')));
                beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("上级行政组织",
                        "AdminorgFastChgPlugin_7", "odc-homs-formplugin", new Object[0]));
                break;
            case "corporateorg":
                // Corporate orgs are limited to those whose oprsts is "1".
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("oprsts", "=", "1"));
                break;
            case "adminorgtype":
                // 根据上级行政组织的类型过滤可选的组织类型
                DynamicObject parentOrg = this.getModel().getDataEntity().getDynamicObject("parentorg");
                // With no parent, or a parent without a type, every org type stays selectable.
                if (Objects.nonNull(parentOrg) && Objects.nonNull(parentOrg.getDynamicObject("adminorgtype"))) {
                    String number = parentOrg.getDynamicObject("adminorgtype").getString("number");
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
                    // The parent's type is reloaded by number to read its type standard, which
                    // then picks the allowed standards from ADMIN_ORG_TYPE_MAP.
                    DynamicObject adminOrgTypeObject = helper.loadDynamicObject(new QFilter("number", "=", number));
                    long adminOrgStdId = adminOrgTypeObject.getLong("adminorgtypestd.id");
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("adminorgtypestd", "in", AdminorgFastChgBillPlugin.ADMIN_ORG_TYPE_MAP.get(adminOrgStdId)));
                }
                break;
            case "struct_parent_org":
                AdminOrgBatchChgHelper.showStructParentOrgF7(beforeF7SelectEvent, getView());
                break;
            default:
                break;
        }
    }

    /**
     * 选择协作关系类型时，排除隶属关系类型及分录中已选的类型
     *
     */
    private void setCoopTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only relation types whose team type classification is OTCLASSIFY_1010 are offered.
        QFilter coopreltypQf = new QFilter("orgteamtype.fbasedataid", "=", OrgBatchChgBillConstants.OTCLASSIFY_1010);
        beforeF7SelectEvent.getCustomQFilters().add(coopreltypQf);
        List<Long> typeIds = new ArrayList<>();
        // The affiliation type is always excluded, and so is every type already used in a row, so
        // each type can be chosen at most once per entry.
        typeIds.add(TeamCoopRelConstants.AFFILIATION_ID);
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                "cooprelentryentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.forEach(dynamicObject -> {
                if (dynamicObject != null && dynamicObject.getDynamicObject("coopreltyp") != null) {
                    typeIds.add(dynamicObject.getLong("coopreltyp.id"));
                }
            });
        }

        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", typeIds));
    }

    /**
     * Passes the saved entry id back to the parent page, but only after a save that did not fail.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        OperationResult result = eventArgs.getOperationResult();
        // A failed operation stops here, so the parent gets no id for an unsaved entry.
        if (!ObjectUtils.isEmpty(result) && !result.isSuccess()) {
            return;
        }
        // 保存时，返回数据给父页面
        if (HRStringUtils.equals(eventArgs.getOperateKey(), "save") || HRStringUtils.equals(eventArgs.getOperateKey()
                , "saveandnew")) {
            this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only tb_del is handled; with rows selected the user confirms first, and the count of
        // selected rows appears in the message.
        if ("tb_del".equals(evt.getItemKey())) {
            EntryGrid cooprelEntryGrid = (EntryGrid) this.getView().getControl("cooprelentryentity");
            int length = cooprelEntryGrid.getSelectRows().length;
            if (length > 0) {
                // The callback id del_row ties this confirmation to the branch in confirmCallBack.
                ConfirmCallBackListener deleteEntryCallBackListener = new ConfirmCallBackListener("del_row", this);
                this.getView().showConfirm(ResManager.loadKDString("你已选中%s条记录，删除后将不可恢复，是否继续？", "AdminorgFastChgPlugin_0",
                        "odc-homs-formplugin", new Object[]{length}), MessageBoxOptions.OKCancel,
                        deleteEntryCallBackListener);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选中需要操作的行。", "AdminorgFastChgPlugin_4",
                        "odc-homs-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("del_row".equals(event.getCallBackId())) {
            // Rows are read again when the user confirms, so the rows selected at that moment are
            // the ones deleted.
            if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                EntryGrid strategyEntryGrid = (EntryGrid) this.getView().getControl("cooprelentryentity");
                int[] rows = strategyEntryGrid.getSelectRows();
                this.getModel().deleteEntryRows("cooprelentryentity", rows);
            }
        }
    }

    /**
     * 根据需要设置tips
     *
     */
    private void setTips() {
        // For each column in TIPS_ARR, asks the hrcs service for prompt text about the current
        // data; only the first string returned becomes a hover tip.
        Arrays.stream(TIPS_ARR).forEach(tipsName -> {
            Tips tips = new Tips();
            List<String> tipsStr = (List) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService",
                    "queryPromptForString", new Object[]{"homs_batchorgentity", tipsName, this.getModel().getDataEntity()});
            if (!CollectionUtils.isEmpty(tipsStr)) {
                tips.setContent(new LocaleString(tipsStr.get(0)));
                tips.setType("text");
                tips.setTriggerType("hover");
                tips.setIsConfirm(false);
                tips.setShowIcon(true);
                TipsSupport control = (TipsSupport) this.getControl(tipsName);
                // A column whose control is not on the form is skipped without an error.
                if (null != control) {
                    control.addTips(tips);
                }
            }
        });
    }

    /**
     * Before save, each collaboration row's team is replaced with the team's historical version
     * that is valid today, matched on boid.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "saveandnew")) {
            DynamicObjectCollection coopRelEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                    "cooprelentryentity");
            if (!CollectionUtils.isEmpty(coopRelEntry)) {
                Set<Long> orgTeamIdSet = (Set) coopRelEntry.stream().map(entry -> entry.getLong("cooporgteam.boid"))
                        .collect(Collectors.toSet());
                Map<Long, DynamicObject> teamIdMap = getHisTeamMap(orgTeamIdSet);
                // A row whose team has no matching historical version gets null, because the map
                // lookup returns nothing for it.
                coopRelEntry.forEach(entry -> entry.set("cooporgteam",
                        teamIdMap.get(entry.getLong("cooporgteam.boid"))));
            }
        }
    }

    /**
     * Loads team versions that are not current, whose start and end dates include today, and whose
     * status is effecting or invalided, then keys them by boid.
     */
    private Map<Long, DynamicObject> getHisTeamMap(Set<Long> orgTeamIdSet) {
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgteam");
        Date effDate = new Date();
        QFilter hisVersionFilter = new QFilter("iscurrentversion", "=", "0").and(
                        new QFilter("bsed", "<=", effDate).and(new QFilter("bsled", ">=", effDate)))
                .and(new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus()
                        , EnumHisDataVersionStatus.INVALIDED.getStatus())));
        QFilter idFilter = new QFilter("boid", "in", orgTeamIdSet);
        DynamicObject[] orgTeams = adminOrgHelper.loadDynamicObjectArray(new QFilter[]{idFilter, hisVersionFilter});
        // If two loaded versions share a boid, Collectors.toMap throws IllegalStateException.
        return Arrays.stream(orgTeams).collect(Collectors.toMap(team -> team.getLong("boid"), team -> team));
    }

    // 设置实体对象的组织值
    private void setOrg() {
        // The org passed by the parent page is written only when present; otherwise the model
        // keeps the org it already has.
        Object orgParam = getView().getFormShowParameter().getCustomParam("org");
        if (orgParam != null) {
            getModel().setValue("org", orgParam);
        }
    }

}

/*
 * Drives the edit form for an org-chart card style: it hosts a custom card-designer control, keeps
 * the form's field, colour-scheme and applicable-organisation entries in step with it, and gates
 * save, enable, disable and modify. On open, preOpenForm sets the caption, then afterCreateNewData
 * (unsaved records) or beforeBindData (saved or copied records) builds a NewCardStyleInitData
 * payload from the enabled card fields and style-library rows of the record's card dimension and
 * pushes it to the control. The control answers through customEvent: submitCardStyle writes the
 * chosen style and field selection into the model and sets the page-cache flag that save requires,
 * while editStatus clears it. A second page-cache flag lets the first applicable-organisation row
 * be created from the owning organisation once. Pickers opened from the toolbars return through
 * closedCallBack, which appends organisation or colour-scheme rows.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.OrgChartNewServiceHelper;
import kd.hr.homs.business.service.utils.RulePreviewUtil;
import kd.hr.homs.common.model.ColorSchemaBo;
import kd.hr.homs.formplugin.web.newcardstyle.service.NewCardStyleHelper;
import kd.hr.homs.formplugin.web.newcardstyle.vo.CardStyleStdlibVo;
import kd.hr.homs.formplugin.web.newcardstyle.vo.ExampleTreeData;
import kd.hr.homs.formplugin.web.newcardstyle.vo.NewCardConfig;
import kd.hr.homs.formplugin.web.newcardstyle.vo.NewCardStyleConstant;
import kd.hr.homs.formplugin.web.newcardstyle.vo.NewCardStyleInitData;
import kd.hr.homs.formplugin.web.newcardstyle.vo.PresetFieldGroup;
import kd.hr.homs.formplugin.web.neworgchart.vo.NewChartHelper;
import kd.hr.homs.formplugin.web.orgchart.ChartHelper;

/**
 * @Description 新版卡片样式
 */
public class NewCardStylePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, NewCardStyleConstant {
    private static final Log LOG = LogFactory.getLog(NewCardStylePlugin.class);

    /**
     * Key of the owning-organisation field; while the seeding flag is "1", choosing a value here
     * can create the first applicable-organisation row (see propertyChanged).
     */
    private static final String BELONGS_ADMINORG = "adminorg";
    /**
     * Key of the organisation field inside each applicable-organisation row; its F7 and the
     * multi-select picker both exclude organisations already listed.
     */
    private static final String APPLY_ADMINORG = "adminorgid";
    /**
     * Property path read to scope every card-field, style-library and permission lookup to the
     * record's card dimension.
     */
    private static final String CARDDIMENSION_ID = "carddimension.id";
    private static final String ORGENTRYENTITY = "orgentryentity";
    /**
     * Page-cache key: "1" lets propertyChanged seed the first applicable-organisation row from the
     * owning organisation; it becomes "0" for saved or copied records, after seeding, and after
     * the multi-select picker adds rows.
     */
    private static final String ORGTEAMTOENTRY = "orgteamtoentry";

    /**
     * Close-callback id of the colour-scheme dialog; closedCallBack routes it to fillColorEntry.
     */
    private static final String COLOR_RULE_CALL_BACK_ID = "color_rule_call_back_id";
    /**
     * Payload keys under which the card designer returns the ids of all selected fields and of the
     * default-shown fields.
     */
    private static final String SELECTED_ALL_FIELDS = "selectedAllFields";
    private static final String SELECTED_DEFAULT_FIELDS = "selectedDefaultFields";
    /**
     * Page-cache key: "1" means the designer's current result is in the model and save may
     * proceed; editStatus resets it to "0".
     */
    private static final String IS_EDITED_CARD_STYLE = "is_edited_cardstyle";
    // 预设的默认选中字段（展示负责人与数字信息的模板）
    private static final List<Long> CARD_SELECTED_FIELD_IDS = Arrays.asList(1010L, 1040L, 1050L, 1060L, 1070L, 1210L);
    // 预设的仅展示行政组织名称的模板字段
    private static final List<Long> TEMPLATE_ONE_ID = Collections.singletonList(1010L);
    // 预设的展示文本信息的模板字段
    private static final List<Long> TEMPLATE_THREE_IDS = Arrays.asList(1010L, 1150L, 1190L, 1110L, 1120L);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        OperationStatus status = e.getFormShowParameter().getStatus();
        // 动态修改标题
        if (isPageStatusNew(status)) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("新增卡片样式", "CardStylePlugin_3", "odc-homs-formplugin"));
        }

        if (OperationStatus.EDIT == status) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle_new");
            // In edit mode the caption becomes the localized pattern filled with the stored name,
            // read by the primary key the form was opened with.
            DynamicObject dy = helper.queryOne("name", ((BaseShowParameter) e.getSource()).getPkId());
            String message = String.format(Locale.ROOT, ResManager.loadKDString("卡片样式-%s", "CardStylePlugin_8", "odc-homs-formplugin"), dy.getString("name"));
            e.getFormShowParameter().setCaption(message);
        }
    }

    /***
     * 描述 是否是新增状态
     */
    private boolean isPageStatusNew(OperationStatus status) {
        return OperationStatus.ADDNEW == status;
    }

    @Override
    public void registerListener(EventObject e) {
        // Both organisation fields route their F7 opening to beforeF7Select, and both toolbars
        // route clicks to itemClick.
        super.registerListener(e);
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl(BELONGS_ADMINORG);
        fieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit adminorgscopeEdit = (BasedataEdit) this.getView().getControl(APPLY_ADMINORG);
        adminorgscopeEdit.addBeforeF7SelectListener(this);
        Toolbar orgtoolbar = (Toolbar) getView().getControl("orgadvcontoolbarap");
        orgtoolbar.addItemClickListener(this);
        Toolbar colorToolBar = (Toolbar) getView().getControl("advcontoolbarap");
        colorToolBar.addItemClickListener(this);
    }

    /**
     * 新建数据后，初始化卡片样式自定义控件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // An id of 0 marks a record not yet saved; the card dimension is then locked and the
        // designer receives a fresh payload.
        long pkValue = this.getModel().getDataEntity().getLong("id");
        if (pkValue == 0) {
            getView().setEnable(Boolean.FALSE, "carddimension");
            CustomControl customcontrolap = (CustomControl) getView().getControl("customcontrolap");
            // Each push to the designer names its action: addCardStyle here, initCardStyle for
            // saved records, copyCardStyle for copies and editCardStyle on modify.
            customcontrolap.setData(NewCardStyleHelper.buildSuccessResultData(this.initCustomControlData(), "addCardStyle", "init"));
        }
    }

    /**
     * 初始化自定义控件数据
     *
     * @return
     */
    private NewCardStyleInitData initCustomControlData() {
        // Assembles the designer payload: sample tree fields, style-library entries, default
        // selected fields, three preset groups and finally the full field list with the current
        // selection. Each card-field lookup runs its own homs_cardconfig query, so one call
        // queries that entity five times.
        NewCardStyleInitData initData = new NewCardStyleInitData();
        ExampleTreeData exampleTreeData = new ExampleTreeData("test1001");
        kd.hr.homs.formplugin.web.neworgchart.vo.ExampleTreeData exampleTreeData1 = NewChartHelper.getExampleTreeData();
        // Only the show-field list is taken from the shared new-chart sample tree; the local
        // ExampleTreeData keeps its own id.
        exampleTreeData.setShowFields(exampleTreeData1.getShowFields());
        List<CardStyleStdlibVo> presetCardStyleRuleList = this.getPresetCardStyleRule();
        // 选中的字段
        List<NewCardConfig> cardSelectedFields = this.getCardSelectedFields(CARD_SELECTED_FIELD_IDS);
        List<PresetFieldGroup> presetFieldsGroup = this.getPresetFieldGroup();
        initData.setExampleTreeData(exampleTreeData);
        initData.setPresetCardStyleRuleList(presetCardStyleRuleList);
        initData.setCardSelectedFields(cardSelectedFields);
        initData.setPresetFieldsGroup(presetFieldsGroup);
        // Runs last so the payload carries the selection read from the record's field entry, or
        // the configured defaults for a new record.
        setSelectedFields(initData);
        return initData;
    }

    /**
     * 设置字段数据
     * 字段数据以db数据中的 index 为准
     *
     * @param initData
     */
    private void setSelectedFields(NewCardStyleInitData initData) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");

        // 先获取所有字段
        long carddimensionid = this.getModel().getDataEntity(true).getLong(CARDDIMENSION_ID);
        QFilter cardDimensionFilter = new QFilter("carddimension", "=", carddimensionid);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Fields come back ordered by index in the query itself, so allFieldList keeps that
        // display order without an in-memory sort.
        DynamicObject[] allFieldConfig = helper.queryOriginalArray("id,name,fieldidentifier,fieldtype,fieldgroup,iconcode,iconclassname,iconurl,index,sampledate"
                , new QFilter[]{cardDimensionFilter, enableFilter}, "index");

        List<NewCardConfig> allFieldList = Arrays.stream(allFieldConfig)
                .map(dy -> {
                    NewCardConfig cardConfig = new NewCardConfig();
                    cardConfig.setId(dy.getString("id"));
                    cardConfig.setName(dy.getString("name"));
                    cardConfig.setKey(dy.getString("fieldidentifier"));
                    // fieldtype must hold an integer string; anything else makes Integer.parseInt
                    // throw and aborts building the payload.
                    cardConfig.setRender(Integer.parseInt(dy.getString("fieldtype")));
                    cardConfig.setFieldSort(dy.getString("fieldgroup"));
                    cardConfig.setIndex(dy.getInt("index"));
                    cardConfig.setIconClassName(dy.getString("iconclassname"));
                    cardConfig.setIconCode(dy.getString("iconcode"));
                    cardConfig.setIconUrl(dy.getString("iconurl"));
                    // Only the name field is marked non-editable (0) and every other field gets 1,
                    // whereas getNewCardConfig sets the flag only for the name field.
                    if("name".equals(dy.getString("fieldidentifier"))){
                        cardConfig.setIsEdit(0);
                    }else{
                        cardConfig.setIsEdit(1);
                    }
                    return cardConfig;
                })
                .collect(Collectors.toList());


        // 接着查询选中字段
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();

        // 选中字段
        List<String> selectDefaultFieldList;
        List<String> selectAllFieldList;

        // A new record that is not a copy has no field entry yet, so the selection comes from
        // configuration: defaults are the enabled fields whose ids appear in
        // CARD_SELECTED_FIELD_IDS, kept in index order rather than list order, and every enabled
        // field counts as selected.
        if (isPageStatusNew(status) && !isCopy()) {
            // 新增状态
            // 预设默认字段 id
            selectDefaultFieldList = Arrays.stream(allFieldConfig)
                    .filter(field -> CARD_SELECTED_FIELD_IDS.contains(field.getLong("id")))
                    .map(field -> field.getString("id"))
                    .collect(Collectors.toList());
            // 预设所有字段 id
            selectAllFieldList = allFieldList.stream()
                    .map(NewCardConfig::getId)
                    .collect(Collectors.toList());
        } else {
            // 修改和复制，有已经选中的字段
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cardentryentity");
            // Edited, viewed and copied records rebuild the selection from cardentryentity, split
            // on isdefault; e.g. rows (1010,"0"), (1040,"0"), (1010,"1") give defaults [1010] and,
            // after the union and distinct below, all [1010, 1040].
            Map<Boolean, List<String>> isDefaultVsSelectedFieldList = entryEntity.stream().collect(
                    Collectors.groupingBy(
                            row -> "1".equals(row.getString("isdefault")),
                            Collectors.mapping(row -> {
                                        DynamicObject field = row.getDynamicObject("cardcontentid");
                                        return field.getString("id");
                                    },
                                    Collectors.toList())));
            // 默认字段也属于全部字段，合并后去重
            selectDefaultFieldList = isDefaultVsSelectedFieldList.getOrDefault(Boolean.TRUE, Collections.emptyList());
            selectAllFieldList = isDefaultVsSelectedFieldList.getOrDefault(Boolean.FALSE, new ArrayList<>());
            selectAllFieldList.addAll(selectDefaultFieldList);
            selectAllFieldList = selectAllFieldList.stream()
                    .distinct()
                    .collect(Collectors.toList());
        }
        initData.setAllFields(allFieldList);
        initData.setSelectedAllFields(selectAllFieldList);
        initData.setSelectedDefaultFields(selectDefaultFieldList);
    }

    private boolean isCopy() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Copy mode is signalled only by the iscopy custom parameter; an absent parameter counts
        // as false.
        Boolean isCopy = ((Boolean) formShowParameter.getCustomParam("iscopy"));

        return isCopy != null && isCopy;
    }


    private Map<String, Object> getExampleTreeData() {
        Map<String, Object> exampleDataMap = new HashMap<>(16);
        exampleDataMap.put("name", ResManager.loadKDString("人力资源部", "NewCardStylePlugin_9", "odc-homs-formplugin"));
        exampleDataMap.put("personname", ResManager.loadKDString("王小明", "NewCardStylePlugin_1", "odc-homs-formplugin"));
        exampleDataMap.put("personavtor", "/images/pc/other/hr_kptx1_200_200.png");
        exampleDataMap.put("positionname", ResManager.loadKDString("人力资源总监", "NewCardStylePlugin_2", "odc-homs-formplugin"));
        exampleDataMap.put("personcount", 30);
        exampleDataMap.put("positioncount", 5);
        exampleDataMap.put("establishmentdate", "2012-08-02");
        exampleDataMap.put("adminorgfunction.name", ResManager.loadKDString("人力资源", "NewCardStylePlugin_3", "odc-homs-formplugin"));
        exampleDataMap.put("companyarea.name", ResManager.loadKDString("中国", "NewCardStylePlugin_4", "odc-homs-formplugin"));
        exampleDataMap.put("city.name", ResManager.loadKDString("深圳", "NewCardStylePlugin_5", "odc-homs-formplugin"));
        return exampleDataMap;
    }


    private List<CardStyleStdlibVo> getPresetCardStyleRule() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_cardstylestdlib");
        long carddimensionid = this.getModel().getDataEntity(true).getLong(CARDDIMENSION_ID);
        QFilter cardDimensionFilter = new QFilter("carddimension", "=", carddimensionid);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Style-library rows are sorted by number as strings, so "10" sorts before "9"; an empty
        // result returns an empty list.
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,name,issyspreset,cardstyle_tag",
                new QFilter[]{cardDimensionFilter, enableFilter});
        // 排序 number
        dynamicObjects = Arrays.stream(dynamicObjects)
                .sorted(Comparator.comparing(dy -> dy.getString("number")))
                .toArray(DynamicObject[]::new);

        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        // Only id, name and the stored cardstyle tag are passed to the designer for each library
        // row.
        return Arrays.stream(dynamicObjects)
                .map(dynamicObject -> {
                    CardStyleStdlibVo stdlibVo = new CardStyleStdlibVo();
                    stdlibVo.setId(dynamicObject.getString("id"));
                    stdlibVo.setName(dynamicObject.getString("name"));
                    stdlibVo.setCardStyle(dynamicObject.getString("cardstyle_tag"));
                    return stdlibVo;
                })
                .collect(Collectors.toList());
    }

    /**
     * Same query as setSelectedFields, but sorted in memory by index after mapping, and it also
     * fills sample data.
     */
    private List<NewCardConfig> getNewCardConfig() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardconfig");
        long carddimensionid = this.getModel().getDataEntity(true).getLong(CARDDIMENSION_ID);
        QFilter cardDimensionFilter = new QFilter("carddimension", "=", carddimensionid);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,name,fieldidentifier,fieldtype,fieldgroup,iconcode,iconclassname,iconurl,index,sampledate",
                new QFilter[]{cardDimensionFilter, enableFilter});

        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(dynamicObjects)
                .map(dy -> {
                    NewCardConfig cardConfig = new NewCardConfig();
                    cardConfig.setId(dy.getString("id"));
                    cardConfig.setName(dy.getString("name"));
                    cardConfig.setKey(dy.getString("fieldidentifier"));
                    cardConfig.setRender(Integer.parseInt(dy.getString("fieldtype")));
                    cardConfig.setFieldSort(dy.getString("fieldgroup"));
                    cardConfig.setIndex(dy.getInt("index"));
                    cardConfig.setIconClassName(dy.getString("iconclassname"));
                    cardConfig.setIconCode(dy.getString("iconcode"));
                    cardConfig.setIconUrl(dy.getString("iconurl"));
                    String sampleData = dy.getString("sampledate");
                    if (!StringUtils.isEmpty(sampleData)) {
                        // Only the text before the first "!" becomes sample data; e.g. "abc!def"
                        // gives "abc", and a value without "!" is kept whole.
                        cardConfig.setSampleData(sampleData.split("!")[0]);
                    }
                    if("name".equals(dy.getString("fieldidentifier"))){
                        cardConfig.setIsEdit(0);
                    }
                    return cardConfig;
                }).sorted(Comparator.comparingInt(NewCardConfig::getIndex)).collect(Collectors.toList());
    }

    private List<NewCardConfig> getCardSelectedFields(List<Long> ids) {
        List<NewCardConfig> newCardConfig = this.getNewCardConfig();
        // Keeps the enabled fields whose numeric id is in ids, in index order; ids not configured
        // for the dimension are simply absent, and a non-numeric id makes Long.parseLong throw.
        return newCardConfig.stream().filter(data -> ids.contains(Long.parseLong(data.getId()))).collect(Collectors.toList());
    }

    private List<PresetFieldGroup> getPresetFieldGroup() {
        // Three fixed template groups in this order: name only, owner plus figures (the default
        // set), and text information; each group's field list comes from a separate query.
        List<PresetFieldGroup> presetFieldsGroup = new ArrayList<>();
        PresetFieldGroup presetFieldGroup1 = new PresetFieldGroup("sf001", ResManager.loadKDString("仅展示行政组织名称时", "NewCardStylePlugin_6", "odc-homs-formplugin"), 28);
        presetFieldGroup1.setList(this.getCardSelectedFields(TEMPLATE_ONE_ID));
        PresetFieldGroup presetFieldGroup2 = new PresetFieldGroup("sf002", ResManager.loadKDString("当展示负责人与数字信息时", "NewCardStylePlugin_7", "odc-homs-formplugin"), 136);
        presetFieldGroup2.setList(this.getCardSelectedFields(CARD_SELECTED_FIELD_IDS));
        PresetFieldGroup presetFieldGroup3 = new PresetFieldGroup("sf003", ResManager.loadKDString("当展示文本信息时", "NewCardStylePlugin_8", "odc-homs-formplugin"), 104);
        presetFieldGroup3.setList(this.getCardSelectedFields(TEMPLATE_THREE_IDS));
        presetFieldsGroup.add(presetFieldGroup1);
        presetFieldsGroup.add(presetFieldGroup2);
        presetFieldsGroup.add(presetFieldGroup3);

        return presetFieldsGroup;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // pkValue 0 with no iscopy parameter means a fresh record, the one case that sets the
        // seeding flag to "1".
        Long pkValue = (Long) this.getModel().getDataEntity(true).getPkValue();
        Boolean iscopy = (Boolean) ((BaseView) e.getSource()).getFormShowParameter().getCustomParam("iscopy");
        if (pkValue == 0 && iscopy == null) {
            this.getPageCache().put(ORGTEAMTOENTRY, "1");
        } else {
            this.getPageCache().put(ORGTEAMTOENTRY, "0");
            // Saved and copied records already carry a card style, so they are marked as submitted
            // and can be saved without pressing the designer's finish first.
            this.getPageCache().put(IS_EDITED_CARD_STYLE, "1");
            // The colour grid's glyph, rule text and glyph colour and the trimmed organisation
            // numbers are refilled from the stored rows on every bind.
            this.initColorEntry();
            this.updateCSColorEntry();
            this.updateOrgEntryNumber();
        }

        // Copy handling pushes its own payload and returns early, skipping the view-mode switch
        // below; isCopy clears data-changed itself.
        if (this.isCopy(iscopy)) {
            return;
        }
        if (pkValue > 0) {
            // Saved records open read-only; the modify operation switches the designer to editing
            // (see afterDoOperation).
            getView().setStatus(OperationStatus.VIEW);
            CustomControl customcontrolap = (CustomControl) getView().getControl("customcontrolap");
            NewCardStyleInitData initData = this.initCustomControlData();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle_new");
            DynamicObject dynamicObject = helper.queryOne("cardstyle_tag", pkValue);
            // The cardstyle tag is re-read from the database by primary key, so the designer
            // starts from the last saved style.
            initData.setCardStyleRule(dynamicObject.getString("cardstyle_tag"));
            customcontrolap.setData(NewCardStyleHelper.buildSuccessResultData(initData, "initCardStyle", "init"));

        }
        // The setup writes above would otherwise mark the form as changed.
        getModel().setDataChanged(false);
    }

    private void initColorEntry() {
        DynamicObjectCollection colorEntry = this.getModel().getEntryEntity("colorschemaentry");
        for (DynamicObject row : colorEntry) {
            // 颜色
            row.set("color", "▇▇");
            DynamicObject policy = row.getDynamicObject("policy");
            // Rows without a policy or without rule entries keep their current rule text;
            // otherwise only the first rule's filter condition is rendered as preview text.
            if (HRObjectUtils.isEmpty(policy)) {
                continue;
            }
            DynamicObjectCollection entryrulelist = policy.getDynamicObjectCollection("entryrulelist");
            if (CollectionUtils.isEmpty(entryrulelist)) {
                continue;
            }
            row.set("rule", this.getConditionPreviewStr(entryrulelist.get(0).getString("filtercondition")));
        }

    }

    private boolean isCopy(Boolean iscopy) {
        // Besides answering the question, a true iscopy locks the card dimension, trims the
        // organisation numbers and sends the copied record's cardstyle tag to the designer as
        // copyCardStyle.
        if (iscopy != null && iscopy) {
            getView().setEnable(Boolean.FALSE, "carddimension");
            this.updateOrgEntryNumber();
            CustomControl customcontrolap = (CustomControl) getView().getControl("customcontrolap");
            NewCardStyleInitData initData = this.initCustomControlData();
            String cardstyle = this.getModel().getDataEntity(true).getString("cardstyle_tag");
            initData.setCardStyleRule(cardstyle);
            customcontrolap.setData(NewCardStyleHelper.buildSuccessResultData(initData, "copyCardStyle", "init"));
            getModel().setDataChanged(false);
            return true;
        }
        return false;
    }

    private void updateOrgEntryNumber() {

        // Rewrites each applicable-organisation row's display number from its organisation's
        // number; an empty entry returns before touching the model.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ORGENTRYENTITY);
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        // The writes sit between beginInit and endInit, and the grid is refreshed afterwards so
        // the client shows the new values.
        getModel().beginInit();
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject entryDy = dynamicObjectCollection.get(i);
            // The number shown is the organisation number without its first four characters. A
            // number of four characters or fewer leaves it null.
            String orgNumber = entryDy.getString("adminorgid.number");
            this.getModel().setValue("adminorgnumber", HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4 ? orgNumber.substring(4) : null, i);
        }
        getModel().endInit();
        getView().updateView(ORGENTRYENTITY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Blank organisation rows are dropped before the toolbar is set up, for new and saved
        // records alike.
        deleteBlankRow();
        Long pkValue = (Long) this.getModel().getDataEntity(true).getPkValue();
        if (pkValue > 0) {
            setStatus();
        }
    }

    private void setStatus() {
        // Toolbar rules for a saved record: save is hidden; a system preset hides enable, disable
        // and modify; enable "1" shows disable and hides enable; any other enable value shows
        // enable and hides disable and modify.
        boolean isSysPreSet = getModel().getDataEntity(true).getBoolean("issyspreset");
        getView().setVisible(Boolean.FALSE, "bar_save");
        if (isSysPreSet) {
            getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify", "bar_enable");
        } else {
            if ("1".equals(this.getModel().getDataEntity(true).getString("enable"))) {
                getView().setVisible(Boolean.TRUE, "bar_disable");
                getView().setVisible(Boolean.FALSE, "bar_enable");
            } else {
                getView().setVisible(Boolean.TRUE, "bar_enable");
                getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify");
            }
        }
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 所属组织改变事件
        if (HRStringUtils.equals(BELONGS_ADMINORG, name)) {

            // Seeding happens only while the flag is "1", an owning organisation is set and the
            // entry is still empty; the flag then drops to "0" so later changes of the owning
            // organisation add no rows.
            String orgteamToEntry = this.getPageCache().get(ORGTEAMTOENTRY);
            if (HRStringUtils.isNotEmpty(orgteamToEntry) && HRStringUtils.equals("1", orgteamToEntry)) {
                DynamicObject orgTeam = getModel().getDataEntity().getDynamicObject(BELONGS_ADMINORG);
                DynamicObjectCollection orgentryentity = (DynamicObjectCollection) getModel().getEntryEntity(ORGENTRYENTITY);
                if (!HRObjectUtils.isEmpty(orgTeam) && orgentryentity.size() == 0) {
                    getModel().createNewEntryRow(ORGENTRYENTITY);
                    getModel().setValue(APPLY_ADMINORG, orgTeam, 0);
                    String orgNumber = orgTeam.getString("number");
                    // Same trim as updateOrgEntryNumber: "ABCD1001" becomes "1001", and a number
                    // of four characters or fewer stores null.
                    getModel().setValue("adminorgnumber", HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4 ? orgNumber.substring(4) : null);
                    this.getPageCache().put(ORGTEAMTOENTRY, "0");
                }
            }

        } else if (HRStringUtils.equals(APPLY_ADMINORG, name)) {
            // 适用组织改变事件
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet == null || changeSet.length == 0) {
                return;
            }
            // Only the first change is used; the number is written on that change's own row
            // entity, so the edited row is updated wherever it sits, then the grid is refreshed.
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            if (newValue instanceof DynamicObject) {
                DynamicObject dataEntity = changeData.getDataEntity();
                String orgNumber = ((DynamicObject) newValue).getString("number");
                dataEntity.set("adminorgnumber", HRStringUtils.isNotEmpty(orgNumber) && orgNumber.length() > 4 ? orgNumber.substring(4) : null);
                this.getView().updateView(ORGENTRYENTITY);
            }

        }
    }


    /**
     * 删除空白行
     */
    private void deleteBlankRow() {
        // An empty entry with a current row index above 0 deletes that current row; otherwise
        // every row whose organisation is missing or has id 0 is deleted.
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(ORGENTRYENTITY);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ORGENTRYENTITY);
        if (CollectionUtils.isEmpty(dynamicObjectCollection) && entryCurrentRowIndex > 0) {
            this.getModel().deleteEntryRow(ORGENTRYENTITY, entryCurrentRowIndex);
        } else {
            // 倒序删除，避免删除后行号前移而漏删
            for (int index = dynamicObjectCollection.size() - 1; index >= 0; index--) {
                DynamicObject dy = dynamicObjectCollection.get(index);
                if (dy.getDynamicObject("adminorgid") == null || dy.getLong("adminorgid.id") == 0) {
                    this.getModel().deleteEntryRow(ORGENTRYENTITY, index);
                }
            }
        }


    }

    /**
     * f7 组件弹出之前执行，用于控制查询条件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 所属组织
        String key = beforeF7SelectEvent.getProperty().getName();
        // Both pickers use the list F7 form and the organisation permission filter built from the
        // record's card dimension and the form's show parameter.
        long carddimensionId = this.getModel().getDataEntity().getLong(CARDDIMENSION_ID);
        ChartHelper helper = new ChartHelper();
        if (BELONGS_ADMINORG.equals(key)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setFormId("bos_listf7");
            beforeF7SelectEvent.getCustomQFilters().add(helper.getPermFilter(carddimensionId, this.getView().getFormShowParameter()));
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("所属组织", "CardStylePlugin_6", "odc-homs-formplugin"));
        }

        if (APPLY_ADMINORG.equals(key)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setFormId("bos_listf7");
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("适用组织", "CardStylePlugin_7", "odc-homs-formplugin"));
            QFilter permFilter = helper.getPermFilter(carddimensionId, this.getView().getFormShowParameter());
            // Organisations already in the entry are excluded so the same organisation cannot be
            // picked twice from this F7.
            QFilter orgIdFilter = getAlreadyChooseOrg();
            beforeF7SelectEvent.getCustomQFilters().add(permFilter);
            beforeF7SelectEvent.getCustomQFilters().add(orgIdFilter);
        }

    }

    /**
     * 操作前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // 操作 - 保存
        if ("save".equals(operateKey)) {
            this.getModel().getValue("cardstyleflag");

            // Save runs three checks in this order and stops at the first failure with a tip and a
            // cancelled operation: colour rules must match the colour dimension, the designer
            // result must be submitted, and the colour rules must pass validRule.
            boolean checkColorDimensionFail = checkColorDimension();
            if (checkColorDimensionFail) {
                String msg = ResManager.loadKDString("配色方案信息中的显示维度与规则中的不一致，请修改。",
                        "NewChartOrgChartPlugin_9",
                        "odc-homs-formplugin");
                getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }

            // 判断卡片样式是否编辑
            String editFlag = this.getPageCache().get(IS_EDITED_CARD_STYLE);
            // Any value other than "1", including an absent cache entry, blocks save; editStatus
            // sets "0" and submitCardStyle sets "1".
            if (!"1".equals(editFlag)) {
                String msg = ResManager.loadKDString("请先点击“卡片样式”的“完成”，再保存。",
                        "NewChartOrgChartPlugin_10",
                        "odc-homs-formplugin");
                getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }

            // Only the first validation message is shown.
            List<String> checkRuleResult = this.checkRule();
            if (!CollectionUtils.isEmpty(checkRuleResult)) {
                getView().showTipNotification(checkRuleResult.get(0));
                args.setCancel(true);
                return;
            }

        }

        // Enable, disable and modify require permission on the record's owning organisation under
        // its card dimension; the error message is filled with the record's number.
        if ("disable".equals(operateKey) || "enable".equals(operateKey) || "modify".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (!ChartHelper.checkOrgTeamPerm(dataEntity, this.getView().getFormShowParameter(), "carddimension", "adminorg")) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("%s：无数据的所属组织权限，请联系管理员。",
                        "OrgChartStyleEditPlugin_8",
                        "odc-homs-formplugin"
                        , this.getModel().getDataEntity().getString("number")));
            }
        }

    }

    private boolean checkColorDimension() {
        DynamicObjectCollection colorEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("colorschemaentry");
        String colorDimension = this.getModel().getDataEntity().getString("colordimension");

        // Each valid row's first rule condition maps to "1" for admin-org type, "2" for admin-org
        // layer and "0" otherwise; e.g. colordimension "1" with rules on type and layer gives
        // {"1","2"}, "2" differs, so true is returned and save is refused. With no valid rows the
        // set is empty and the result is false.
        Set<String> ruleParamSet = colorEntry.stream()
                .filter(OrgChartNewServiceHelper.validEntryValue())
                .map(row -> {
                    DynamicObject policy = row.getDynamicObject("policy");
                    DynamicObjectCollection entryrulelist = policy.getDynamicObjectCollection("entryrulelist");
                    return entryrulelist.get(0).getString("filtercondition");
                })
                .map(conditionJson -> SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class))
                .map(ruleConditionInfo -> ruleConditionInfo.getConditionList().get(0))
                .map(ConditionInfo::getParam)
                .map(param -> {
                    if ("type.haos_adminorgtype.id".equals(param)) {
                        return "1";
                    } else if ("layer.haos_adminorglayer.id".equals(param)) {
                        return "2";
                    }
                    return "0";
                })
                .collect(Collectors.toSet());

        return ruleParamSet.stream().anyMatch(entryColorDimension -> {
            return !colorDimension.equals(entryColorDimension);
        });
    }

    private List<String> checkRule() {
        DynamicObjectCollection colorEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("colorschemaentry");
        // Groups valid colour rows by colour code, each code mapping to the first-rule
        // filter-condition JSON of every row using it; validRule returns error messages, and an
        // empty result means the rules pass.
        Map<String, List<String>> colorVsRuleJsonList = colorEntry.stream()
                .filter(OrgChartNewServiceHelper.validEntryValue())
                .collect(Collectors.groupingBy(row -> row.getString("colorcode"),
                        Collectors.mapping(
                                row -> {
                                    DynamicObject policy = row.getDynamicObject("policy");
                                    DynamicObjectCollection entryrulelist = policy.getDynamicObjectCollection("entryrulelist");
                                    return entryrulelist.get(0).getString("filtercondition");
                                },
                                Collectors.toList()))
                );

        return OrgChartNewServiceHelper.validRule(colorVsRuleJsonList);
    }


    /**
     * 工具栏按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Adding applicable organisations: the picker lists enabled organisations allowed by the
        // permission filter and not already in the entry.
        if ("tb_neworgentry".equals(itemKey)) {
            // 新增适用组织
            long carddimensionId = this.getModel().getDataEntity().getLong(CARDDIMENSION_ID);
            ChartHelper helper = new ChartHelper();
            QFilter permFilter = helper.getPermFilter(carddimensionId, this.getView().getFormShowParameter());
            QFilter idFilter = getAlreadyChooseOrg();
            List<QFilter> filters = new ArrayList<>();

            filters.add(permFilter);
            filters.add(idFilter);
            filters.add(new QFilter("enable", "=", "1"));
            ListShowParameter listShowParameter = this.getF7ListShowParameter(filters);
            getView().showForm(listShowParameter);
        } else if ("advconbaritemap".equals(itemKey)) {
            // 颜色方案
            String colorDimension = this.getModel().getDataEntity().getString("colordimension");
            // The colour-scheme dialog opens only when a colour dimension other than "0" is set;
            // it receives that dimension and returns through COLOR_RULE_CALL_BACK_ID.
            if (HRStringUtils.isNotEmpty(colorDimension) && !"0".equals(colorDimension)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("homs_colorschema");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("colordimension", colorDimension);
                showParameter.setCloseCallBack(new CloseCallBack(this, COLOR_RULE_CALL_BACK_ID));
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * 已选适用组织过滤
     *
     * @return
     */
    private QFilter getAlreadyChooseOrg() {
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(ORGENTRYENTITY);
        // One organisation id per entry row feeds the not-in filter.
        List<Long> ids = dynamicObjectCollection.stream()
                .map(dy -> dy.getLong("adminorgid.id"))
                .collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "not in", ids);
        return idFilter;
    }

    /**
     * 适用组织多选列表参数
     *
     * @return
     */
    private ListShowParameter getF7ListShowParameter(List<QFilter> filters) {
        // Multi-select lookup over haos_adminorgteam, modal at 900 by 600 pixels; filters are
        // applied only when non-empty, and the result comes back through showOrgCallbackId.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setMultiSelect(true);
        listShowParameter.setBillFormId("haos_adminorgteam");
        listShowParameter.setFormId("bos_listf7");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);

        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.setCaption(ResManager.loadKDString("适用组织", "CardStylePlugin_7", "odc-homs-formplugin"));
        if (filters != null && !filters.isEmpty()) {
            listShowParameter.getListFilterParameter().setQFilters(filters);
        }
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "showOrgCallbackId"));
        listShowParameter.setHasRight(true);
        return listShowParameter;
    }

    /**
     * 响应弹层
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        // Routes picker results by action id; any other id is ignored.
        switch (actionId) {
            case "showOrgCallbackId":
                this.fillOrgEntryEntity(closedCallBackEvent);
                break;
            case COLOR_RULE_CALL_BACK_ID:
                this.fillColorEntry(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    private void fillColorEntry(ClosedCallBackEvent closedCallBackEvent) {
        // A closed dialog without return data adds nothing; otherwise one colour row is appended
        // from the returned scheme (rule preview text, glyph, colour code, policy id) and all row
        // colours are reapplied.
        if (closedCallBackEvent.getReturnData() != null) {
            ColorSchemaBo colorSchemaBo = (ColorSchemaBo) closedCallBackEvent.getReturnData();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("rule", getConditionPreviewStr(colorSchemaBo.getRule()));
            vs.addField("color", "▇▇");
            vs.addField("colorcode", colorSchemaBo.getColor());
            vs.addField("policy", colorSchemaBo.getRuleId());
            model.batchCreateNewEntryRow("colorschemaentry", vs);
            model.endInit();
            getView().updateView("colorschemaentry");
            this.updateCSColorEntry();
        }
    }

    private String getConditionPreviewStr(String ruleJson) {
        return RulePreviewUtil.getConditionPreviewStr(ruleJson);
    }

    /**
     * 弹框颜色
     */
    private void updateCSColorEntry() {
        // Styles are set by row position, so they are rebuilt for every row each time rows are
        // added or the grid is rebound; row i's color cell takes row i's colorcode.
        DynamicObjectCollection colorEntry = this.getModel().getEntryEntity("colorschemaentry");
        List<CellStyle> cellStyleList = new ArrayList<>(colorEntry.size());
        // 遍历设置子项颜色
        for (int i = 0; i < colorEntry.size(); i++) {
            DynamicObject row = colorEntry.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey("color");
            cellStyle.setForeColor(row.getString("colorcode"));
            cellStyleList.add(cellStyle);
        }
        EntryGrid entryGrid = (EntryGrid) getControl("colorschemaentry");
        entryGrid.setCellStyle(cellStyleList);
    }

    /**
     * 填充申请组织
     *
     * @param closedCallBackEvent 回调对象
     */
    private void fillOrgEntryEntity(ClosedCallBackEvent closedCallBackEvent) {
        // Appends one row per selected list row with its primary key and number, then clears the
        // seeding flag so a later owning-organisation choice adds no row.
        if (closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            listSelectedRows.forEach(selectedRow -> {
                vs.addField(APPLY_ADMINORG, selectedRow.getPrimaryKeyValue());
                vs.addField("adminorgnumber", selectedRow.getNumber());
            });
            model.batchCreateNewEntryRow(ORGENTRYENTITY, vs);
            model.endInit();
            getView().updateView(ORGENTRYENTITY);
            this.getPageCache().put(ORGTEAMTOENTRY, "0");
        }
    }

    /**
     * 消息框回调
     *
     * @param event 消息框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
    }

    /**
     * 自定义组件事件
     *
     * @param customEventArgs
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        String eventName = customEventArgs.getEventName();
        // submitCardStyle stores the designer's result, enables save and marks the style as
        // submitted; editStatus marks it as being edited, which blocks save until the next submit.
        switch (eventName) {
            case "submitCardStyle":
                dealWithCardDatas(customEventArgs);
                getView().setEnable(Boolean.TRUE, "bar_save");
                this.getPageCache().put(IS_EDITED_CARD_STYLE, "1");
                break;

            case "editStatus":
                editCardStyle(customEventArgs);
                break;
            default:
                break;
        }

    }

    private void dealWithCardDatas(CustomEventArgs customEventArgs) {
        // 上传的数据
        String returnData = customEventArgs.getEventArgs();
        if (HRStringUtils.isNotEmpty(returnData)) {
            HashMap<String, Object> returnMap = JSONObject.parseObject(returnData,
                    new TypeReference<HashMap<String, Object>>() {
                    });
            // 获取标准库id
            String cardstylestdlibid = (String) returnMap.get("cardstylestdlibid");
            // 获取卡片样式
            Object cardStyleRule = returnMap.get("cardStyleRule");
            // 获取已选全部字段
            List<String> selectedAllFieldList = (List<String>) returnMap.getOrDefault(SELECTED_ALL_FIELDS, new ArrayList<>());
            // 获取默认展示字段
            List<String> selectedDefaultFieldList = (List<String>) returnMap.getOrDefault(SELECTED_DEFAULT_FIELDS, new ArrayList<>());
            // Each model value is refreshed on the view before the field entry is rebuilt from the
            // two id lists.
            getModel().setValue("cardstylestdlibid", Long.parseLong(cardstylestdlibid));
            getModel().setValue("cardstyle_tag", cardStyleRule);
            getModel().setValue("cardstyleflag", "1");

            getView().updateView("cardstylestdlibid");
            getView().updateView("cardstyle_tag");
            getView().updateView("cardstyleflag");
            this.setFieldEntry(selectedAllFieldList, selectedDefaultFieldList);
        }
    }

    private void editCardStyle(CustomEventArgs customEventArgs) {
        this.getPageCache().put(IS_EDITED_CARD_STYLE, "0");
    }

    /**
     * 设置选择的字段，卡片选中状态同步
     *
     * @param selectedAllFieldList     全部字段
     * @param selectedDefaultFieldList 默认字段
     */
    private void setFieldEntry(List<String> selectedAllFieldList, List<String> selectedDefaultFieldList) {
        // Replaces cardentryentity completely: one row with isdefault '0' per id in the all list,
        // then one row with '1' per id in the default list, so an id in both lists gets two rows;
        // setSelectedFields reads them back by splitting on isdefault.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.deleteEntryData("cardentryentity");
        TableValueSetter vs = new TableValueSetter();
        selectedAllFieldList.forEach(id -> {
            vs.addField("cardcontentid", id);
            vs.addField("isdefault", '0');
        });

        selectedDefaultFieldList.forEach(((field) -> {
            vs.addField("cardcontentid", field);
            vs.addField("isdefault", '1');
        }));

        model.batchCreateNewEntryRow("cardentryentity", vs);
        model.endInit();
        getView().updateView("cardentryentity");
    }


    /**
     * 操作 - 之后
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            // 修改
            case "modify":
                // 禁止修改卡片维度
                this.getView().setEnable(Boolean.FALSE, "carddimension");
                // Modify locks the card dimension, swaps the enable, disable and modify buttons
                // for save, and tells the designer to start editing with no payload.
                this.getView().setVisible(Boolean.FALSE, "bar_enable", "bar_disable", "bar_modify");
                this.getView().setVisible(Boolean.TRUE, "bar_save");
                CustomControl customcontrolap = (CustomControl) this.getView().getControl("customcontrolap");
                customcontrolap.setData(NewCardStyleHelper.buildSuccessResultData(
                        null, "editCardStyle", "update"));
                break;
            case "enable":
                // Enable swaps buttons whether or not it succeeded; only on success is the chart
                // style checked, then saved from the card when checkChartStyle returns null, or a
                // non-empty message shown on the parent view if one exists.
                this.getView().setVisible(Boolean.FALSE, "bar_enable");
                this.getView().setVisible(Boolean.TRUE, "bar_disable", "bar_modify");

                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    String message = OrgChartNewServiceHelper.checkChartStyle(this.getModel().getDataEntity(), true, false);
                    if (message == null) {
                        OrgChartNewServiceHelper.saveChartStyleFromChartCard(this.getModel().getDataEntity());
                    } else {
                        if (this.getView().getParentView() != null && !"".equals(message)) {
                            this.getView().getParentView().showTipNotification(message);
                        }
                    }
                }

                // Enable always ends in view status with the whole view refreshed.
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().updateView();
                break;

            case "disable":
                // Disable changes buttons only on a successful result; a missing result does
                // nothing.
                if (afterDoOperationEventArgs.getOperationResult() == null) {
                    break;
                }
                boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
                if (success) {
                    this.getView().setVisible(Boolean.FALSE, "bar_disable", "bar_modify");
                    this.getView().setVisible(Boolean.TRUE, "bar_enable");
                    this.getView().setStatus(OperationStatus.VIEW);
                }
                break;

            case "deleteentryorg":
            case "save":
                // The status is captured before the chart-style sync so it can be restored
                // afterwards; deleteentryorg only restores it, while a successful save syncs the
                // chart style like enable but with the second checkChartStyle flag false.
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if ("save".equals(operateKey) && operationResult.isSuccess()) {
                    String message = OrgChartNewServiceHelper.checkChartStyle(this.getModel().getDataEntity(), false, false);
                    if (message == null) {
                        OrgChartNewServiceHelper.saveChartStyleFromChartCard(this.getModel().getDataEntity());
                    } else {
                        if (this.getView().getParentView() != null && !"".equals(message)) {
                            this.getView().getParentView().showTipNotification(message);
                        }
                    }
                }
                // 恢复操作前的页面状态
                this.getView().setStatus(status);
            default:
                break;
        }
    }


    /**
     * 校验卡片样式是否被结构图样式使用
     *
     * @return boolean
     */
    private boolean validateCardStyleIsUsing() {
        long cardid = this.getModel().getDataEntity(true).getLong("id");

        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fcardstyleid from t_homs_chartstyleentry where fcardstyleid = ? ");
        DataSet rs = HRDBUtil.queryDataSet("t_homs_chartstyleentry",
                new DBRoute("haos"), selectSql.toString(), new Long[]{cardid});
        if (!rs.isEmpty()) {
            String message = ResManager.loadKDString("该卡片样式已被结构图样式引用，不能修改卡片样式。",
                    "CardStylePlugin_5",
                    "odc-homs-formplugin");
            this.getView().showErrorNotification(message);
        }
        return !rs.isEmpty();
    }

}

/*
 * Drives a custom colour-scheme control on a card-style form and keeps its rules in the
 * "colorschemaentry" entry. Each row holds a colour and a JSON list of conditions in
 * "conditions_tag", and the first condition's dimension id tells which dimension the rules use. On
 * bind, the plugin sends the control the dimensions, the existing rules, the compare map and the
 * edit flag. Front-end custom events then add, save, delete or re-dimension rows and get their
 * result back through setData. Picking basedata values goes through a modal lookup whose
 * close-callback id carries the row index, and save is blocked when a rule lacks values or
 * duplicates another.
 */
package kd.hr.homs.formplugin.web.newcardstyle;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgCardConfigRepository;
import kd.hr.homs.business.service.orgchart.ColorSchemaRuleServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.enums.orgchart.CompareEnum;
import kd.hr.homs.common.enums.orgchart.FieldDataTypeEnum;
import kd.hr.homs.common.model.colorschema.ChangeDimensionReq;
import kd.hr.homs.common.model.colorschema.ColorSchemaConditionVo;
import kd.hr.homs.common.model.colorschema.ColorSchemaDimensionVo;
import kd.hr.homs.common.model.colorschema.ColorSchemaRuleKeyValVo;
import kd.hr.homs.common.model.colorschema.ColorSchemaRuleOpenF7Req;
import kd.hr.homs.common.model.colorschema.ColorSchemaRuleVo;
import kd.hr.homs.common.model.colorschema.ColorSchemaVo;
import kd.hr.homs.common.model.colorschema.DeleteColorSchemaRuleReq;
import kd.hr.homs.formplugin.web.newcardstyle.service.ColorSchemaServiceHelper;
import kd.hr.homs.formplugin.web.newcardstyle.service.NewCardStyleHelper;
import kd.hr.homs.formplugin.web.neworgchart.vo.ResultDataHelper;

/**
 * hr-homs-formplugin
 * 【自定义控件】配色方案
 *
 */
public class NewCardStyleColorSchemaPlugin extends AbstractFormPlugin {

    /**
     * Shared logger: customEvent, closedCallBack, initColorSchemaControlAp and getDefaultRule
     * write failures here and do not rethrow, so the form keeps working.
     */
    private static final Log LOGGER = LogFactory.getLog(NewCardStyleColorSchemaPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the entry rows already exist; initColorSchemaControlAp turns them
        // into the control's initial state.
        initColorSchemaControlAp();
    }

    /**
     * Only the "save" operation is checked here: every rule must have a non-empty first-condition
     * value list, and no two rows may have identical condition JSON; otherwise a tip is shown and
     * the save is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection colorSchemaEntry = dataModel.getEntryEntity("colorschemaentry");
            // A card style with no colour rules may be saved as is.
            if (colorSchemaEntry.isEmpty()) {
                return;
            }
            int ruleSize = colorSchemaEntry.size();
            // Duplicates are found by size: each row adds its raw JSON text, so 3 rows where two
            // have the same text give a set of 2, and 2 < 3 raises the "same rule" message; the
            // match is on exact text, not meaning.
            Set<String> conditionsTagJsonSet = new HashSet<>(ruleSize);
            boolean isComplete = true;
            for (DynamicObject rule : colorSchemaEntry) {
                String conditionsTag = rule.getString("conditions_tag");
                // A row with no condition JSON counts as incomplete and ends the loop at once,
                // leaving the set only partly filled.
                if (HRStringUtils.isEmpty(conditionsTag)) {
                    isComplete = false;
                    break;
                }
                conditionsTagJsonSet.add(conditionsTag);
                List<ColorSchemaConditionVo> conditions = JSONObject.parseArray(conditionsTag, ColorSchemaConditionVo.class);
                // Only the first condition of each rule is checked; the control writes one
                // condition per rule.
                List<String> values = conditions.get(0).getValues();
                if (CollectionUtils.isEmpty(values)) {
                    isComplete = false;
                    break;
                }
                // Also catches half-filled values such as ["", "5"] for an interval whose lower
                // bound was left blank.
                if (values.contains(null) || values.contains("")) {
                    isComplete = false;
                    break;
                }
            }

            String message;
            // Incompleteness is reported first, because after an early break the set size would
            // give a false duplicate result.
            if (!isComplete) {
                message = ResManager.loadKDString("配色方案条件值不能为空，请填写。", "NewCardStyleColorSchemaPlugin_4", "odc-homs-formplugin");
            } else if(conditionsTagJsonSet.size() < ruleSize){
                message = ResManager.loadKDString("配色方案存在相同规则，请保留1条。", "NewCardStyleColorSchemaPlugin_5", "odc-homs-formplugin");
            } else{
                message = null;
            }
            if (HRStringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                // Cancelling stops the save operation itself, not just the message.
                args.setCancel(true);
            }
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After "modify" the form becomes editable, so the control is told to switch to edit mode;
        // only the edit flag is set in the payload.
        if (HRStringUtils.equals(operateKey, "modify")) {
            ColorSchemaVo colorSchemaVo = new ColorSchemaVo();
            colorSchemaVo.setEdit(true);
            setDateToColorSchemaCustomControlAp(colorSchemaVo, operateKey, "update");
        }
    }

    /**
     * Handles events raised by the colour-scheme control: each event name carries a JSON payload,
     * changes the entry, then answers through setDateToColorSchemaCustomControlAp, except openF7,
     * which answers later in closedCallBack.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String eventName = args.getEventName();
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        // Loading is shown before dispatch and hidden after the try/catch, so it is cleared after
        // both a normal run and a logged failure.
        ResultDataHelper.showLoading(formView);
        try {
            switch (eventName) {
                // 切换查看维度
                case "changeDimension":
                    // The dimension id arrives as a string; "0" stands for the "none" dimension
                    // added in initColorSchemaControlAp.
                    ChangeDimensionReq changeDimensionReq = JSONObject.parseObject(eventArgs, ChangeDimensionReq.class);
                    // 切换模板并新增1条默认规则
                    ColorSchemaRuleVo defaultRule = this.changeDimension(changeDimensionReq.getDimensionId());
                    setDateToColorSchemaCustomControlAp(defaultRule, eventName, "update");
                    break;
                case "addRule":
                    // 新增
                    ColorSchemaRuleVo addRule = this.addColorSchemaRule();
                    setDateToColorSchemaCustomControlAp(addRule, eventName, "update");
                    break;
                case "saveRule":
                    ColorSchemaRuleVo colorSchemaRuleVo = JSONObject.parseObject(eventArgs, ColorSchemaRuleVo.class);
                    // Returns null when valid or a localized message; on a message the entry is
                    // left unchanged.
                    String error = this.saveColorSchemaRuleValidate(colorSchemaRuleVo);
                    if (HRStringUtils.isEmpty(error)) {
                        this.saveColorSchemaRule(colorSchemaRuleVo);
                        setDateToColorSchemaCustomControlAp(null, eventName, "update");
                    } else{
                        CustomControl customControl = getColorSchemaCustomControlAp();
                        DynamicObjectCollection colorSchemaEntry = dataModel.getEntryEntity("colorschemaentry");
                        // On error the row is rebuilt from the stored entry data, so the control
                        // drops the user's unsaved edit and shows the last saved values with the
                        // error.
                        int index = colorSchemaRuleVo.getIndex();
                        // 取原始数据进行渲染
                        DynamicObject colorSchema = colorSchemaEntry.get(index);
                        ColorSchemaRuleVo colorSchemaRule = ColorSchemaServiceHelper.buildColorSchemaRuleVo(colorSchema);
                        colorSchemaRule.setIndex(index);
                        customControl.setData(NewCardStyleHelper.buildErrorResultData(error, eventName, "update", colorSchemaRule));
                    }
                    break;
                case "deleteRule":
                    DeleteColorSchemaRuleReq deleteRuleReq = JSONObject.parseObject(eventArgs, DeleteColorSchemaRuleReq.class);
                    // An index past the end is ignored by deleteColorSchemaEntry; the control
                    // still receives an update.
                    this.deleteColorSchemaEntry(deleteRuleReq.getIndex());
                    setDateToColorSchemaCustomControlAp(null, eventName, "update");
                    break;
                case "openF7":
                    ColorSchemaRuleOpenF7Req openF7Req = JSONObject.parseObject(eventArgs, ColorSchemaRuleOpenF7Req.class);
                    // Only opens the lookup; the chosen values reach the entry and the control in
                    // closedCallBack.
                    this.openF7(openF7Req.getIndex());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Event name and raw arguments are logged before the stack trace so the failing
            // payload can be reproduced.
            LOGGER.error("eventName:{},eventArgs:{}", eventName, eventArgs);
            LOGGER.error("customEvent error", e);
        }
        ResultDataHelper.hideLoading(formView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Action ids look like "openF7_2", built by getOpenF7CloseCallBackId; splitting on "_"
        // gives ["openF7", "2"], so row 2 is updated.
        if (HRStringUtils.isNotEmpty(actionId) && actionId.startsWith("openF7")) {
            String[] actionIdSplit = actionId.split("_");
            if (actionIdSplit.length != 2) {
                LOGGER.error("Incorrect actionId:{}", actionId);
            }
            int index = Integer.parseInt(actionIdSplit[1]);
            Object returnData = event.getReturnData();
            // A null return means the lookup was closed without confirming, so the row keeps its
            // values.
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // An empty confirmed selection still goes through: values becomes an empty list, which
            // clears the row's values, and the save check then reports it as incomplete.
            List<ColorSchemaRuleKeyValVo> ruleF7Vos = Collections.emptyList();
            List<String> values = new ArrayList<>(selectedRows.size());
            if (!selectedRows.isEmpty()) {
                // The sequential map also fills values as a side effect, so the id list and the
                // id/name pairs keep the same order.
                ruleF7Vos = selectedRows.stream().map(row -> {
                            String primaryKeyValue = row.getPrimaryKeyValue().toString();
                            ColorSchemaRuleKeyValVo ruleF7Vo = new ColorSchemaRuleKeyValVo(primaryKeyValue, row.getName());
                            values.add(primaryKeyValue);
                            return ruleF7Vo;
                        })
                        .collect(Collectors.toList());
            }
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection colorSchemaEntry = dataModel.getEntryEntity("colorschemaentry");
            DynamicObject rule = colorSchemaEntry.get(index);
            String conditionTag = rule.getString("conditions_tag");
            List<ColorSchemaConditionVo> conditions = JSONObject.parseArray(conditionTag, ColorSchemaConditionVo.class);
            // Only the value list of the first condition is replaced; its compare operator and
            // dimension id stay as stored.
            conditions.get(0).setValues(values);
            dataModel.setValue("conditions_tag", JSONObject.toJSONString(conditions), index);
            // The control gets id/name pairs so it can show names rather than raw ids.
            this.setDateToColorSchemaCustomControlAp(ruleF7Vos, "openF7", "update");
        }
    }

    /**
     * Keeps the "openF7_<index>" format in one place to match the split in closedCallBack.
     */
    private String getOpenF7CloseCallBackId(int index){
        return String.format("openF7_%s", index);
    }

    /**
     * 切换查看维度
     * @param dimensionId 维度id
     * @return 1条默认规则VO
     */
    private ColorSchemaRuleVo changeDimension(String dimensionId){
        IDataModel dataModel = this.getModel();
        // All rules are removed first, since rules written for the old dimension cannot apply to
        // the new one.
        dataModel.deleteEntryData("colorschemaentry");
        // 设置查看维度
        long colorSchemaDimensionId = Long.parseLong(dimensionId);
        ColorSchemaRuleVo defaultRule = null;
        if (colorSchemaDimensionId != 0) {
            dataModel.setValue("colorschemadimension", dimensionId);
            // 新增1条默认规则
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            // Once the id is set, the basedata field resolves to the dimension record, whose
            // "fielddatatype" picks the default compare operator.
            DynamicObject colorSchemaDimension = dataEntity.getDynamicObject("colorschemadimension");
            String fieldDataType = colorSchemaDimension.getString("fielddatatype");
            // Null for an unsupported data type; then no row is created and the control receives
            // null.
            defaultRule = this.getDefaultRule(fieldDataType);
            if (defaultRule != null) {
                defaultRule.getConditions().get(0).setDimensionId(dimensionId);
                // Index 0 because the entry was just cleared; saveColorSchemaRule creates that
                // first row.
                defaultRule.setIndex(0);
                this.saveColorSchemaRule(defaultRule);
            }
        } else{
            dataModel.setValue("colorschemadimension", null);
        }
        return defaultRule;
    }

    /**
     * 保存规则条件校验
     * @param colorSchemaRuleVo 规则Vo
     */
    private String saveColorSchemaRuleValidate(ColorSchemaRuleVo colorSchemaRuleVo){
        // Returns null when the rule may be saved, or a localized message; missing conditions or
        // values pass here and are caught by the check on save.
        List<ColorSchemaConditionVo> conditions = colorSchemaRuleVo.getConditions();
        if (CollectionUtils.isEmpty(conditions)) {
            return null;
        }
        ColorSchemaConditionVo condition = conditions.get(0);

        List<String> values = condition.getValues();
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        String compare = condition.getCompare();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject dimension = dataEntity.getDynamicObject("colorschemadimension");
        String fieldDataType = dimension.getString("fielddatatype");
        // Order is checked only for number intervals; date intervals and other operators skip this
        // block.
        if(HRStringUtils.equals(compare, CompareEnum.BETWEEN.getValue())) {
            // 第1个值不能大于第2个值
            String valuesJson = JSONObject.toJSONString(values);
            List<String> strValues = JSONObject.parseArray(valuesJson, String.class);
            List<String> notEmptyValues = strValues.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
            String notEmptyValuesJson = JSONObject.toJSONString(notEmptyValues);
            if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.NUMBER.getCode())) {
                List<BigDecimal> numbers = JSONObject.parseArray(notEmptyValuesJson, BigDecimal.class);
                if(numbers.size() >= 2 && numbers.get(0).compareTo(numbers.get(1)) > 0){
                    return ResManager.loadKDString("规则条件值设置不正确。", "NewCardStyleColorSchemaPlugin_3", "odc-homs-formplugin");
                }
            }
        }

        // 不能添加重复的规则
        DynamicObjectCollection colorSchemaEntry = this.getModel().getEntryEntity("colorschemaentry");
        // With zero or one row there is no other stored rule to compare against.
        if (colorSchemaEntry.isEmpty() || colorSchemaEntry.size() == 1) {
            return null;
        }
        // The incoming conditions are serialized the same way saveColorSchemaRule stores them, so
        // an unchanged rule gives text equal to its stored tag.
        String curConditionsTag = JSONObject.toJSONString(colorSchemaRuleVo.getConditions());
        for (int i=0; i < colorSchemaEntry.size(); i ++) {
            DynamicObject rule = colorSchemaEntry.get(i);
            // The row being edited is skipped so saving it again unchanged is not seen as a
            // duplicate.
            if(i == colorSchemaRuleVo.getIndex()){
                continue;
            }
            String conditionsTag = rule.getString("conditions_tag");
            if(HRStringUtils.isEmpty(conditionsTag)){
                continue;
            }
            if (HRStringUtils.equals(curConditionsTag, conditionsTag)) {
                return ResManager.loadKDString("已存在相同规则", "NewCardStyleColorSchemaPlugin_2", "odc-homs-formplugin");
            }
        }
        return null;
    }

    /**
     * Inserts or updates one row by index: a null index appends, and an index at or past the end
     * creates one new row; otherwise the row at that index is overwritten.
     */
    private void saveColorSchemaRule(ColorSchemaRuleVo colorSchemaRuleVo){

        IDataModel dataModel = this.getModel();
        DynamicObjectCollection colorSchemaEntry = dataModel.getEntryEntity("colorschemaentry");

        Integer index = colorSchemaRuleVo.getIndex();
        // 如果没有就是 执行新增操作
        if (index == null) {
            index = colorSchemaEntry.size();
        }
        // 大于当前数量需要创建新行
        if(index > colorSchemaEntry.size() - 1){
            dataModel.createNewEntryRow("colorschemaentry");
        }
        // 颜色
        dataModel.setValue("colorcode", colorSchemaRuleVo.getColor(), index);
        // 规则条件
        List<ColorSchemaConditionVo> conditions = colorSchemaRuleVo.getConditions();
        // Empty conditions leave any stored condition JSON in place and update only the colour.
        if(!CollectionUtils.isEmpty(conditions)){
            dataModel.setValue("conditions_tag", JSONObject.toJSONString(conditions), index);
        }
    }

    private void deleteColorSchemaEntry(int index){
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection colorSchemaEntry = dataModel.getEntryEntity("colorschemaentry");
        // Indexes at or past the end are ignored, so a stale delete from the control does nothing.
        if(index < colorSchemaEntry.size()){
            dataModel.deleteEntryRow("colorschemaentry", index);
        }
    }

    /**
     * Wraps the payload in a success result with the event name and status ("init" or "update") so
     * the front end knows which action the data answers.
     */
    private void setDateToColorSchemaCustomControlAp(Object data, String eventName, String eventStatus){
        CustomControl customControl = getColorSchemaCustomControlAp();
        customControl.setData(NewCardStyleHelper.buildSuccessResultData(data, eventName, eventStatus));
    }


    /**
     * The control key must match the custom control placed on the form.
     */
    private CustomControl getColorSchemaCustomControlAp(){
        return this.getView().getControl("colorschemacontrolap");
    }

    /**
     * 加载【自定义控件】配色方案
     */
    private void initColorSchemaControlAp(){
        try{
            ColorSchemaVo colorSchemaVo = new ColorSchemaVo();
            // 维度
            List<ColorSchemaDimensionVo> dimensions = new ArrayList<>(16);
            // 无
            ColorSchemaDimensionVo emptyDimension = new ColorSchemaDimensionVo();
            // Id "0" marks "none", the same value changeDimension treats as no dimension and the
            // default selection below.
            emptyDimension.setId("0");
            emptyDimension.setName(ResManager.loadKDString("无", "NewCardStyleColorSchemaPlugin_1", "odc-homs-formplugin"));
            dimensions.add(emptyDimension);
            DynamicObject[] cardConfigs = OrgCardConfigRepository.getInstance().queryColorSchemaDimensions();
            if(cardConfigs.length != 0){
                dimensions.addAll(Arrays.stream(cardConfigs)
                        .map(cardConfig -> {
                            ColorSchemaDimensionVo dimension = new ColorSchemaDimensionVo();
                            dimension.setId(cardConfig.getString("id"));
                            dimension.setName(cardConfig.getString("name"));
                            String fieldDataType = cardConfig.getString("fielddatatype");
                            dimension.setType(fieldDataType);
                            // Only enum dimensions get option lists: combo fields give value and
                            // localized name pairs, boolean fields give "1" and "0"; other
                            // property types leave enums unset.
                            if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.ENUM.getCode())) {
                                String fieldIdentifier = cardConfig.getString("fieldidentifier");
                                DynamicProperty property = ColorSchemaRuleServiceHelper.getDynamicProperty(cardConfig, fieldIdentifier);
                                if (property instanceof ComboProp) {
                                    ComboProp comboProp = (ComboProp) property;
                                    List<ValueMapItem> comboItems = comboProp.getComboItems();
                                    dimension.setEnums(comboItems.stream()
                                            .map(comboItem -> new ColorSchemaRuleKeyValVo(comboItem.getValue(),comboItem.getName().getLocaleValue()))
                                            .collect(Collectors.toList()));

                                } else if(property instanceof BooleanProp){
                                    List<ColorSchemaRuleKeyValVo> enums = new ArrayList<>(2);
                                    // 是
                                    enums.add(new ColorSchemaRuleKeyValVo("1", ResManager.loadKDString("是", "NewCardStyleColorSchemaPlugin_6", "odc-homs-formplugin")));
                                    // 否
                                    enums.add(new ColorSchemaRuleKeyValVo("0", ResManager.loadKDString("否", "NewCardStyleColorSchemaPlugin_7", "odc-homs-formplugin")));
                                    dimension.setEnums(enums);
                                }
                            }
                            return dimension;
                        })
                        .collect(Collectors.toList()));
            }
            colorSchemaVo.setDimensions(dimensions);
            // 已有规则
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection colorSchemaEntry = dataModel.getEntryEntity("colorschemaentry");
            List<ColorSchemaRuleVo> rules = null;
            // Rules stay null when the entry is empty, so the selected dimension stays "0".
            if(!colorSchemaEntry.isEmpty()){
                rules = colorSchemaEntry.stream()
                        .map(ColorSchemaServiceHelper::buildColorSchemaRuleVo)
                        .collect(Collectors.toList());
            }
            colorSchemaVo.setRules(rules);
            // 查看维度
            String selectedDimensionId = "0";
            // The dimension is read from the first rule's first condition, because changeDimension
            // clears the entry and every rule added after it uses the same dimension.
            if(rules != null && rules.size() > 0){
                List<ColorSchemaConditionVo> conditions = rules.get(0).getConditions();
                if(!CollectionUtils.isEmpty(conditions)){
                    selectedDimensionId = conditions.get(0).getDimensionId();
                    dataModel.setValue("colorschemadimension", selectedDimensionId);
                    // Restoring the dimension on load is not a user change, so the form is not
                    // marked dirty.
                    dataModel.setDataChanged(false);
                    DynamicObject selectedDimension = dataModel.getDataEntity().getDynamicObject("colorschemadimension");
                    String fieldDataType = selectedDimension.getString("fielddatatype");
                    // For basedata dimensions, ids from all rules are gathered and read in one
                    // query so the control can show names; on duplicate ids toMap keeps the first
                    // name.
                    if(HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.DYNAMIC_OBJECT.getCode())) {
                        Set<Long> ids = new HashSet<>(16);
                        rules.forEach(rule -> {
                            List<String> values = rule.getConditions().get(0).getValues();
                            ids.addAll(values.stream().map(Long::parseLong).collect(Collectors.toList()));
                        });
                        String entityName = ColorSchemaRuleServiceHelper.getEntityName(selectedDimension);
                        DynamicObjectCollection collection = QueryServiceHelper.query(entityName, String.join(",", "id", "name"),
                                new QFilter[]{new QFilter("id", "in", ids)});
                        if (!collection.isEmpty()) {
                            colorSchemaVo.setKeyValMap(collection.stream().collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("name"), (v1, v2) -> v1)));
                        }
                    }
                }
            }
            colorSchemaVo.setDimensionId(selectedDimensionId);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Editable in every status except VIEW; afterDoOperation turns editing on after
            // "modify".
            colorSchemaVo.setEdit(status != OperationStatus.VIEW);

            Map<String, Map<String, String>> compareMap = ColorSchemaRuleServiceHelper.getCompareMap();
            colorSchemaVo.setCompareMap(compareMap);
            setDateToColorSchemaCustomControlAp(colorSchemaVo, "initColorSchemaControlAp", "init");
        } catch (Exception e){
            LOGGER.error("initColorSchemaControlAp error", e);
        }
    }

    /**
     * Appends a default rule for the current dimension: the new rule has no index, so
     * saveColorSchemaRule adds a row at the end; null is returned for an unsupported data type.
     */
    private ColorSchemaRuleVo addColorSchemaRule(){
        IDataModel dataModel = this.getModel();
        // Reads the dimension from the model, so a dimension must already be selected through
        // changeDimension or initColorSchemaControlAp.
        DynamicObject colorSchemaDimension = dataModel.getDataEntity().getDynamicObject("colorschemadimension");
        String fieldDataType = colorSchemaDimension.getString("fielddatatype");
        ColorSchemaRuleVo addRule = this.getDefaultRule(fieldDataType);
        if (addRule != null) {
            String dimensionId = colorSchemaDimension.getString("id");
            addRule.getConditions().get(0).setDimensionId(dimensionId);
            this.saveColorSchemaRule(addRule);
        }
        return addRule;
    }

    /**
     * Opens a modal multi-select list of the dimension's basedata entity for one rule row,
     * preselecting the values that row already has; the result comes back in closedCallBack.
     */
    private void openF7(int index){
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection colorSchemaEntry = dataModel.getEntryEntity("colorschemaentry");
        // Out-of-range rows are ignored.
        if(index > colorSchemaEntry.size() - 1){
            return;
        }
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObject dimension = dataEntity.getDynamicObject("colorschemadimension");
        String fieldDataType = dimension.getString("fielddatatype");

        // 其他类型不需要打开
        if(!HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.DYNAMIC_OBJECT.getCode())){
            return;
        }
        String entityName = ColorSchemaRuleServiceHelper.getEntityName(dimension);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(entityName);
        // 界面样式
        StyleCss cssValue = new StyleCss();
        // 宽960*高620
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        showParameter.getOpenStyle().setInlineStyleCss(cssValue);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setCaption(dimension.getString("name"));

        // 设置列表过滤条件
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setListFilterParameter(listFilterParameter);
        // Every list shows only records with enable "1" and status "C", then narrows by entity
        // below.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        long currUserId = RequestContext.get().getCurrUserId();
        String bizAppId = "homs";
        String pointPermCode = "47150e89000000ac";
        // Admin org types use the shared org-type filter; admin org teams and F7 orgs are limited
        // to current versions and, unless the user has all-org permission, to permitted orgs and
        // their subordinates; other entities under basedata control are limited to the user's
        // permitted orgs.
        switch (entityName) {
            case "haos_adminorgtype":
                filter.and(OrgChartServiceHelper.getAdminOrgTypeFilter());
                break;
            case "haos_adminorgteam":
            case "haos_adminorgf7":
                filter.and(new QFilter("iscurrentversion", "=", "1"));
                // 需要管控
                AuthorizedOrgResultWithSub authorizedOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
                        "IHRCSBizDataPermissionService", "getUserAdminOrgsF7WithSub",
                        new Object[]{currUserId, bizAppId, this.getView().getEntityId(), pointPermCode,"adminorg", HAOSPermUtils.getStructProjectCustomInParam("adminorg", 1010L)});
                if (!authorizedOrgResultWithSub.isHasAllOrgPerm()) {
                    QFilter permFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(authorizedOrgResultWithSub, "id");
                    filter.and(permFilter);
                }
                break;
            default:
                if(BaseDataServiceHelper.checkBaseDataCtrl(entityName)){
                    HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId,
                            "21", bizAppId, entityName, pointPermCode, false);
                    if (!permOrgResult.hasAllOrgPerm()) {
                        filter.and(BaseDataServiceHelper.getBaseDataFilter(entityName, permOrgResult.getHasPermOrgs(), true));
                    }

                }
        }
        listFilterParameter.setFilter(filter);

        // 默认选中
        DynamicObject rule = colorSchemaEntry.get(index);
        String conditionsTag = rule.getString("conditions_tag");
        if (HRStringUtils.isNotEmpty(conditionsTag)) {
            List<ColorSchemaConditionVo> conditions = JSONObject.parseArray(conditionsTag, ColorSchemaConditionVo.class);
            List<String> values = conditions.get(0).getValues();
            DynamicObjectCollection collection = QueryServiceHelper.query(entityName, String.join(",", "id", "name"),
                    new QFilter[]{new QFilter("id", "in", values.stream().map(Long::parseLong).collect(Collectors.toList()))});
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            for (DynamicObject dyn : collection) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(Long.parseLong(dyn.getString("id")));
                row.setName(dyn.getString("name"));
                listSelectedRows.add(row);
            }
            showParameter.setListSelectedRowCollection(listSelectedRows);
        }

        // 回调处理
        showParameter.setCloseCallBack(new CloseCallBack(this,
                getOpenF7CloseCallBackId(index)));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Number and date dimensions default to an interval rule, basedata, enum and string dimensions
     * default to an "in" rule, and any other type is logged and returns null.
     */
    private ColorSchemaRuleVo getDefaultRule(String fieldDataType){
        ColorSchemaRuleVo colorSchemaRule = null;
        // 数字、日期 的默认条件：区间
        if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.NUMBER.getCode())
                || HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.DATE.getCode())) {
            colorSchemaRule = buildColorSchemaRuleVo(Collections.emptyList(), CompareEnum.BETWEEN.getValue());
            // 基础资料、枚举、单行文本 的默认条件：包含于
        } else if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.DYNAMIC_OBJECT.getCode())
                || HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.ENUM.getCode())
                || HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.STRING.getCode())) {
            colorSchemaRule = buildColorSchemaRuleVo(Collections.emptyList(), CompareEnum.IN.getValue());
        } else{
            LOGGER.error("Unsupported fieldDataType:{}", fieldDataType);
        }
        return colorSchemaRule;
    }

    /**
     * Builds an unsaved rule with a fixed default colour and one condition; the index and
     * dimension id are left for the caller to set.
     */
    private static ColorSchemaRuleVo buildColorSchemaRuleVo(List<String> values, String compare) {
        ColorSchemaRuleVo colorSchemaRuleVo = new ColorSchemaRuleVo();
        colorSchemaRuleVo.setColor("#276FF5");
        ColorSchemaConditionVo condition = new ColorSchemaConditionVo();
        condition.setCompare(compare);
        condition.setValues(values);
        colorSchemaRuleVo.setConditions(Lists.newArrayList(condition));
        return colorSchemaRuleVo;
    }
}

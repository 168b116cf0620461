/*
 * Holds one imported row that spans several entity sheets and turns it into one DynamicObject per
 * entity. buildRowData must run first: it checks the row's entity keys against the template
 * entities and fixes the row number, the main entity and each entity's JSON.
 * convertToDynamicObject then creates and fills an object per entity. Plain fields go through a
 * map from type test to setter. Base-data fields are queued in the shared BaseDataContainer as
 * pending lookups and recorded in the two reference collections so later steps can resolve them.
 * Parse errors are written to the ImportLogger against the row number instead of stopping the row.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.ImportEntity;
import kd.hr.hbp.formplugin.web.imp.MultiEntityQueryConfig;
import kd.hr.homs.business.service.utils.OrgChgUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 一行数据
 */
public class MultiSheetRowData {

    /**
     * Used only by parseNumericProp; date and template errors go to the import logger alone.
     */
    private static final Log LOG = LogFactory.getLog(MultiSheetRowData.class);
    private static final String HR_HBP_FORMPLUGIN = "hr-hbp-formplugin";
    /**
     * key 为实体标识，value 为跟实体对应的json
     */
    private Map<String, JSONObject> entityJson = Maps.newHashMap();

    /**
     * 实体标识和行对象
     */
    private Map<String, DynamicObject> rowDynamicObjectMap = Maps.newHashMap();

    /**
     * 引用的基础资料实体、外键、字段值
     * <entity,prop,importvalue> 如：<psndocid.number,hbp_person,1848>
     */
    private Table<String, String, String> entityBasedataRefTable = HashBasedTable.create();

    /**
     * key 为实体标识
     * value 为使用的导入基础资料字段（importprop）
     * <entity,str> 如：hbp_person_id.number_import
     */
    private Multimap<String, String> entityBasedataMap = ArrayListMultimap.create();

    /**
     * key 为实体标识，value 为分录实体配置
     */
    private Map<String, ImportEntity> entityMap = Maps.newHashMap();

    /**
     * 单据数据
     */
    private ImportBillData billData;

    /**
     * 列表页面模板编号
     */
    private String tempCode;

    /**
     * 操作编码
     */
    private String optionCode;

    /**
     * 主实体
     */
    private String mainEntity;

    /**
     * 多分录导入使用的log
     */
    private ImportLogger importLogger;

    /**
     * 行号
     */
    private Integer rownum;

    /**
     * 基础资料容器
     */
    private BaseDataContainer container;

    /**
     * 操作对应的实体
     */
    private DynamicObject opEntity;

    /**
     * 单据对应的主键
     */
    private List<String> keyfields = Lists.newArrayList();

    /**
     * 多分录导入查询配置
     */
    private MultiEntityQueryConfig queryConfig;

    /**
     * Filled by init; because this is a HashMap keyed by lambdas, iteration follows hash order
     * rather than the order of the put calls, and the conversion loop applies only the first
     * predicate that matches a property.
     */
    private final Map<Function<IDataEntityProperty, Boolean>, BiConsumer<Pair<String, Object>, DynamicObject>> instanceofMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * init runs here so the handler map is ready, but rownum, mainEntity and entityMap stay null
     * or empty until buildRowData is called.
     */
    public MultiSheetRowData(MultiEntityQueryConfig queryConfig, ImportBillData billData, String optionCode, ImportLogger importLogger, BaseDataContainer container, String tempCode) {
        this.billData = billData;
        this.optionCode = optionCode;
        this.importLogger = importLogger;
        this.container = container;
        this.queryConfig = queryConfig;
        init();
        this.tempCode = tempCode;
    }

    /**
     * Nine handlers: varchar, large text, combo and boolean values are stored unchanged, text
     * values go through parseTextProp, decimals through parseNumericProp, and both date kinds
     * through parseDateTimePropData.
     */
    private void init() {
        //多语言文本类型
        instanceofMap.put(prop -> prop instanceof MuliLangTextProp, (pair, dy) -> parseTextProp(pair.getLeft(), pair.getRight(), dy));
        //Varcharprop
        instanceofMap.put(prop -> prop instanceof VarcharProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        //文本大字段
        instanceofMap.put(prop -> prop instanceof LargeTextProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        //正常文本字段
        instanceofMap.put(prop -> prop instanceof TextProp, (pair, dy) -> parseTextProp(pair.getLeft(), pair.getRight(), dy));
        //下拉字段
        instanceofMap.put(prop -> prop instanceof ComboProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        //bool字段
        instanceofMap.put(prop -> prop instanceof BooleanProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        //数值字段
        instanceofMap.put(prop -> prop instanceof DecimalProp, (pair, dy) -> parseNumericProp(pair.getLeft(), pair.getRight(), dy));
        //日期字段
        instanceofMap.put(prop -> prop instanceof DateProp, (pair, dy) -> parseDateTimePropData(pair.getLeft(), pair.getRight(), dy));
        //时间戳字段
        instanceofMap.put(prop -> prop instanceof DateTimeProp, (pair, dy) -> parseDateTimePropData(pair.getLeft(), pair.getRight(), dy));

    }

    /**
     * Decides by the property found on the object's own type, not by the predicate that chose this
     * handler. A multilingual value must be a Map of language code to text; any language whose
     * value is the word "null" in any case is dropped, so {zh_CN: "A", en_US: "NULL"} is stored as
     * {zh_CN: "A"}. Any other value is stored as given.
     */
    private void parseTextProp(String fieldKey, Object fieldValue, DynamicObject dy) {
        DynamicProperty property = dy.getDynamicObjectType()
                .getProperty(fieldKey);
        if (property instanceof MuliLangTextProp) {
            Map<String, String> multiLangData = (Map<String, String>) fieldValue;
            Map<String, String> copy = Maps.newHashMapWithExpectedSize(multiLangData.size());
            multiLangData.forEach((code, val) -> {
                if (!HRStringUtils.equalsIgnoreCase(multiLangData.get(code), "null")) {
                    copy.put(code, val);
                }
            });
            dy.set(fieldKey, copy);
        } else {
            dy.set(fieldKey, fieldValue);
        }
    }

    /**
     * A literal "null" leaves the field unset. A value that cannot be parsed leaves the field
     * unset and is logged against the row, as a bad date is. For example, "12.50" is stored as
     * BigDecimal 12.50, while "abc" fails the row.
     */
    private void parseNumericProp(String fieldKey, Object fieldValue, DynamicObject dy) {
        // String.valueOf turns a Java null into "null" as well, so a missing value is skipped the
        // same way.
        if (HRStringUtils.equalsIgnoreCase("null", String.valueOf(fieldValue))) {
            return;
        }
        try {
            dy.set(fieldKey, new BigDecimal(String.valueOf(fieldValue)));
        } catch (NumberFormatException e) {
            LOG.error("MultiSheetRowData.parseNumberProp() exception: " + e);
            importLogger.log(rownum, String.format(Locale.ROOT, ResManager.loadKDString("数值转换错误，无效值为：%s", "MultiSheetRowData_2", "odc-homs-formplugin", new Object[0]), fieldValue));
        }
    }

    /**
     * 构建每行数据
     */
    public void buildRowData(List<ImportEntity> entitiesList) {
        // 获取单据数据
        Set<String> jsonFieldSet = billData.getData().getJSONObject("data").keySet();
        // The row number is set only here, so anything logged before buildRowData runs carries a
        // null row number.
        this.rownum = billData.getData().getInteger("rownum");
        // 单据分录实体和模板配置不相同
        Map<String, ImportEntity> tempEntityMap = entitiesList.stream().collect(Collectors.toMap(ImportEntity::getEntityName, Function.identity()));
        // Entities in the row but not in the template fail the row. With template {a, b, c}, row
        // keys {a, b} pass, while row keys {a, d} leave {d} and throw after logging.
        Set<String> diffEntitySet = Sets.difference(jsonFieldSet, tempEntityMap.keySet()).copyInto(Sets.newHashSetWithExpectedSize(jsonFieldSet.size()));
        if (0 < diffEntitySet.size()) {
            // 模板单据异常
            importLogger.log(rownum, ResManager.loadKDString("模板校验失败", "MultiSheetRowData_0", "odc-homs-formplugin", new Object[0]));
            throw new KDBizException(ResManager.loadKDString("模板校验失败", "MultiSheetRowData_0", "odc-homs-formplugin", new Object[0]));
        }
        // Drops template entities the row has no data for, so after the loop entityMap's keys are
        // exactly the row's entity keys; {a, b, c} against row {a, b} leaves {a, b}.
        Iterator<Map.Entry<String, ImportEntity>> iterator = tempEntityMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ImportEntity> next = iterator.next();
            if (!jsonFieldSet.contains(next.getKey())) {
                iterator.remove();
            }
        }
        this.entityMap = tempEntityMap;
        //获取主实体
        entitiesList.stream().filter(ImportEntity::isMainEntity).findAny().map(ImportEntity::getEntityName).ifPresent(entityName -> this.mainEntity = entityName);
        // 获取实体标识对应的json对象
        getBillData().getData().getJSONObject("data").entrySet().forEach(entry -> {
            JSONObject object = this.entityJson.put(entry.getKey(), (JSONObject) entry.getValue());
        });
    }

    /**
     * 转化每行数据为行对象
     */
    public void convertToDynamicObject(Function<String, Set<String>> basedatPropsFunc, BiConsumer<MultiSheetRowData, DynamicObject> consumer) {
        // Works only on entities kept by buildRowData; called before it, entityMap is empty and
        // nothing is built.
        entityMap.entrySet().stream().forEach(entry -> convertToDynamicObject(entry.getKey(), basedatPropsFunc, consumer));
    }

    private void convertToDynamicObject(String entityName, Function<String, Set<String>> basedatPropsFunc, BiConsumer<MultiSheetRowData, DynamicObject> consumer) {
        JSONObject jsonObject = entityJson.get(entityName);
        if (Objects.isNull(jsonObject)) {
            // 此分录没有值
            return;
        }
        // The entity must be a main entity type, since the metadata is cast to MainEntityType.
        MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityName);
        DynamicObject dynamicObject = (DynamicObject) entityType.createInstance();
        // Each entity of each row gets a freshly generated long ID; the object is put in
        // rowDynamicObjectMap before any field is filled, so the consumer can already reach it
        // through getRowDynamicObjectMap.
        Long pkId = ORM.create().genLongId(entityName);
        dynamicObject.set(entityType.getPrimaryKey().getName(), pkId);
        this.rowDynamicObjectMap.put(entityName, dynamicObject);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            Object fieldValue = getPropValues(jsonObject, prop);
            String fieldKey = prop.getName();
            // Null and the literal "null" both mean the cell was left empty, and no handler or
            // consumer runs for that property.
            if (Objects.isNull(fieldValue) || HRStringUtils.equalsIgnoreCase(String.valueOf(fieldValue), "null")) {
                // 没有值的
                continue;
            }
            // Base-data values are not written to the object here; they are only queued for lookup
            // and recorded in the reference collections.
            if (prop instanceof BasedataProp) {
                // 基础资料类型
                convertToDynamicObject(jsonObject, prop, basedatPropsFunc, fieldKey, entityName);
            } else if (prop instanceof MulBasedataProp) {
                // 多选基础属性
                convertToDynamicObjectCollection(jsonObject, prop, basedatPropsFunc, fieldKey, entityName);
            }
            for (Map.Entry<Function<IDataEntityProperty, Boolean>, BiConsumer<Pair<String, Object>, DynamicObject>> entry : instanceofMap.entrySet()) {
                if (entry.getKey().apply(prop)) {
                    entry.getValue().accept(Pair.of(fieldKey, fieldValue), dynamicObject);
                    break;
                }
            }
            // The consumer runs once per property that had a value, right after that property was
            // handled, so it sees the object partly filled; an entity with no values never reaches
            // the consumer.
            consumer.accept(this, dynamicObject);
        }

    }

    /**
     * The JSON for a base-data field names its lookup key under "importprop", for example
     * {"importprop":"number","number":"1848"} gives import prop "number" and value "1848". A value
     * the container already holds is not queued, but it is still recorded in
     * entityBasedataRefTable and entityBasedataMap.
     */
    private void convertToDynamicObject(JSONObject jsonObject, IDataEntityProperty prop, Function<String, Set<String>> basedatPropsFunc, String fieldKey, String entityName) {
        JSONObject basedata = jsonObject.getJSONObject(prop.getName());
        String importProp = basedata.getString("importprop");
        String importValue = basedata.getString(importProp);
        BasedataProp basedataProp = (BasedataProp) prop;
        Map<String, DynamicObject> baseDataMap = container.getBasedata(basedataProp.getBaseEntityId(), importProp);
        if (!baseDataMap.containsKey(importValue)) {
            // 容器中尚无该基础资料，登记待查询的导入值
            String importValueRowNumRecordKey = this.getMainEntity() + "." + importValue;
            String queryDescMapKey = basedataProp.getBaseEntityId() + "." + importProp;
            Map<String, BaseDataQueryDesc> baseDataQueryDescMap = container.getBaseDataQueryDescMap();
            // One query descriptor is shared by every field that looks up the same base entity
            // through the same import prop, so the filters below are set only by the field that
            // first creates it.
            if (baseDataQueryDescMap.containsKey(queryDescMapKey)) {
                BaseDataQueryDesc baseDataQueryDesc = baseDataQueryDescMap.get(queryDescMapKey);
                baseDataQueryDesc.getImportValues().add(importValue);
                baseDataQueryDesc.getImportValueRowNumRecord()
                        .computeIfAbsent(importValueRowNumRecordKey, key -> Lists.newArrayListWithExpectedSize(4))
                        .add(rownum);
            } else {
                BaseDataQueryDesc desc = new BaseDataQueryDesc(basedataProp, importProp, basedatPropsFunc.apply(basedataProp.getBaseEntityId()));
                // The six organisation fields restrict the lookup to current-version records with
                // data status 1 and init status 2.
                if (HRStringUtils.equals(fieldKey, "adminorg") || HRStringUtils.equals(fieldKey, "parentorg")
                        || HRStringUtils.equals(fieldKey, "beforemerge_org") || HRStringUtils.equals(fieldKey, "aftermerge_org")
                        || HRStringUtils.equals(fieldKey, "beforesplit_org") || HRStringUtils.equals(fieldKey, "aftersplit_org")) {
                    desc.putWhere("iscurrentversion", "1");
                    desc.putWhere("datastatus", "1");
                    desc.putWhere("initstatus", "2");
                }
                if (HRStringUtils.equals(fieldKey, "beforemerge_org") || HRStringUtils.equals(fieldKey, "aftersplit_org")) {
                    // putWhere above does not add "enable", so this removes an enable condition
                    // the descriptor already held, letting the merge-source and split-target orgs
                    // match whatever their enable state.
                    desc.getWhereMap().remove("enable");
                }
                Map<String, List<Integer>> importValueRowNumRecord = Maps.newHashMapWithExpectedSize(4);
                importValueRowNumRecord.computeIfAbsent(importValueRowNumRecordKey, key -> Lists.newArrayListWithExpectedSize(4))
                        .add(rownum);
                desc.setImportValueRowNumRecord(importValueRowNumRecord);
                desc.getImportValues().add(importValue);
                baseDataQueryDescMap.put(queryDescMapKey, desc);
            }
        }
        // Example: field adminorg with import prop number gives row key "adminorg.number", column
        // the base entity ID and value "1848"; entityBasedataMap lists that row key under the
        // entity.
        String entityFieldKeyProp = fieldKey + "." + importProp;
        entityBasedataRefTable.put(entityFieldKeyProp, basedataProp.getBaseEntityId(), importValue);
        entityBasedataMap.put(entityName, entityFieldKeyProp);
    }

    /**
     * Same queuing as the single-value method, but the import value is a comma-separated list and
     * each part is checked and queued separately.
     */
    private void convertToDynamicObjectCollection(JSONObject jsonObject, IDataEntityProperty prop, Function<String, Set<String>> basedatPropsFunc, String fieldKey, String entityName) {
        JSONObject basedata = jsonObject.getJSONObject(prop.getName());
        String importProp = basedata.getString("importprop");
        String importValue = basedata.getString(importProp);
        MulBasedataProp mulBasedataProp = (MulBasedataProp) prop;
        Map<String, DynamicObjectCollection> baseDataMap = container.getBasedataCollection(mulBasedataProp.getBaseEntityId(), importProp);
        // Split on bare commas with no trimming, so "A01,A02" gives two lookups while "A01, A02"
        // gives "A01" and " A02" with a leading space.
        String[] importValueArr = importValue.split(",");
        for (String importValueStr : importValueArr) {
            if (!baseDataMap.containsKey(importValueStr)) {
                // 容器中尚无该基础资料，登记待查询的导入值
                String importValueRowNumRecordKey = this.getMainEntity() + "." + importValueStr;
                String queryDescMapKey = mulBasedataProp.getBaseEntityId() + "." + importProp;
                Map<String, BaseDataQueryDesc> baseDataQueryDescMap = container.getBaseDataQueryDescMap();
                if (baseDataQueryDescMap.containsKey(queryDescMapKey)) {
                    BaseDataQueryDesc baseDataQueryDesc = baseDataQueryDescMap.get(queryDescMapKey);
                    baseDataQueryDesc.getImportValues().add(importValueStr);
                    baseDataQueryDesc.getImportValueRowNumRecord()
                            .computeIfAbsent(importValueRowNumRecordKey, key -> Lists.newArrayListWithExpectedSize(4))
                            .add(rownum);
                } else {
                    BaseDataQueryDesc desc = new BaseDataQueryDesc(mulBasedataProp, importProp, basedatPropsFunc.apply(mulBasedataProp.getBaseEntityId()));
                    if (HRStringUtils.equals(fieldKey, "adminorg") || HRStringUtils.equals(fieldKey, "parentorg")
                            || HRStringUtils.equals(fieldKey, "beforemerge_org") || HRStringUtils.equals(fieldKey, "aftermerge_org")
                            || HRStringUtils.equals(fieldKey, "beforesplit_org") || HRStringUtils.equals(fieldKey, "aftersplit_org")) {
                        desc.putWhere("iscurrentversion", "1");
                        desc.putWhere("datastatus", "1");
                        desc.putWhere("initstatus", "2");
                    }
                    if (HRStringUtils.equals(fieldKey, "beforemerge_org") || HRStringUtils.equals(fieldKey, "aftersplit_org")) {
                        desc.getWhereMap().remove("enable");
                    }
                    Map<String, List<Integer>> importValueRowNumRecord = Maps.newHashMapWithExpectedSize(4);
                    importValueRowNumRecord.computeIfAbsent(importValueRowNumRecordKey, key -> Lists.newArrayListWithExpectedSize(4))
                            .add(rownum);
                    desc.setImportValueRowNumRecord(importValueRowNumRecord);
                    desc.getImportValues().add(importValueStr);
                    baseDataQueryDescMap.put(queryDescMapKey, desc);
                }
            }
        }
        String entityFieldKeyProp = fieldKey + "." + importProp;
        // The reference table keeps the whole unsplit string, for example "A01,A02", not the
        // separate parts.
        entityBasedataRefTable.put(entityFieldKeyProp, mulBasedataProp.getBaseEntityId(), importValue);
        entityBasedataMap.put(entityName, entityFieldKeyProp);
    }

    /**
     * JSONObject is a Map, so entity JSON is passed in directly. For a single base-data field the
     * result is the import value string; for any other property, multi-select base data included,
     * it is the raw JSON value.
     */
    private Object getPropValues(Map<String, Object> dataMap, IDataEntityProperty dp) {
        Object val = null;
        if (dp instanceof BasedataProp) {
            //基础资料
            JSONObject basedata = (JSONObject) dataMap.get(dp.getName());
            if (Objects.isNull(basedata)) {
                return null;
            }
            // Reads the key named by importprop; {"importprop":"number","number":"1848"} returns
            // "1848".
            val = basedata.getString(basedata.getString("importprop"));
        } else {
            val = dataMap.get(dp.getName());
        }
        return val;
    }

    /**
     * Only ParseException is caught; the error is logged against the row and the field is left
     * unset.
     */
    private void parseDateTimePropData(String fieldKey, Object fieldValue, DynamicObject dyobj) {
        try {
            String fieldValueStr = String.valueOf(fieldValue);
            // Values of eleven or more characters, such as ones carrying a time part, are rejected
            // before parsing; ten characters or fewer go to OrgChgUtil.parseDate.
            if (fieldValueStr.length() > 10) {
                throw new ParseException("The input date format error", 0);
            }
            dyobj.set(fieldKey, OrgChgUtil.parseDate(fieldValueStr));
        } catch (ParseException e) {
            importLogger.log(rownum, String.format(Locale.ROOT, ResManager.loadKDString("日期转换错误，无效值为：%s", "MultiSheetRowData_1", "odc-homs-formplugin", new Object[0]), fieldValue));
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same key twice lists it twice.
     */
    public void addKey(String key) {
        keyfields.add(key);
    }

    /**
     * Returns null if no main entity was found, or if the main entity had no JSON and so was never
     * converted.
     */
    public DynamicObject getMainEntityDy() {
        return getRowDynamicObjectMap().get(getMainEntity());
    }

    /**
     * Returns the live map, so changes made by callers show up in this row.
     */
    public Map<String, DynamicObject> getRowDynamicObjectMap() {
        return rowDynamicObjectMap;
    }


    public Table<String, String, String> getEntityBasedataRefTable() {
        return entityBasedataRefTable;
    }

    public Multimap<String, String> getEntityBasedataMap() {
        return entityBasedataMap;
    }

    public Map<String, ImportEntity> getEntityMap() {
        return entityMap;
    }

    public ImportBillData getBillData() {
        return billData;
    }

    public void setBillData(ImportBillData billData) {
        this.billData = billData;
    }

    public String getTempCode() {
        return tempCode;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    public Integer getRownum() {
        return rownum;
    }

    public BaseDataContainer getContainer() {
        return container;
    }

    public DynamicObject getOpEntity() {
        return opEntity;
    }

    public void setOpEntity(DynamicObject opEntity) {
        this.opEntity = opEntity;
    }

    public List<String> getKeyfields() {
        return keyfields;
    }

    public MultiEntityQueryConfig getQueryConfig() {
        return queryConfig;
    }

    /**
     * The live handler map; entries added or removed here change how every later conversion of
     * this row sets its fields.
     */
    public Map<Function<IDataEntityProperty, Boolean>, BiConsumer<Pair<String, Object>, DynamicObject>> getInstanceofMap() {
        return instanceofMap;
    }
}

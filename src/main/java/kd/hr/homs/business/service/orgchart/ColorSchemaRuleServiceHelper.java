/*
 * Reads the metadata behind color-scheme rules on the chart cards. It resolves a dimension's field
 * to its property and, through base data links, to the entity the field points at. It also gives
 * the comparisons each field data type allows, maps a comparison value to its label, and reads a
 * card style's dimension name for the legend title. Entity types are got from an empty object
 * built by HRBaseServiceHelper, so no record is loaded just to read metadata.
 */
package kd.hr.homs.business.service.orgchart;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.enums.orgchart.CompareEnum;
import kd.hr.homs.common.enums.orgchart.FieldDataTypeEnum;

/**
 * 配色方案规则的元数据：维度字段的属性与它引用的基础资料、各数据类型可用的比较方式、图例标题。
 */
public class ColorSchemaRuleServiceHelper {

    private ColorSchemaRuleServiceHelper() {
    }

    /** 卡片字段所在实体（entityidentifier）中该字段标识的属性 */
    public static DynamicProperty getDynamicProperty(DynamicObject cardConfig, String fieldIdentifier) {
        // Looked up on the entity named by entityidentifier; it gives null when the entity has no
        // such field.
        return entityType(cardConfig.getString("entityidentifier")).getProperty(fieldIdentifier);
    }

    /** 基础资料维度引用的实体：字段标识去掉最后一段（如 adminorgtype.name 的 adminorgtype）所指的实体 */
    public static String getEntityName(DynamicObject dimension) {
        // Only the segments before the last are followed: for "adminorgtype.name" on the detail
        // entity, segment 0 is a base data property, so entity becomes its base entity, and "name"
        // is never resolved.
        String[] path = dimension.getString("fieldidentifier").split("\\.");
        String entity = dimension.getString("entityidentifier");
        // A field with a single segment skips the loop and returns the dimension's own entity.
        for (int i = 0; i < path.length - 1; i++) {
            DynamicProperty property = entityType(entity).getProperty(path[i]);
            // A non-base-data segment in the middle of the path means there is no referenced
            // entity, so null is returned.
            if (!(property instanceof BasedataProp)) {
                return null;
            }
            entity = ((BasedataProp) property).getBaseEntityId();
        }
        return entity;
    }

    /** 数据类型 -> 可用的比较方式（值 -> 名称） */
    public static Map<String, Map<String, String>> getCompareMap() {
        // LinkedHashMap keeps the types and comparisons in the order they are inserted, which is
        // the order they are listed.
        Map<String, Map<String, String>> compareMap = new LinkedHashMap<>();
        compareMap.put(FieldDataTypeEnum.NUMBER.getCode(), compares(CompareEnum.BETWEEN, CompareEnum.EQUALS,
                CompareEnum.NOT_EQUALS, CompareEnum.LESS_THAN, CompareEnum.LESS_EQUALS, CompareEnum.LARGE_THAN,
                CompareEnum.LARGE_EQUALS));
        compareMap.put(FieldDataTypeEnum.DATE.getCode(), compares(CompareEnum.BETWEEN));
        compareMap.put(FieldDataTypeEnum.DYNAMIC_OBJECT.getCode(), compares(CompareEnum.IN, CompareEnum.NOT_IN));
        compareMap.put(FieldDataTypeEnum.ENUM.getCode(), compares(CompareEnum.IN, CompareEnum.NOT_IN));
        compareMap.put(FieldDataTypeEnum.STRING.getCode(), compares(CompareEnum.IN, CompareEnum.NOT_IN,
                CompareEnum.EQUALS, CompareEnum.NOT_EQUALS));
        return compareMap;
    }

    static String getCompareLabel(String compare) {
        // Linear search on the stored value. An unknown value is returned unchanged and used as
        // its own label.
        for (CompareEnum value : CompareEnum.values()) {
            if (value.getValue().equals(compare)) {
                return value.getLabel();
            }
        }
        return compare;
    }

    /** 图例标题：卡片样式的配色维度名称 */
    public static String getDimensionName(String cardStyleId) {
        // cardStyleId must be numeric, because Long.parseLong throws on anything else.
        DynamicObject cardStyle = new HRBaseServiceHelper("homs_cardstyle_new").queryOne(Long.parseLong(cardStyleId));
        return cardStyle == null ? null : cardStyle.getString("colorschemadimension.name");
    }

    private static Map<String, String> compares(CompareEnum... values) {
        Map<String, String> compares = new LinkedHashMap<>();
        for (CompareEnum value : values) {
            compares.put(value.getValue(), value.getLabel());
        }
        return compares;
    }

    private static DynamicObjectType entityType(String entity) {
        // The empty object is used only to get its entity type; it is not saved.
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject().getDataEntityType();
    }
}

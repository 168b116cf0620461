/*
 * Builds a map from org-chart node id to color code by testing each node's shown field values
 * against the color scheme rules stored on a chart style. getOrgChartColorMap loads the style's
 * scheme entries and takes the compared field and its data type from the first condition of the
 * first entry. It turns every entry into a rule through buildColorSchemaRuleVo, then
 * matchOrgChartColor walks the node tree and fills one shared map. For each node,
 * matchColorSchemaColor tries the rules in entry order and hands the value to the matcher for the
 * field's data type. Any exception during setup yields an empty map; an exception while matching
 * one node leaves only that node without a color.
 */
package kd.hr.homs.formplugin.web.newcardstyle.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgCardConfigRepository;
import kd.hr.homs.business.domain.repository.OrgCardStyleNewRepository;
import kd.hr.homs.common.enums.orgchart.CompareEnum;
import kd.hr.homs.common.enums.orgchart.FieldDataTypeEnum;
import kd.hr.homs.common.model.colorschema.ColorSchemaConditionVo;
import kd.hr.homs.common.model.colorschema.ColorSchemaRuleVo;
import kd.hr.homs.formplugin.web.neworgchart.vo.OrgChartData;

public class ColorSchemaServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(ColorSchemaServiceHelper.class);

    /**
     * Returns an empty map, not null, when the style id is empty, the style or tree is missing,
     * the scheme has no entries, or the first entry has no condition text. It also does so when
     * any step throws, for example Long.parseLong on a non-numeric id. Nodes that match no rule
     * have no key in the result.
     */
    public static Map<String, String> getOrgChartColorMap(OrgChartData orgChartData, String chartStyleId) {
        try {
            LOGGER.info("getOrgChartColorMap start chartStyleId:{}", chartStyleId);
            if (HRStringUtils.isEmpty(chartStyleId)) {
                LOGGER.error("chartStyleId is empty");
                return Collections.emptyMap();
            }
            // Only the two entry fields the rules need are loaded, passed as one comma-joined
            // field list.
            DynamicObject chartStyle = OrgCardStyleNewRepository.getInstance().queryByPk(String.join(",",
                    "colorschemaentry.conditions_tag", "colorschemaentry.colorcode"), Long.parseLong(chartStyleId));
            if (HRObjectUtils.isEmpty(chartStyle)) {
                LOGGER.error("chartStyle is empty");
                return Collections.emptyMap();
            }
            if (orgChartData == null) {
                return Collections.emptyMap();
            }
            DynamicObjectCollection colorSchemaEntry = chartStyle.getDynamicObjectCollection("colorschemaentry");
            if (colorSchemaEntry.isEmpty()) {
                LOGGER.info("colorSchemaEntry is empty");
                return Collections.emptyMap();
            }
            // 条件字段取自第一条方案分录
            String conditionsTag = colorSchemaEntry.get(0).getString("conditions_tag");
            if (HRStringUtils.isEmpty(conditionsTag)) {
                LOGGER.error("conditionsTag is empty");
                return Collections.emptyMap();
            }
            List<ColorSchemaConditionVo> conditionVos = JSON.parseArray(conditionsTag, ColorSchemaConditionVo.class);
            // The field and data type chosen here are applied to every rule. An empty condition
            // array makes get(0) throw, and the catch below turns that into an empty map.
            ColorSchemaConditionVo conditionVo = conditionVos.get(0);
            String dimensionId = conditionVo.getDimensionId();
            // 获取字段字典项配置中配置的字段信息
            DynamicObject dimension = OrgCardConfigRepository.getInstance().queryByPk(String.join(",",
                    "fieldidentifier", "fielddatatype"), Long.parseLong(dimensionId));
            String fieldName = dimension.getString("fieldidentifier");
            String fieldDataType = dimension.getString("fielddatatype");
            // Rules keep the entry order, which decides the winner when several rules match the
            // same node.
            List<ColorSchemaRuleVo> rules = colorSchemaEntry.stream().map(ColorSchemaServiceHelper::buildColorSchemaRuleVo).collect(Collectors.toList());
            // The map is filled in place by the recursive walk rather than returned from it.
            Map<String, String> orgColorMap = new HashMap<>(16);
            matchOrgChartColor(orgColorMap, orgChartData, fieldName, fieldDataType, rules);
            LOGGER.info("orgColorMap:{}", orgColorMap);
            return orgColorMap;
        } catch (Exception e) {
            LOGGER.error("getOrgColorMap error", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Builds one rule from a scheme entry: the color code plus the parsed condition list. When the
     * entry's condition text is empty, the conditions stay unset, and matchColorSchemaColor then
     * returns no color at that rule.
     */
    public static ColorSchemaRuleVo buildColorSchemaRuleVo(DynamicObject colorSchema) {
        ColorSchemaRuleVo rule = new ColorSchemaRuleVo();
        rule.setColor(colorSchema.getString("colorcode"));
        String conditionsTag = colorSchema.getString("conditions_tag");
        if (HRStringUtils.isNotEmpty(conditionsTag)) {
            List<ColorSchemaConditionVo> conditions = JSONObject.parseArray(conditionsTag, ColorSchemaConditionVo.class);
            rule.setConditions(conditions);
        }
        return rule;
    }

    /**
     * Colors a node before its children, then recurses into each child with the same field, data
     * type and rules. Recursion stops at a null node or at a node with a null or empty child list.
     */
    private static void matchOrgChartColor(Map<String, String> orgChartColors, OrgChartData orgChartData, String fieldName, String fieldDataType, List<ColorSchemaRuleVo> rules) {
        if (orgChartData == null) {
            return;
        }
        Map<String, Object> showFields = orgChartData.getShowFields();
        // Matching runs on a copy so that adding the extra key does not change the node's own
        // showFields; the capacity leaves room for that one extra entry.
        Map<String, Object> fieldData = new HashMap<>(showFields.size() + 1);
        fieldData.putAll(showFields);
        // Makes the virtual-org flag matchable under the key "isvirtualorg", even though it is not
        // among the shown fields.
        fieldData.put("isvirtualorg", orgChartData.getIsvirtualorg());
        String color = matchColorSchemaColor(fieldData, fieldName, fieldDataType, rules);
        if (!StringUtils.isEmpty(color)) {
            orgChartColors.put(orgChartData.getId(), color);
        }
        List<OrgChartData> children = orgChartData.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        children.forEach((child) -> matchOrgChartColor(orgChartColors, child, fieldName, fieldDataType, rules));
    }

    /**
     * Returns the color of the first rule whose condition matches. It returns "" when no rule
     * matches, the field value is missing, or an exception is thrown and logged.
     */
    private static String matchColorSchemaColor(Map<String, Object> fieldData, String fieldName, String fieldDataType, List<ColorSchemaRuleVo> rules) {
        // 命中颜色，从前往后
        String color = "";
        try {
            if (fieldData == null) {
                return color;
            }
            if (HRStringUtils.equals(fieldDataType, kd.hr.homs.common.enums.orgchart.FieldDataTypeEnum.DYNAMIC_OBJECT.getCode())) {
                // For reference fields, the lookup key replaces the last dotted segment with "id",
                // so "parentorg.name" becomes "parentorg.id". An identifier with no dot makes
                // substring throw, which is caught, so the node gets "".
                fieldName = String.format("%s.id", fieldName.substring(0, fieldName.lastIndexOf(".")));
            }
            Object value = fieldData.get(fieldName);
            if (value == null) {
                return color;
            }
            // A rule with no conditions, or whose first condition has no values, ends the whole
            // search with "", so later rules are not tried. A data type outside the five handled
            // here matches no rule.
            for (ColorSchemaRuleVo rule : rules) {
                List<ColorSchemaConditionVo> conditions = rule.getConditions();
                if (CollectionUtils.isEmpty(conditions) || conditions.size() < 1) {
                    return color;
                }
                // Only the first condition of each rule is evaluated; any further conditions are
                // ignored.
                ColorSchemaConditionVo condition = conditions.get(0);
                List<String> conditionValues = condition.getValues();
                if (CollectionUtils.isEmpty(conditionValues)) {
                    return color;
                }
                String compare = condition.getCompare();
                if (HRStringUtils.equals(fieldDataType, kd.hr.homs.common.enums.orgchart.FieldDataTypeEnum.NUMBER.getCode())) {
                    if (numberMatch(conditionValues, value, compare)) {
                        return rule.getColor();
                    }
                } else if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.DATE.getCode())) {
                    if (dateMatch(conditionValues, value, compare)) {
                        return rule.getColor();
                    }
                } else if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.DYNAMIC_OBJECT.getCode())) {
                    if (dynamicObjectMatch(conditionValues, value, compare)) {
                        return rule.getColor();
                    }
                } else if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.ENUM.getCode())) {
                    if (enumMatch(conditionValues, value, compare)) {
                        return rule.getColor();
                    }
                } else if (HRStringUtils.equals(fieldDataType, FieldDataTypeEnum.STRING.getCode())) {
                    if (stringMatch(conditionValues, value, compare)) {
                        return rule.getColor();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("fieldData:{},fieldName:{},fieldDataType:{},rules:{}", fieldData, fieldName, fieldDataType, rules);
            LOGGER.error("matchColorSchemaColor error", e);
        }
        return color;
    }

    /**
     * Every condition value is parsed as a BigDecimal. compareTo ignores scale, so "5" equals
     * "5.00". BETWEEN is inclusive at both ends and reads two values, so value 10 with [5, 10]
     * matches. Non-numeric text throws NumberFormatException, which the caller catches, giving the
     * node no color.
     */
    private static boolean numberMatch(List<String> conditionValues, Object valueObj, String compare) {
        List<BigDecimal> values = conditionValues.stream().map(BigDecimal::new).collect(Collectors.toList());
        BigDecimal value = new BigDecimal(valueObj.toString());
        if (HRStringUtils.equals(compare, CompareEnum.BETWEEN.getValue())) {
            return value.compareTo(values.get(0)) >= 0 && value.compareTo(values.get(1)) <= 0;
        } else if (HRStringUtils.equals(compare, CompareEnum.EQUALS.getValue())) {
            return value.compareTo(values.get(0)) == 0;
        } else if (HRStringUtils.equals(compare, CompareEnum.NOT_EQUALS.getValue())) {
            return value.compareTo(values.get(0)) != 0;
        } else if (HRStringUtils.equals(compare, CompareEnum.LESS_THAN.getValue())) {
            return value.compareTo(values.get(0)) < 0;
        } else if (HRStringUtils.equals(compare, CompareEnum.LESS_EQUALS.getValue())) {
            return value.compareTo(values.get(0)) <= 0;
        } else if (HRStringUtils.equals(compare, CompareEnum.LARGE_THAN.getValue())) {
            return value.compareTo(values.get(0)) > 0;
        } else if (HRStringUtils.equals(compare, CompareEnum.LARGE_EQUALS.getValue())) {
            return value.compareTo(values.get(0)) >= 0;
        }
        LOGGER.error("Unsupported number compare:{}", compare);
        return false;
    }

    /**
     * An empty condition value returns false before any parsing is done. Parse failures propagate
     * to matchColorSchemaColor, which stops the rule search and returns "". BETWEEN is the only
     * comparison handled here.
     */
    private static boolean dateMatch(List<String> conditionValues, Object valueObj, String compare) throws Exception {
        List<Date> values = new ArrayList<>(conditionValues.size());
        for (String conditionValue : conditionValues) {
            if (HRStringUtils.isEmpty(conditionValue)) {
                return false;
            }
            values.add(HRDateTimeUtils.parseDate(conditionValue));
        }
        Date value = HRDateTimeUtils.parseDate(valueObj.toString());
        if (HRStringUtils.equals(compare, CompareEnum.BETWEEN.getValue())) {
            // The value matches unless it is dayBefore the first value or dayAfter the second, so
            // both end dates count as inside the range.
            return !HRDateTimeUtils.dayBefore(value, values.get(0)) && !HRDateTimeUtils.dayAfter(value, values.get(1));
        }
        LOGGER.error("Unsupported date compare:{}", compare);
        return false;
    }

    /**
     * Membership is tested on the string form of the value, so a Long id 1001 is looked up as
     * "1001" among the condition values.
     */
    private static boolean dynamicObjectMatch(List<String> conditionValues, Object valueObj, String compare) {
        String value = valueObj.toString();
        if (HRStringUtils.equals(compare, CompareEnum.IN.getValue())) {
            return conditionValues.contains(value);
        } else if (HRStringUtils.equals(compare, CompareEnum.NOT_IN.getValue())) {
            return !conditionValues.contains(value);
        }
        LOGGER.error("Unsupported dynamic object compare:{}", compare);
        return false;
    }

    /**
     * Same exact-membership test as dynamicObjectMatch, applied to the enum value's string form.
     */
    private static boolean enumMatch(List<String> conditionValues, Object valueObj, String compare) {
        String value = valueObj.toString();
        if (HRStringUtils.equals(compare, CompareEnum.IN.getValue())) {
            return conditionValues.contains(value);
        } else if (HRStringUtils.equals(compare, CompareEnum.NOT_IN.getValue())) {
            return !conditionValues.contains(value);
        }
        LOGGER.error("Unsupported enum compare:{}", compare);
        return false;
    }

    /**
     * Only the first condition value is used. For strings, IN and NOT_IN mean substring
     * containment, not list membership: value "Sales Dept" with condition "Sales" matches IN.
     * EQUALS and NOT_EQUALS compare the whole string.
     */
    private static boolean stringMatch(List<String> conditionValues, Object valueObj, String compare) {
        String value = valueObj.toString();
        String conditionValue = conditionValues.get(0);
        if (HRStringUtils.equals(compare, CompareEnum.IN.getValue())) {
            return value.contains(conditionValue);
        } else if (HRStringUtils.equals(compare, CompareEnum.NOT_IN.getValue())) {
            return !value.contains(conditionValue);
        } else if (HRStringUtils.equals(compare, CompareEnum.EQUALS.getValue())) {
            return HRStringUtils.equals(value, conditionValue);
        } else if (HRStringUtils.equals(compare, CompareEnum.NOT_EQUALS.getValue())) {
            return !HRStringUtils.equals(value, conditionValue);
        }
        LOGGER.error("Unsupported string compare:{}", compare);
        return false;
    }
}

/*
 * Services for the new organization chart. They decide whether the new chart is switched on, and
 * they keep a chart style in sync with each card style: a check decides whether to sync, then the
 * save creates or updates the chart style. They also check color-scheme rules, test chart nodes
 * against the search conditions, and build legends from a card style's color rules. A chart style
 * is matched to its card style through the cardstyle of its first entry row, and the check and the
 * save both depend on that link. Legend text draws on ColorSchemaRuleServiceHelper to turn stored
 * ids and enum values into names and comparison labels.
 */
package kd.hr.homs.business.service.orgchart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.enums.orgchart.CompareEnum;
import kd.hr.homs.common.enums.orgchart.FieldDataTypeEnum;
import kd.hr.homs.common.model.ChartFilterConfig;
import kd.hr.homs.common.model.OrgChartLegendBO;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;
import kd.hr.homs.common.model.colorschema.ColorSchemaConditionVo;

/**
 * 新版组织结构图服务：是否启用新版、卡片样式同步为结构图样式、配色规则的校验与图例、节点是否符合
 * 查询条件。
 */
public class OrgChartNewServiceHelper {

    /**
     * Shared helpers for the card style and chart style entities, reused by all methods.
     */
    private static final HRBaseServiceHelper CARD_STYLE_NEW = new HRBaseServiceHelper("homs_cardstyle_new");
    private static final HRBaseServiceHelper CHART_STYLE = new HRBaseServiceHelper("homs_chartstyle");

    private OrgChartNewServiceHelper() {
    }

    /** 参数 isUseNewStructureChart（haos_odcconfigparam）为 1 时启用新版组织结构图 */
    public static boolean isUseNewStructureChart() {
        DynamicObject param = new HRBaseServiceHelper("haos_odcconfigparam").queryOriginalOne("value",
                new QFilter("number", "=", "isUseNewStructureChart").toArray());
        // A missing parameter row or any value other than "1" keeps the old chart.
        return param != null && "1".equals(param.getString("value"));
    }

    /** 卡片样式的帮助类 */
    public static HRBaseServiceHelper getCardStyleNewHelper() {
        return CARD_STYLE_NEW;
    }

    /** 卡片样式（id、名称、编码、卡片维度、样式规则），按传入的顺序 */
    public static DynamicObject[] getCardStyleById(List<String> ids) {
        // The input order is kept; ids that are null, non-numeric or not found are dropped instead
        // of leaving null gaps.
        return ids.stream().map(OrgChartNewServiceHelper::getCardStyleById).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject getCardStyleById(String id) {
        // Only digit-only ids are loaded; anything else gives null, with no parse attempt.
        return id == null || !id.matches("\\d+") ? null : CARD_STYLE_NEW.loadSingle(Long.parseLong(id));
    }

    /** 卡片样式（整条记录） */
    public static DynamicObject[] getNewChartStyleById(Set<Long> ids) {
        return CARD_STYLE_NEW.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
    }

    /**
     * 卡片样式能否同步为结构图样式：null 可以；空串不同步也不提示（预置样式、非新版外部样式、保存时
     * 未启用的样式）；其余为提示（启用或列表中未启用的样式、已有同名的其它结构图样式）。
     */
    public static String checkChartStyle(DynamicObject cardStyle, boolean isEnableOrList, boolean isAudit) {
        // Preset card styles, and those whose cardstyleflag is not "1", are skipped silently with
        // an empty string.
        if (cardStyle.getBoolean("issyspreset") || !"1".equals(cardStyle.getString("cardstyleflag"))) {
            return "";
        }
        String name = cardStyle.getString("name");
        // A disabled card style gives a message only when isEnableOrList is true; otherwise it is
        // skipped silently.
        if (!"1".equals(cardStyle.getString("enable"))) {
            return isEnableOrList ? String.format(ResManager.loadKDString("卡片样式“%s”未启用，未生成结构图样式。",
                    "OrgChartNewServiceHelper_0", "odc-homs-business"), name) : "";
        }
        DynamicObject sameName = CHART_STYLE.loadDynamicObject(new QFilter("name", "=", name).toArray());
        // A chart style with the same name blocks the sync unless its first entry row points at
        // this same card style, in which case it is the one to update.
        if (sameName != null && !cardStyle.getPkValue().equals(firstCardStyleId(sameName))) {
            return String.format(ResManager.loadKDString("已存在名称为“%s”的结构图样式，未生成结构图样式。",
                    "OrgChartNewServiceHelper_1", "odc-homs-business"), name);
        }
        // null means the caller may go on to saveChartStyleFromChartCard.
        return null;
    }

    /** 新建或更新卡片样式对应的结构图样式（其第一行分录的卡片样式即它） */
    public static void saveChartStyleFromChartCard(DynamicObject cardStyle) {
        // Finds the chart style that already has an entry row for this card style.
        DynamicObject chartStyle = CHART_STYLE.loadDynamicObject(
                new QFilter("chartstyleentry.cardstyle", "=", cardStyle.getPkValue()).toArray());
        if (chartStyle == null) {
            // A new chart style copies the card's number, is not preset, and gets a single entry
            // row pointing at the card style, which firstCardStyleId later reads.
            chartStyle = CHART_STYLE.generateEmptyDynamicObject();
            chartStyle.set("number", cardStyle.getString("number"));
            chartStyle.set("issyspreset", false);
            chartStyle.getDynamicObjectCollection("chartstyleentry").addNew().set("cardstyle", cardStyle.getPkValue());
        }
        // Name, dimension, organization and enable state are copied each time, for both new and
        // existing chart styles.
        chartStyle.set("name", cardStyle.getString("name"));
        chartStyle.set("carddimensionid", cardStyle.getLong("carddimension.id"));
        chartStyle.set("orgteam", cardStyle.getLong("adminorg.id"));
        chartStyle.set("enable", cardStyle.getString("enable"));
        CHART_STYLE.saveOne(chartStyle);
    }

    private static Object firstCardStyleId(DynamicObject chartStyle) {
        DynamicObjectCollection entry = chartStyle.getDynamicObjectCollection("chartstyleentry");
        // Gives null when the chart style has no entry rows, so no card style equals it.
        return entry.isEmpty() ? null : entry.get(0).getLong("cardstyle.id");
    }

    /** 配色方案分录中有规则引擎策略且策略有规则的行 */
    public static Predicate<DynamicObject> validEntryValue() {
        return row -> {
            DynamicObject policy = row.getDynamicObject("policy");
            // Rows with no policy, or a policy whose rule list is empty, are filtered out.
            return policy != null && !policy.getDynamicObjectCollection("entryrulelist").isEmpty();
        };
    }

    /** 配色规则（颜色 -> 规则条件）的问题：条件不完整，或同一条件出现多次 */
    public static List<String> validRule(Map<String, List<String>> colorRules) {
        List<String> messages = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The seen set is shared across all colors, so the same condition under two different
        // colors also counts as a duplicate.
        for (List<String> conditions : colorRules.values()) {
            for (String condition : conditions) {
                // Incomplete conditions are never added to seen, so they cannot trigger a
                // duplicate message as well.
                if (!RuleValidateUtil.validCondition(condition).isSuccess()) {
                    messages.add(ResManager.loadKDString("配色方案条件值不能为空，请填写。", "OrgChartNewServiceHelper_2",
                            "odc-homs-business"));
                } else if (!seen.add(JSON.parseObject(condition).toJSONString())) {
                    messages.add(ResManager.loadKDString("配色方案存在相同规则，请保留1条。", "OrgChartNewServiceHelper_3",
                            "odc-homs-business"));
                }
            }
        }
        return messages;
    }

    /** 节点的行政组织类型在所选类型中（未选类型时不限） */
    public static boolean isMatchAdminOrgType(OrgChartTreeNode node, SearchChartData searchChartData) {
        List<String> types = searchChartData.getAdminOrgTypes();
        // A null node never matches; a null or empty type list accepts any type.
        return node != null && (types == null || types.isEmpty() || types.contains(node.getAdminOrgTypeId()));
    }

    /** 节点符合查询条件：行政组织类型，以及每个有值的扩展条件（组织在查询日期的该字段值在所选值中） */
    public static boolean isMatchConditionNew(OrgChartTreeNode node, SearchChartData searchChartData) {
        if (!isMatchAdminOrgType(node, searchChartData)) {
            return false;
        }
        // With no filter configs, the type check is the only condition.
        if (searchChartData.getChartFilterConfigs() == null) {
            return true;
        }
        DynamicObject detail = null;
        for (ChartFilterConfig config : searchChartData.getChartFilterConfigs()) {
            List<String> values = searchChartData.getExtSearchData().get(config.getNumber());
            // Default filter numbers are handled elsewhere, and conditions with no selected values
            // do not limit anything.
            if (ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(config.getNumber()) || values == null
                    || values.isEmpty()) {
                continue;
            }
            // The organization's version for the query date is loaded at most once, and only when
            // some condition has values.
            if (detail == null) {
                QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(searchChartData.getDateField())
                        .and(new QFilter("boid", "=", Long.parseLong(node.getBoid())));
                detail = new HRBaseServiceHelper("haos_adminorgdetail").loadDynamicObject(filter.toArray());
                // An organization with no version valid on the query date fails every extra
                // condition.
                if (detail == null) {
                    return false;
                }
            }
            Object value = detail.get(config.getIdentifier());
            // Base data fields are compared by id, others by their string form: a type field
            // holding record 102 matches the selected values ["101", "102"].
            String id = value instanceof DynamicObject ? ((DynamicObject) value).getString("id") : String.valueOf(value);
            if (!values.contains(id)) {
                return false;
            }
        }
        return true;
    }

    /** 卡片样式配色方案的图例：每条规则的颜色与说明（比较方式与值） */
    public static Map<String, List<OrgChartLegendBO>> getLegendByCardStyle(List<String> cardStyleIds) {
        Map<String, List<OrgChartLegendBO>> result = new LinkedHashMap<>();
        for (String cardStyleId : cardStyleIds) {
            // Card styles that are not found are skipped, so the result can have fewer keys than
            // ids given, in the input order.
            DynamicObject cardStyle = CARD_STYLE_NEW.queryOne(Long.parseLong(cardStyleId));
            if (cardStyle == null) {
                continue;
            }
            List<OrgChartLegendBO> legends = new ArrayList<>();
            for (DynamicObject row : cardStyle.getDynamicObjectCollection("colorschemaentry")) {
                String conditionsTag = row.getString("conditions_tag");
                // Rows without stored conditions give no legend entry.
                if (HRStringUtils.isEmpty(conditionsTag)) {
                    continue;
                }
                // Only the first condition of each row's array is shown in the legend.
                ColorSchemaConditionVo condition = JSON.parseArray(conditionsTag, ColorSchemaConditionVo.class).get(0);
                OrgChartLegendBO legend = new OrgChartLegendBO();
                legend.setColor(row.getString("colorcode"));
                legend.setText(legendText(condition));
                legends.add(legend);
            }
            result.put(cardStyleId, legends);
        }
        return result;
    }

    private static String legendText(ColorSchemaConditionVo condition) {
        List<String> values = condition.getValues() == null ? new ArrayList<>() : condition.getValues();
        // The dimension record decides how the stored values are turned into names; when it is
        // missing, the type is null and the raw values are used.
        DynamicObject dimension = new HRBaseServiceHelper("homs_cardconfig").queryOne(Long.parseLong(condition.getDimensionId()));
        String type = dimension == null ? null : dimension.getString("fielddatatype");
        if (FieldDataTypeEnum.DYNAMIC_OBJECT.getCode().equals(type)) {
            Map<String, String> names = new HashMap<>();
            // Every value must be a numeric id here, because parseLong throws otherwise.
            QFilter filter = new QFilter("id", "in", values.stream().map(Long::parseLong).collect(Collectors.toList()));
            for (DynamicObject record : new HRBaseServiceHelper(ColorSchemaRuleServiceHelper.getEntityName(dimension))
                    .queryOriginalArray("id,name", filter.toArray())) {
                names.put(record.getString("id"), record.getString("name"));
            }
            // Ids with no matching record keep their raw value.
            values = values.stream().map(value -> names.getOrDefault(value, value)).collect(Collectors.toList());
        } else if (FieldDataTypeEnum.ENUM.getCode().equals(type)) {
            DynamicProperty property = ColorSchemaRuleServiceHelper.getDynamicProperty(dimension,
                    dimension.getString("fieldidentifier"));
            if (property instanceof ComboProp) {
                Map<String, String> names = new HashMap<>();
                for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                    // Enum values are replaced by the combo item's name in the current locale.
                    names.put(item.getValue(), item.getName().getLocaleValue());
                }
                values = values.stream().map(value -> names.getOrDefault(value, value)).collect(Collectors.toList());
            }
        }
        String label = ColorSchemaRuleServiceHelper.getCompareLabel(condition.getCompare());
        // A between condition shows its bounds as a range, e.g. values ["1", "10"] give "<between
        // label> 1 ~ 10". Every other comparison joins its values with "、".
        String joined = String.join(CompareEnum.BETWEEN.getValue().equals(condition.getCompare()) ? " ~ " : "、", values);
        return label + " " + joined;
    }
}

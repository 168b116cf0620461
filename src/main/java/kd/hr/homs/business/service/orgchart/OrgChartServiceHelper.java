package kd.hr.homs.business.service.orgchart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.SearchChartData;

/**
 * 组织结构图、项目团队图、岗位关系图的公共服务：查询方案、结构图样式与卡片样式、默认查询条件、
 * 按日期取版本数据的过滤条件、弹出 F7 的参数。
 * 方案保存在平台的过滤方案中，方案首行的 FieldName 是查询条件（OrgChartQueryParam）的 JSON。
 */
public class OrgChartServiceHelper {

    private static final String CHART_STYLE = "homs_chartstyle";
    private static final String CARD_STYLE = "homs_cardstyle";
    private static final String SCHEMES = "bos_filterscheme";

    private OrgChartServiceHelper() {
    }

    /**
     * 用户在表单上的默认方案，没有则为 null
     */
    public static FilterScheme getDefaultScheme(String formId, String userId) {
        return getScheme(formId, userId, true).stream().filter(FilterScheme::isDefault).findFirst().orElse(null);
    }

    /**
     * 用户在表单上的全部方案，按保存先后
     */
    public static List<FilterScheme> getScheme(String formId, String userId, boolean includeDefault) {
        QFilter filter = new QFilter("formid", "=", formId).and("userid", "=", Long.parseLong(userId));
        DynamicObject[] records = new HRBaseServiceHelper(SCHEMES).query(filter.toArray(), "id");
        List<FilterScheme> schemes = new ArrayList<>();
        for (DynamicObject record : records) {
            schemes.add(new FilterScheme(record));
        }
        return schemes;
    }

    /**
     * 解析方案中保存的查询条件；没有方案时为 null
     */
    public static OrgChartQueryParam analyzeScheme(FilterScheme scheme) {
        if (scheme == null || scheme.getScheme() == null) {
            return null;
        }
        return JSON.parseObject(scheme.getScheme(), OrgChartQueryParam.class);
    }

    /**
     * 方案的查询条件转为结构图的查询数据；没有方案时取当天的默认查询数据
     */
    public static SearchChartData getSchemeSearchChartData(OrgChartQueryParam param) {
        if (param == null) {
            return getDefaultSearchChartData(new Date());
        }
        SearchChartData data = new SearchChartData();
        data.setDateField(getQueryDate(param));
        data.setOrgs(param.getOrgs());
        data.setAdminOrgTypes(param.getAdminOrgTypes());
        data.setCoopRelTypes(param.getCoopRelTypes());
        data.setTeamOtClassify(param.getTeamOtClassify());
        data.setCurrentOrgChartRootNodeId(param.getCurrentOrgChartRootNodeId());
        data.setChartStyleId(param.getChartStyleId());
        data.setPersonalStyleId(param.getPersonalStyleId());
        data.setOpenPersonalStyle(param.isOpenPersonalStyle());
        data.setPositionId(param.getPositionId());
        data.setOrgChartDirection(param.getOrgChartDirection());
        data.setShowLevel(param.getShowLevel() == null ? 3 : param.getShowLevel());
        return data;
    }

    /**
     * 默认查询数据：查询日期、默认的组织体系管理组织、全部行政组织类型、上下级关系、预置结构图样式、显示3级
     */
    public static SearchChartData getDefaultSearchChartData(Date date) {
        SearchChartData data = new SearchChartData();
        data.setDateField(dayStart(date));
        data.setOrgs(getDefaultOrg().stream().map(String::valueOf).collect(Collectors.toList()));
        DynamicObject[] types = new HRBaseServiceHelper("haos_adminorgtype").query(new QFilter("enable", "=", "1")
                .toArray(), "number");
        List<String> typeIds = new ArrayList<>();
        for (DynamicObject type : types) {
            typeIds.add(type.getString("id"));
        }
        data.setAdminOrgTypes(typeIds);
        List<String> coopRelTypes = new ArrayList<>();
        coopRelTypes.add("1010");
        data.setCoopRelTypes(coopRelTypes);
        data.setChartStyleId("1001");
        data.setShowLevel(3);
        return data;
    }

    /**
     * 方案的查询日期：today 为当天
     */
    public static Date getQueryDate(OrgChartQueryParam param) {
        String queryDate = param.getQueryDate();
        if (queryDate == null || queryDate.isEmpty() || "today".equals(queryDate)) {
            return dayStart(new Date());
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(queryDate);
        } catch (ParseException e) {
            return dayStart(new Date());
        }
    }

    public static FilterContainer getFilterContainer(IFormView view, String formId) {
        FilterContainer container = new FilterContainer();
        container.setKey("filtercontainerap");
        container.setView(view);
        return container;
    }

    /**
     * 默认的组织体系管理组织：用户在表单上有HR权限的已启用业务组织
     */
    public static List<Long> getDefaultOrg(String formId) {
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(formId);
        QFilter filter = new QFilter("enable", "=", "1");
        if (!permOrg.hasAllOrgPerm()) {
            filter.and(new QFilter("id", "in", permOrg.getHasPermOrgs()));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : new HRBaseServiceHelper("bos_org").query(filter.toArray(), "number")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    public static List<Long> getDefaultOrg() {
        return getDefaultOrg("homs_orgchart");
    }

    /**
     * 业务组织的 id、名称、编码，按传入的顺序
     */
    public static List<Map<String, Object>> getOrgInfo(List<String> orgIds) {
        List<Map<String, Object>> infos = new ArrayList<>();
        if (orgIds == null) {
            return infos;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        for (String orgId : orgIds) {
            DynamicObject org = helper.queryOriginalOne("id,name,number", Long.parseLong(orgId));
            if (org != null) {
                infos.add(idNameNumber(org));
            }
        }
        return infos;
    }

    static Map<String, Object> idNameNumber(DynamicObject row) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", row.getString("id"));
        info.put("name", row.getString("name"));
        info.put("number", row.getString("number"));
        return info;
    }

    /**
     * 用户可用的某卡片维度的结构图样式：已启用，适用组织在用户的行政组织权限内（全部权限时不限）
     */
    public static Set<String> getChartStyleIds(AuthorizedOrgResultWithSub permOrgResult, long cardDimensionId) {
        QFilter filter = new QFilter("carddimensionid", "=", cardDimensionId).and("enable", "=", "1");
        if (!permOrgResult.isHasAllOrgPerm()) {
            List<Long> orgIds = permOrgResult.getHasPermOrgsWithSub().stream().map(OrgSubInfo::getOrgId)
                    .collect(Collectors.toList());
            filter.and(new QFilter("chastyorgentry.adminorg", "in", orgIds));
        }
        Set<String> ids = new HashSet<>();
        for (DynamicObject style : new HRBaseServiceHelper(CHART_STYLE).query(filter.toArray(), "number")) {
            ids.add(style.getString("id"));
        }
        return ids;
    }

    /**
     * 已启用的结构图样式，按 id；不存在或已禁用的不在其中
     */
    public static Map<String, ChartStyle> getChartStyles(Collection<String> chartStyleIds) {
        Map<String, ChartStyle> styles = new LinkedHashMap<>();
        for (String id : chartStyleIds) {
            DynamicObject record = loadChartStyle(id);
            if (record != null && "1".equals(record.getString("enable"))) {
                styles.put(id, toChartStyle(record));
            }
        }
        return styles;
    }

    public static ChartStyle getChartStyleById(String chartStyleId) {
        DynamicObject record = loadChartStyle(chartStyleId);
        return record == null ? null : toChartStyle(record);
    }

    private static DynamicObject loadChartStyle(String chartStyleId) {
        if (chartStyleId == null || !chartStyleId.matches("\\d+")) {
            return null;
        }
        return new HRBaseServiceHelper(CHART_STYLE).loadSingle(Long.parseLong(chartStyleId));
    }

    private static ChartStyle toChartStyle(DynamicObject record) {
        ChartStyle style = new ChartStyle();
        style.setId(record.getString("id"));
        style.setName(record.getString("name"));
        style.setNumber(record.getString("number"));
        style.setCarddimensionId(record.getString("carddimensionid.id"));
        List<String> cardStyleIds = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("chartstyleentry")) {
            cardStyleIds.add(row.getString("cardstyle.id"));
        }
        style.setCardStyles(new ArrayList<>(toCardStyle(cardStyleIds).values()));
        return style;
    }

    /**
     * 最匹配的结构图样式：预置样式之外编码最小的一个，没有时为预置样式（也没有时为 null）
     */
    public static ChartStyle findBestMatchChartStyle(Map<String, ChartStyle> chartStyles, String defaultId) {
        return chartStyles.values().stream().filter(style -> !style.getId().equals(defaultId))
                .min((a, b) -> a.getNumber().compareTo(b.getNumber())).orElse(chartStyles.get(defaultId));
    }

    /**
     * 卡片样式，按 id：颜色与卡片上的字段（每项的 key 为字段标识）
     */
    public static Map<String, CardStyle> toCardStyle(List<String> cardStyleIds) {
        Map<String, CardStyle> cardStyles = new LinkedHashMap<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(CARD_STYLE);
        for (String id : cardStyleIds) {
            DynamicObject record = id == null || !id.matches("\\d+") ? null : helper.loadSingle(Long.parseLong(id));
            if (record == null) {
                continue;
            }
            CardStyle cardStyle = new CardStyle();
            cardStyle.setId(record.getString("id"));
            cardStyle.setName(record.getString("name"));
            cardStyle.setNumber(record.getString("number"));
            cardStyle.setCarddimensionId(record.getString("carddimension.id"));
            cardStyle.setCarddimensionName(record.getString("carddimension.name"));
            cardStyle.setBackgroundcolor(record.getString("backgroundcolor"));
            cardStyle.setBordercolor(record.getString("bordercolor"));
            cardStyle.setTopbordercolor(record.getString("topbordercolor"));
            for (DynamicObject row : record.getDynamicObjectCollection("cardentryentity")) {
                JSONObject field = new JSONObject(new LinkedHashMap<>());
                field.put("key", fieldKey(row.getDynamicObject("cardcontentid")));
                field.put("name", row.getString("cardcontentid.name"));
                for (String attribute : new String[] {"beforecontent", "aftercontent", "rows", "wordsize", "bold",
                    "xcoordinate", "ycoordinate", "wide", "high", "fontjustification"}) {
                    field.put(attribute, row.getString(attribute));
                }
                cardStyle.getCardStyleSelectFields().add(field);
            }
            cardStyles.put(id, cardStyle);
        }
        return cardStyles;
    }

    private static String fieldKey(DynamicObject cardConfig) {
        if (cardConfig == null) {
            return null;
        }
        String key = cardConfig.getString("fieldidentifier");
        return key == null ? cardConfig.getString("number") : key;
    }

    /**
     * 卡片维度下需脱敏显示的字段标识
     */
    public static List<String> getDesensitizeFields(Long cardDimensionId) {
        QFilter filter = new QFilter("carddimension", "=", cardDimensionId).and("desensitize", "=", "1");
        List<String> fields = new ArrayList<>();
        for (DynamicObject config : new HRBaseServiceHelper("homs_cardconfig").query(filter.toArray(), "index")) {
            fields.add(fieldKey(config));
        }
        return fields;
    }

    /**
     * 结构图样式的卡片上是否有脱敏字段（有则显示查看明文的“眼睛”）
     */
    public static boolean getIsShowEye(ChartStyle chartStyle, List<String> desensitizeFields) {
        if (chartStyle == null) {
            return false;
        }
        for (CardStyle cardStyle : chartStyle.getCardStyles()) {
            for (JSONObject field : cardStyle.getCardStyleSelectFields()) {
                if (desensitizeFields.contains(field.getString("key"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 脱敏显示的姓名：只留第一个字
     */
    public static String desensitize(String name) {
        if (name == null || name.length() < 2) {
            return name;
        }
        StringBuilder masked = new StringBuilder(name.substring(0, 1));
        for (int i = 1; i < name.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /**
     * 弹出列表选择的参数
     */
    public static ListShowParameter getListShowParameter(String billFormId, String formId, QFilter filter,
            String orderBy) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        parameter.getListFilterParameter().setOrderBy(orderBy);
        return parameter;
    }

    /**
     * 弹出列表时已选中的行：每项为 {id, name, number} 或 id
     */
    public static ListSelectedRowCollection getListSelectedRowCollection(JSONArray items) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (items == null) {
            return rows;
        }
        for (Object item : items) {
            if (item instanceof JSONObject) {
                JSONObject info = (JSONObject) item;
                ListSelectedRow row = new ListSelectedRow(info.getLong("id"));
                row.setName(info.getString("name"));
                row.setNumber(info.getString("number"));
                rows.add(row);
            } else if (item != null) {
                rows.add(new ListSelectedRow(Long.parseLong(item.toString())));
            }
        }
        return rows;
    }

    /**
     * 查询日期生效的历史版本数据（行政组织结构、岗位）
     */
    public static QFilter getBaseCommonFilterWithDate(Date date) {
        Date day = dayStart(date);
        QFilter filter = new QFilter("iscurrentversion", "=", "0");
        filter.and(new QFilter("bsed", "<=", day));
        filter.and(new QFilter("bsled", ">=", day));
        filter.and(new QFilter("datastatus", "in", new String[] {"1", "2"}));
        filter.and(new QFilter("initstatus", "=", "2"));
        return filter;
    }

    static Date dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date == null ? new Date() : date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

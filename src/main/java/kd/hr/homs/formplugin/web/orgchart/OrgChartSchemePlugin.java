/*
 * Handles query-scheme events on the org chart main page. Saving or updating a scheme is built
 * here, while setting the default scheme and deleting are delegated to CommonOrgChartServiceHelper
 * for form "homs_adminorgchart". saveOrUpdateScheme parses the event JSON and records whether
 * personal style is open. It replaces a query date on today with "today" and wraps the serialized
 * OrgChartQueryParam in a single filter-style row. It then passes that map and the result of
 * checkSchemeContent to checkSchemeAndSendMessage, which sends the outcome.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.CommonOrgChartServiceHelper;
import kd.hr.homs.common.model.OrgChartQueryParam;

/**
 * 组织体系主界面查询方案插件
 *
 */
public class OrgChartSchemePlugin extends AbstractTreeListPlugin {
    private static final Log LOG = LogFactory.getLog(OrgChartSchemePlugin.class);

    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        switch (operateName) {
            case "saveOrUpdateScheme":
                saveOrUpdateScheme(eventArgs);
                break;
            case "setDefaultScheme":
                CommonOrgChartServiceHelper.setDefaultScheme(eventArgs, getView(), "homs_adminorgchart");
                break;
            case "deleteScheme":
                CommonOrgChartServiceHelper.deleteScheme(eventArgs, getView(), "homs_adminorgchart");
                break;
            default:
                break;
        }
    }

    /**
     * 保存或更新方案内容，新增和修改方案共用
     *
     * @param eventArgs 事件参数
     */
    private void saveOrUpdateScheme(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        Map<String, Object> filterSchemeMap = new HashMap<>(16);
        // 方案名称
        String schemeNameValue = jsonObject.getString("schemeName");
        // The name is trimmed when present; a missing name stays null and is reported by
        // checkSchemeContent.
        filterSchemeMap.put("schemeName", schemeNameValue == null ? null : schemeNameValue.trim());
        // 方案所属：当前单据标识
        filterSchemeMap.put("entryEntity", "homs_adminorgchart");
        // The scheme is stored as exactly one row: FieldName holds the whole query parameter as
        // JSON, Compare holds a single empty string and Value is empty.
        List<Map<String, List<Object>>> schemeRows = new ArrayList<>(16);
        Map<String, List<Object>> map = new HashMap<>(16);
        schemeRows.add(map);
        OrgChartQueryParam orgChartQueryParam = jsonObject.getObject("scheme", OrgChartQueryParam.class);

        // 是否开启个性化样式
        String isOpenPersonal = this.getPageCache().get("0");
        orgChartQueryParam.setOpenPersonalStyle("1".equals(isOpenPersonal));

        // A query date falling on the current day is saved as the marker "today" instead of the
        // fixed date.
        boolean isSameDay = CommonOrgChartServiceHelper.isSameDay(orgChartQueryParam.getQueryDate(),new Date());
        if(isSameDay){
            orgChartQueryParam.setQueryDate("today");
        }

        // Serialization happens after the personal-style flag and date are set, so both are
        // included in the stored JSON.
        map.put("FieldName", Collections.singletonList(JSONObject.toJSONString(orgChartQueryParam)));
        map.put("Compare", Lists.newArrayList(new Object[]{""}));
        map.put("Value", new ArrayList<>());
        filterSchemeMap.put("scheme", schemeRows);
        // A non-empty schemeId makes this an update of that scheme; without one the map describes
        // a new scheme.
        if (!StringUtils.isEmpty(jsonObject.getString("schemeId"))) {
            filterSchemeMap.put("id", jsonObject.getString("schemeId"));
        }
        // checkResult is true when at least one required field is missing, not when the check
        // passes.
        boolean checkResult = checkSchemeContent(orgChartQueryParam, jsonObject);
        CommonOrgChartServiceHelper.checkSchemeAndSendMessage(jsonObject, filterSchemeMap, checkResult, this.getView(), "homs_adminorgchart");
    }

    /**
     * 检查方案内容
     */
    private boolean checkSchemeContent(OrgChartQueryParam orgChartQueryParam, JSONObject jsonObject) {
        // 保存或者修改时，判断所有字段是否有值
        String schemeName = jsonObject.getString("schemeName");
        // Each missing field appends its label, which ends in "、". For example, if the name and
        // orgs are missing the builder holds two labels, and the substring at 390 drops only the
        // final "、".
        StringBuilder builder = new StringBuilder();
        boolean errorMessage = false;
        String schemeNameFiled = ResManager.loadKDString("方案名称、", "OrgChartPlugin_13", "odc-homs-formplugin", new Object[0]);
        String schemeDateFiled = ResManager.loadKDString("查询日期、", "OrgChartPlugin_14", "odc-homs-formplugin", new Object[0]);
        String schemeAdminOrgTypeFiled = ResManager.loadKDString("行政组织类型、", "OrgChartPlugin_15", "odc-homs-formplugin", new Object[0]);
        String schemeOrgFiled = ResManager.loadKDString("组织体系管理组织、", "OrgChartPlugin_22", "odc-homs-formplugin", new Object[0]);
        String schemeRootNode = ResManager.loadKDString("查询组织、", "OrgChartPlugin_23", "odc-homs-formplugin", new Object[0]);

        // isBlank treats a whitespace-only name as missing, consistent with the trimming in
        // saveOrUpdateScheme.
        if (StringUtils.isBlank(schemeName)) {
            builder.append(schemeNameFiled);
            errorMessage = true;
        }
        // 查询日期
        if (HRObjectUtils.isEmpty(orgChartQueryParam.getQueryDate())) {
            builder.append(schemeDateFiled);
            errorMessage = true;
        }
        // 行政组织类型
        if (CollectionUtils.isEmpty(orgChartQueryParam.getAdminOrgTypes())) {
            builder.append(schemeAdminOrgTypeFiled);
            errorMessage = true;
        }
        if (CollectionUtils.isEmpty(orgChartQueryParam.getOrgs())) {
            builder.append(schemeOrgFiled);
            errorMessage = true;
        }
        if (HRStringUtils.isEmpty(orgChartQueryParam.getCurrentOrgChartRootNodeId())){
            builder.append(schemeRootNode);
            errorMessage = true;
        }
        if (errorMessage) {
            String error = builder.substring(0, builder.length() - 1);
            // The joined labels are passed as the format argument that fills %s in the localized
            // message.
            String tipMessage = ResManager.loadKDString("“%s”不能为空，请检查。","OrgChartPlugin_16", "odc-homs-formplugin", error);
            this.getView().showErrorNotification(tipMessage);
        }
        return errorMessage;
    }
}

/*
 * Handles save, set-default and delete requests for project org chart schemes, which the client
 * sends as custom events. Set-default and delete go straight to CommonOrgChartServiceHelper with
 * the event argument and the entity key homs_projectchart. Saving parses the JSON argument and
 * packs the scheme name, entry entity, one filter row and an optional id into a map. It then
 * checks the required values and hands the map and the check result to the same helper, which
 * validates further and reports.
 */
package kd.hr.homs.formplugin.web.projectchart;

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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.CommonOrgChartServiceHelper;
import kd.hr.homs.common.model.ProjectChartQueryParam;

/**
 * 项目组织架构图-保存方案-功能插件
 */
public class ProjectChartSchemePlugin extends AbstractTreeListPlugin{
    private static final Log LOG = LogFactory.getLog(ProjectChartSchemePlugin.class);

    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        // Event names not listed here are ignored.
        switch (operateName) {
            case "saveOrUpdateScheme":
                saveOrUpdateScheme(eventArgs);
                break;
            case "setDefaultScheme":
                CommonOrgChartServiceHelper.setDefaultScheme(eventArgs,this.getView(), "homs_projectchart");
                break;
            case "deleteScheme":
                CommonOrgChartServiceHelper.deleteScheme(eventArgs, this.getView(), "homs_projectchart");
                break;
            default:
                break;
        }
    }

    /**
     * 初始化方案内容
     *
     * @param args 参数
     */
    private void saveOrUpdateScheme(String args) {
        JSONObject jsonObject = JSONObject.parseObject(args, JSONObject.class);
        Map<String, Object> filterSchemeMap = new HashMap<>();

        // 1. 获取方案名称
        filterSchemeMap.put("schemeName", jsonObject.getString("schemeName") == null ? null : jsonObject.getString("schemeName").trim());


        // 2. 初始化方案表体实体标识
        filterSchemeMap.put("entryEntity", "homs_projectchart");
        // The scheme holds exactly one row. The query parameter, serialized as JSON after
        // removeOrgs, becomes that row's single FieldName value, with one empty Compare entry and
        // no Value entries.
        List<Map<String, List<Object>>> schemeRows = new ArrayList<>();
        Map<String, List<Object>> map = new HashMap<>();
        schemeRows.add(map);


        // 3.初始化当前组织查询过滤条件
        ProjectChartQueryParam orgChartQueryParam = jsonObject.getObject("scheme", ProjectChartQueryParam.class);
        // A query date on the current day is stored as the literal "today" instead of the date.
        // This happens before the check, so such a date passes the empty test.
        boolean isSameDay = CommonOrgChartServiceHelper.isSameDay(orgChartQueryParam.getQueryDate(), new Date());
        if (isSameDay) {
            orgChartQueryParam.setQueryDate("today");
        }
        map.put("FieldName", Collections.singletonList(JSONObject.toJSONString(orgChartQueryParam.removeOrgs())));
        map.put("Compare", Lists.newArrayList(new Object[]{""}));
        map.put("Value",  new ArrayList<>());
        // 4.初始化方案表体字段名称
        filterSchemeMap.put("scheme", schemeRows);

        // 5. 存在方案id，存入参数
        if (!StringUtils.isEmpty(jsonObject.getString("schemeId"))) {
            filterSchemeMap.put("id", jsonObject.getString("schemeId"));
        }

        // 6. 校验方案内容
        boolean checkResult = checkSchemeContent(orgChartQueryParam,jsonObject);

        // 7.校验方案信息并发送消息—>checkSchemeAndSendMessage(校验方案名称、设置方案消息等)
        CommonOrgChartServiceHelper.checkSchemeAndSendMessage(jsonObject, filterSchemeMap, checkResult, this.getView(), "homs_projectchart");
    }

    /**
     * 校验方案内容是否正确
     * @param orgChartQueryParam 查询参数
     * @param args 方案参数
     * @return 存在为空的必填项时返回true
     */
    private boolean checkSchemeContent(ProjectChartQueryParam orgChartQueryParam,JSONObject args) {
        String schemeName = args.getString("schemeName");
        StringBuilder builder = new StringBuilder();
        boolean errorMessage = false;
        String schemeNameFiled = ResManager.loadKDString("“方案名称”", "ProjectChartSchemePlugin_2", "odc-homs-formplugin", new Object[0]);
        String schemeDateFiled = ResManager.loadKDString("“查询日期”", "ProjectChartSchemePlugin_3", "odc-homs-formplugin", new Object[0]);
        String schemeRootNode = ResManager.loadKDString("“查询组织”", "ProjectChartSchemePlugin_5", "odc-homs-formplugin", new Object[0]);
        // 判断方案名称
        if (StringUtils.isBlank(schemeName)) {
            builder.append(schemeNameFiled);
            errorMessage = true;
        }

        // 判断查询日期
        if (HRObjectUtils.isEmpty(orgChartQueryParam.getQueryDate())) {
            builder.append(schemeDateFiled);
            errorMessage = true;
        }

        // 判断查询组织
        if (HRStringUtils.isEmpty(orgChartQueryParam.getCurrentOrgChartRootNodeId())) {
            builder.append(schemeRootNode);
            errorMessage = true;
        }

        // 拼接信息
        if (errorMessage) {
            String tipMessage = ResManager.loadKDString("不能为空，请检查。", "ProjectChartSchemePlugin_6", "odc-homs-formplugin", new Object[0]);
            builder.append(tipMessage);
            this.getView().showErrorNotification(builder.toString());
        }
        return errorMessage;
    }
}

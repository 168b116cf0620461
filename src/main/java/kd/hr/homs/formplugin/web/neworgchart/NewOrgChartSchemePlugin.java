/*
 * Handles filter-scheme events from the org chart's custom control: save, update, rename, delete
 * and set-default, each answering through customcontrolap.setData with a success or error result.
 * Save, update and rename all funnel into saveScheme. saveScheme snapshots the query state from
 * the page cache into one scheme row, validates it, stores it in the filter container of
 * homs_adminorgchart_new and links it to a structure project in homs_strprotofilter. Deletion
 * removes both the scheme and those link rows. The page cache must already hold the query keys
 * such as STRUCT_PROJECT_KEY, datefield and CURRENT_NODE_ID, because nothing here fills them.
 */
package kd.hr.homs.formplugin.web.neworgchart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.CommonOrgChartServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.model.ChartFilterConfig;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.formplugin.web.newcardstyle.vo.NewCardStyleConstant;
import kd.hr.homs.formplugin.web.neworgchart.vo.NewChartHelper;
import kd.hr.homs.formplugin.web.neworgchart.vo.ResultDataHelper;

public class NewOrgChartSchemePlugin extends AbstractTreeListPlugin {
    private static final Log LOG = LogFactory.getLog(NewOrgChartSchemePlugin.class);

    /**
     * Event names not listed fall to the empty default and are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        switch (operateName) {
            case "saveScheme":
                saveScheme(operateName, eventArgs, null);
                break;
            case "updateScheme":
                updateScheme(eventArgs, operateName);
                break;
            case "reNameScheme":
                reNameScheme(eventArgs, operateName);
                break;
            case "deleteScheme":
                deleteScheme(eventArgs, operateName);
                break;
            case "defaultScheme":
                defaultScheme(eventArgs, operateName);
                break;
            default:
        }
    }

    /**
     * eventArgs is a JSON object with schemeId and isDefault. Only an isDefault of 1 marks the
     * scheme as default; any other number clears it. The reply carries no payload.
     */
    private void defaultScheme(String eventArgs, String operateName) {
        JSONObject jsonObject = JSON.parseObject(eventArgs, JSONObject.class);
        FilterContainer filterContainer = OrgChartServiceHelper
            .getFilterContainer(this.getView(), "homs_adminorgchart_new");
        filterContainer.setDefaultScheme(jsonObject.getString("schemeId"),
            jsonObject.getInteger("isDefault") == 1);
        CustomControl customcontrolap =
            this.getView().getControl(NewCardStyleConstant.CUSTOM_CONTROL_LAP);
        customcontrolap.setData(ResultDataHelper.buildSuccessResultData(null, operateName));
    }

    /**
     * Here eventArgs is the bare scheme id, not JSON. If the lookup returns null, the user sees
     * the missing-permission message and nothing is deleted.
     */
    private void deleteScheme(String eventArgs, String operateName) {
        FilterScheme filterScheme = new SchemeQuery().getScheme(eventArgs);
        if (filterScheme == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无方案权限，不允许操作。", "CommonOrgChartServiceHelper_10",
                    "odc-homs-business"));
            return;
        }
        FilterContainer filterContainer = OrgChartServiceHelper
            .getFilterContainer(this.getView(), "homs_adminorgchart_new");
        // After the container drops the scheme, the homs_strprotofilter rows whose scheme equals
        // this id are deleted as well, so no link row is left pointing at a removed scheme.
        filterContainer.deleteScheme(eventArgs);
        HRBaseServiceHelper structureSchemeHelper =
            new HRBaseServiceHelper("homs_strprotofilter");
        structureSchemeHelper.deleteByFilter(new QFilter[] {
            new QFilter("scheme", QCP.equals, eventArgs)});
        CustomControl customcontrolap =
            this.getView().getControl(NewCardStyleConstant.CUSTOM_CONTROL_LAP);
        customcontrolap.setData(ResultDataHelper.buildSuccessResultData(null, operateName));
    }

    /**
     * Renaming runs the full save path with the new name and the existing id. Because the id is
     * set, schemeCheck skips its duplicate-name test, but the reserved-name and length rules still
     * apply. The saved content is re-read from the current page cache, not taken from the old
     * scheme.
     */
    private void reNameScheme(String eventArgs, String operateName) {
        JSONObject jsonObject = JSON.parseObject(eventArgs, JSONObject.class);
        saveScheme(operateName, jsonObject.getString("newName"), jsonObject.getString("schemeId"));
    }

    /**
     * Keeps the stored scheme name but overwrites the content with the current page-cache query
     * state under the same id. A scheme that cannot be loaded is refused with the permission
     * message.
     */
    private void updateScheme(String eventArgs, String operateName) {
        JSONObject jsonObject = JSON.parseObject(eventArgs, JSONObject.class);
        FilterScheme filterScheme = new SchemeQuery().getScheme(jsonObject.getString("schemeId"));
        if (filterScheme == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无方案权限，不允许操作。", "CommonOrgChartServiceHelper_10",
                    "odc-homs-business"));
            return;
        }
        saveScheme(operateName, filterScheme.getSchemeName(), jsonObject.getString("schemeId"));
    }

    /**
     * id is null for a new scheme and set for update or rename. It is put into the map only when
     * present, which is what schemeCheck uses to tell new from existing.
     */
    private void saveScheme(String operateName, String schemeName, String id) {
        Map<String, Object> filterSchemeMap = new HashMap<>();
        // 方案名称
        filterSchemeMap.put("schemeName", schemeName);
        filterSchemeMap.put("entryEntity", "homs_adminorgchart_new");
        // The scheme holds a single row. Its FieldName is the whole OrgChartQueryParam as JSON,
        // with one empty Compare entry and an empty Value list, so the container stores the query
        // state as one string.
        List<Map<String, List<Object>>> schemeRows = new ArrayList<>();
        Map<String, List<Object>> map = new HashMap<>();
        schemeRows.add(map);
        // 组织查询条件
        OrgChartQueryParam orgChartQueryParam = new OrgChartQueryParam();
        // Each query field is read from the page cache. The list-valued entries are cached as JSON
        // arrays of strings and parsed back here.
        orgChartQueryParam
            .setStructProjectId(getPageCache().get("STRUCT_PROJECT_KEY"));
        orgChartQueryParam
            .setAdminOrgTypes(JSONObject.parseArray(getPageCache().get("queryAdminOrgTypes"),
                String.class));
        orgChartQueryParam.setQueryDate(getPageCache().get("datefield"));
        orgChartQueryParam.setOrgs(JSONObject.parseArray(getPageCache().get("queryOrgId"),
            String.class));
        orgChartQueryParam
            .setCurrentOrgChartRootNodeId(getPageCache().get("CURRENT_NODE_ID"));
        orgChartQueryParam
            .setCoopRelTypes(JSONObject.parseArray(getPageCache().get("queryCooprelTypes"),
                String.class));
        // Extension filters configured for 1010L are added, except those in
        // DEFAULT_FILTER_NUMBERS. A config whose cached value is null or empty is skipped, so
        // extSearchData only gets keys that carry a value.
        List<ChartFilterConfig> chartFilterConfigList =
            NewChartHelper.getChartFilterConfigList(1010L);
        chartFilterConfigList.stream().filter(
            filterConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS
                .contains(filterConfig.getNumber())).forEach(config -> {
            String value = getPageCache().get(config.getNumber());
            if (value == null || value.length() == 0) {
                return;
            }
            orgChartQueryParam.getExtSearchData()
                .put(config.getNumber(), JSON.parseArray(value, String.class));
        });
        //把组织查询条件转成JSON字符串
        map.put("FieldName", Collections.singletonList(JSON.toJSONString(orgChartQueryParam)));
        //比较类型
        map.put("Compare", Lists.newArrayList(""));
        //值
        map.put("Value", new ArrayList<>());

        FilterContainer filterContainer = OrgChartServiceHelper
            .getFilterContainer(this.getView(), "homs_adminorgchart_new");
        filterSchemeMap.put("scheme", schemeRows);
        if (id != null)
            filterSchemeMap.put("id", id);
        // checkSchemeContent runs first and rejects an empty root node id. This keeps orgTeamExist
        // from calling Long.parseLong on an empty string.
        boolean checkResult = checkSchemeContent(orgChartQueryParam, schemeName);
        CustomControl customcontrolap =
            this.getView().getControl(NewCardStyleConstant.CUSTOM_CONTROL_LAP);
        Object schemeId = null;
        if (!checkResult) {
            String structProjectId =
                getPageCache().get("STRUCT_PROJECT_KEY");
            // Checks run in order: content, then organization existence, then name rules. Each
            // failure hides the loading mask, replies with an error result and returns before
            // anything is stored.
            boolean adminOrgExist = orgTeamExist(orgChartQueryParam,this.getView());
            if(!adminOrgExist){
                this.getView().hideLoading();
                customcontrolap
                        .setData(ResultDataHelper.buildErrorResultData("", operateName,"update"));
                return;
            }
            if (schemeCheck(filterSchemeMap, this.getView(), "homs_adminorgchart_new")) {
                this.getView().hideLoading();
                customcontrolap
                    .setData(ResultDataHelper.buildErrorResultData("", operateName,"update"));
                return;
            }
            filterContainer.saveScheme(filterSchemeMap);
            // The id sent back and linked is read from the map after the container's saveScheme
            // call, so it is whatever the map holds once that save has run.
            schemeId = filterSchemeMap.get("id");
            long userId = RequestContext.get().getCurrUserId();
            HRBaseServiceHelper structureSchemeHelper =
                new HRBaseServiceHelper("homs_strprotofilter");
            // The scheme is already stored at this point. The structure project id only decides
            // whether a link row is written and whether the reply is success or error.
            if (HRStringUtils.isNotEmpty(structProjectId)) {
                // A link row is created only when none exists for the scheme. Updating or renaming
                // a linked scheme therefore keeps its original project and user. Long.parseLong
                // needs the cached project id to be numeric.
                boolean isExistsScheme = structureSchemeHelper
                    .isExists(new QFilter("scheme", QCP.equals,
                        schemeId));
                if (!isExistsScheme) {
                    DynamicObject structureScheme = structureSchemeHelper.generateEmptyDynamicObject();
                    structureScheme.set("scheme", schemeId);
                    structureScheme
                        .set("structproject", Long.parseLong(structProjectId));
                    structureScheme.set("user", userId);
                    structureSchemeHelper.saveOne(structureScheme);
                }
                customcontrolap.setData(ResultDataHelper.buildSuccessResultData(schemeId, operateName));
            }else {
                this.getView().hideLoading();
                customcontrolap
                        .setData(ResultDataHelper.buildErrorResultData("", operateName,"update"));
            }
        } else {
            // The missing fields have already been shown by checkSchemeContent, so only the error
            // result goes to the control here.
            customcontrolap
                .setData(ResultDataHelper.buildErrorResultData("", operateName,"update"));
        }
    }

    /**
     * 校验查询组织在查询日期下是否存在，不存在时给出提示
     *
     * @return true-组织存在 false-不存在
     */
    public static boolean orgTeamExist(OrgChartQueryParam orgChartQueryParam,IFormView formView) {
        // If queryDate fails to parse, the error is logged and the check uses the current date,
        // while the message still quotes the raw string. For example, "abc" is checked against
        // today but reported as "abc".
        String queryDate = orgChartQueryParam.getQueryDate();
        Date dateField = new Date();
        try {
            dateField = HRDateTimeUtils.parseDate(queryDate);
        } catch (ParseException exception) {
            LOG.error("adminOrgExist exception", exception);
        }
        String message = String.format(Locale.ROOT,
            ResManager.loadKDString("查询日期为“%s”时，对应的查询组织不存在，请重新选择。",
                "CommonOrgChartServiceHelper_5", "odc-homs-business"), queryDate);
        //判断查询组织
        String currentOrgChartRootNodeId = orgChartQueryParam.getCurrentOrgChartRootNodeId();
        // The literal notInit100000 fails at once without a lookup; any other id must parse as a
        // long.
        if (HRStringUtils.equals(currentOrgChartRootNodeId, "notInit100000")) {
            formView.showTipNotification(message);
            return false;
        }
        Long orgTeamBoId = Long.parseLong(currentOrgChartRootNodeId);
        // The organization counts as existing only when getHisOrgTeam returns a non-empty object
        // for that id at dateField.
        DynamicObject dy = CommonOrgChartServiceHelper.getHisOrgTeam(dateField, orgTeamBoId);
        if (HRObjectUtils.isEmpty(dy)) {
            formView.showTipNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 校验方案名称
     *
     * @return true-有问题 false-没有问题
     */
    public static boolean schemeCheck(Map<String, Object> filterSchemeMap, IFormView formView, String formId) {
        // 方案名称
        Object schemeNameObject = filterSchemeMap.get("schemeName");
        String defaultSchemeName =
            ResManager.loadKDString("常用条件过滤", "CommonOrgChartServiceHelper_1",
                "odc-homs-business");
        // The name is trimmed before comparing with the reserved default name, so surrounding
        // spaces cannot get around that rule. The length check below counts the untrimmed name:
        // 100 characters pass, 101 fail.
        if (HRStringUtils.equals(defaultSchemeName, schemeNameObject.toString().trim())) {
            // 方案名称不能为”常用条件过滤“，请修改
            formView.showErrorNotification(
                ResManager.loadKDString("方案名称不能为“常用条件过滤”，请修改。",
                    "CommonOrgChartServiceHelper_2", "odc-homs-business"));
            return true;
        }
        // 校验方案名称长度
        if (schemeNameObject.toString().length() > 100) {
            // 字段“方案名称”输入长度超出限定范围[0，100]
            formView.showErrorNotification(ResManager.loadKDString("字段“方案名称”输入长度超出限定范围[0，100]",
                "CommonOrgChartServiceHelper_3", "odc-homs-business"));
            return true;
        }
        // 校验方案名称是否重复
        List<FilterScheme> schemes =
            OrgChartServiceHelper.getScheme(formId, RequestContext.get().getUserId(), true);
        // Names are matched case-insensitively against the current user's schemes for formId. A
        // match counts only when the map has no id, so updates and renames never fail here.
        for (FilterScheme scheme : schemes) {
            if (schemeNameObject.toString().equalsIgnoreCase(scheme.getSchemeName())
                && filterSchemeMap.get("id") == null) {
                // 方案名称重复，请检查。
                formView.showErrorNotification(
                    ResManager.loadKDString("方案名称重复，请检查。",
                        "CommonOrgChartServiceHelper_4", "odc-homs-business"));
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when any required value is missing, after showing one notification that names
     * every missing field. Each label ends with an enumeration comma, and the last comma is cut
     * off before the list fills the %s placeholder. For example, with a blank name and no orgs,
     * the builder holds two labels and the message lists both, joined by one comma.
     */
    private boolean checkSchemeContent(final OrgChartQueryParam orgChartQueryParam,
                                       final String schemeName) {
        final StringBuilder builder = new StringBuilder();
        boolean errorMessage = false;
        final String schemeNameFiled =
            ResManager.loadKDString("方案名称、", "OrgChartPlugin_13", "odc-homs-formplugin");
        final String schemeDateFiled =
            ResManager.loadKDString("查询日期、", "OrgChartPlugin_14", "odc-homs-formplugin");
        final String schemeAdminOrgTypeFiled =
            ResManager.loadKDString("行政组织类型、", "OrgChartPlugin_15", "odc-homs-formplugin");
        final String schemeOrgFiled =
            ResManager.loadKDString("组织体系管理组织、", "OrgChartPlugin_22", "odc-homs-formplugin");
        final String schemeRootNode =
            ResManager.loadKDString("查询组织、", "OrgChartPlugin_23", "odc-homs-formplugin");
        // isBlank also treats a name made only of whitespace as missing.
        if (StringUtils.isBlank(schemeName)) {
            builder.append(schemeNameFiled);
            errorMessage = true;
        }
        if (HRObjectUtils.isEmpty(orgChartQueryParam.getQueryDate())) {
            builder.append(schemeDateFiled);
            errorMessage = true;
        }
        if (CollectionUtils.isEmpty(orgChartQueryParam.getAdminOrgTypes())) {
            builder.append(schemeAdminOrgTypeFiled);
            errorMessage = true;
        }
        if (CollectionUtils.isEmpty(orgChartQueryParam.getOrgs())) {
            builder.append(schemeOrgFiled);
            errorMessage = true;
        }
        if (HRStringUtils.isEmpty(orgChartQueryParam.getCurrentOrgChartRootNodeId())) {
            builder.append(schemeRootNode);
            errorMessage = true;
        }
        if (errorMessage) {
            final String error = builder.substring(0, builder.length() - 1);
            final String tipMessage =
                ResManager.loadKDString("“%s”不能为空，请检查。", "OrgChartPlugin_16",
                    "odc-homs-formplugin", error);
            this.getView().showErrorNotification(tipMessage);
        }
        return errorMessage;
    }
}

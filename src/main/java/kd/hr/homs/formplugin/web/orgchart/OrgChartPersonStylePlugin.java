/*
 * Handles custom-control events on the org chart page to create or update a saved personal style
 * record and to show or hide the left tree panel. customEvent dispatches by event name. The save
 * and update paths both parse the event JSON, check the trimmed name for emptiness, duplication
 * and length, and then write the record and an operate log in a new transaction. On success they
 * set page cache key "0" to "1", reapply the tree visibility from "isHideTree" and show a success
 * notification. Both paths end by pushing a result map with errorInfo, operateType and isHideTree,
 * plus the id under "data" on success, back to the custom control.
 */
package kd.hr.homs.formplugin.web.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.enums.OrgChartOperateTypes;
import kd.hr.homs.common.model.PersonalStyleData;

/**
 * 组织体系编辑页面
 *
 */
public class OrgChartPersonStylePlugin extends AbstractTreeListPlugin {

    private static final Log LOG = LogFactory.getLog(OrgChartPersonStylePlugin.class);

    @Override
    public void customEvent(CustomEventArgs args) {
        String eventArgs = args.getEventArgs();
        String operateName = args.getEventName();
        // Event names other than the three handled here fall through to default and are ignored.
        switch (operateName) {
            case "savePersonalStyle":
                savePersonalStyleData(eventArgs);
                break;
            case "updatePersonalStyle":
                updatePersonalStyleData(eventArgs);
                break;
            case "showTreeView":
                // For showTreeView the arguments are a JSON object whose "showType" is passed on;
                // "1" hides the left panel and any other value, including a missing one, shows it.
                JSONObject params = JSONObject.parseObject(eventArgs);
                String showType = params.getString("showType");
                openOrHideTreeView(showType);
                break;
            default:
                break;
        }
    }

    /**
     * 保存个性化样式
     *
     * @param eventArgs
     */
    private void savePersonalStyleData(String eventArgs) {
        // The same JSON is parsed twice: the typed object supplies the name and chart data, and
        // the raw object is used only to read "isHideTree".
        PersonalStyleData personalStyleData = JSONObject.parseObject(eventArgs, PersonalStyleData.class);
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        // 创建个性化样式数据保存到数据库
        HRBaseServiceHelper personalStyleHelper = new HRBaseServiceHelper("homs_personalstyle");
        // The empty object is created up front but is filled and saved only when every check below
        // passes.
        DynamicObject personalStyleDy = personalStyleHelper.generateEmptyDynamicObject();
        // The name is trimmed before all checks and before storing, so " A " and "A" count as the
        // same name.
        String personalStyleDataName = personalStyleData.getName().trim();
        Map<String, Object> data = new HashMap<>();
        String errorInfo = "";
        // The result starts as FAIL and is replaced only on a successful save, so duplicate, empty
        // or too-long names all report FAIL.
        int operateType = OrgChartOperateTypes.FAIL.getValue();
        if (!StringUtils.isEmpty(personalStyleDataName)) {
            QFilter nameFilter = new QFilter("name", "=", personalStyleDataName);
            // Uniqueness is checked on the name alone, or on name plus chart style when a chart
            // style id is given; that id must parse as a long.
            if (!StringUtils.isEmpty(personalStyleData.getSearchChartData().getChartStyleId())) {
                long chartStyleId = Long.parseLong(personalStyleData.getSearchChartData().getChartStyleId());
                QFilter chartStyleFilter = new QFilter("chartstyle", "=", chartStyleId);
                nameFilter.and(chartStyleFilter);
            }
            // 判断个性化样式名称是否存在
            DynamicObject dynamicObject = personalStyleHelper.queryOne(new QFilter[]{nameFilter});
            if (dynamicObject != null) {
                errorInfo = ResManager.loadKDString("数据已存在", "OrgChartPlugin_3", "odc-homs-formplugin", new Object[0]);
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写“名称”。", "OrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));
            } else if (validateNameLength(personalStyleDataName)) {
                // The id is generated before saving so it can be returned to the client as a
                // string under "data".
                long personalStyleId = ORM.create().genLongId("homs_personalstyle");
                personalStyleDy.set("id", personalStyleId);
                savePersonalStyle(eventArgs, personalStyleData, personalStyleHelper, personalStyleDy, personalStyleDataName);
                // OrgChartSchemePlugin.saveOrUpdateScheme reads page cache key "0" and treats "1"
                // as personal style being open.
                getPageCache().put("0", "1");
                // Only "0" shows the tree; any other value, including a missing one, hides it
                // through openOrHideTreeView("1").
                if ("0".equals(jsonObject.getString("isHideTree"))) {
                    openOrHideTreeView("0");
                } else {
                    openOrHideTreeView("1");
                }
                operateType = OrgChartOperateTypes.SAVE_PERSONAL_STYLE.getValue();
                data.put("data", personalStyleId + "");
                showPersonStyleSaveSuccessInfo(personalStyleDataName);
            }
        } else {
            errorInfo = ResManager.loadKDString("名称不能为空", "OrgChartPlugin_4", "odc-homs-formplugin", new Object[0]);
            getView().showErrorNotification(ResManager.loadKDString("请按要求填写“名称”。", "OrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));
        }
        // These three keys are sent on both failure and success.
        data.put("errorInfo", errorInfo);
        data.put("operateType", operateType);
        data.put("isHideTree", jsonObject.getString("isHideTree"));
        // The save result is pushed to both custom controls, while the update path notifies only
        // "customcontrolap".
        OrgChartServiceHelper.setSimpleDataForCustomControl("savePersonalStyle", data, (CustomControl) getView().getControl("customcontrolap"));
        OrgChartServiceHelper.setSimpleDataForSearchCustomControl("savePersonalStyle", data, (CustomControl) getView().getControl("customcontrolap1"));
    }

    /**
     * 更新保存个性化样式
     *
     * @param eventArgs
     */
    private void updatePersonalStyleData(String eventArgs) {
        PersonalStyleData personalStyleData = JSONObject.parseObject(eventArgs, PersonalStyleData.class);
        JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
        // 创建个性化样式数据保存到数据库
        HRBaseServiceHelper personalStyleHelper = new HRBaseServiceHelper("homs_personalstyle");
        String personalStyleDataName = personalStyleData.getName().trim();
        Map<String, Object> data = new HashMap<>();
        String errorInfo = "";
        int operateType = OrgChartOperateTypes.FAIL.getValue();
        if (!StringUtils.isEmpty(personalStyleDataName)) {
            QFilter nameFilter = new QFilter("name", "=", personalStyleDataName);
            if (!StringUtils.isEmpty(personalStyleData.getSearchChartData().getChartStyleId())) {
                long chartStyleId = Long.parseLong(personalStyleData.getSearchChartData().getChartStyleId());
                QFilter chartStyleFilter = new QFilter("chartstyle", "=", chartStyleId);
                nameFilter.and(chartStyleFilter);
            }
            DynamicObject dynamicObject = personalStyleHelper.queryOne(new QFilter[]{nameFilter});
            // A match whose id equals the edited record's id is the record itself, so keeping the
            // same name on update is allowed; the ids are compared as strings.
            if (dynamicObject != null && !personalStyleData.getId().equals(dynamicObject.getString("id"))) {
                errorInfo = ResManager.loadKDString("数据已存在", "OrgChartPlugin_3", "odc-homs-formplugin", new Object[0]);
                getView().showErrorNotification(ResManager.loadKDString("请按要求填写“名称”。", "OrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));
            } else if (validateNameLength(personalStyleDataName)) {
                // If no record with the given id exists, personalStyleUpdate writes nothing, and
                // this path still continues to the success steps.
                personalStyleUpdate(eventArgs, personalStyleData, personalStyleHelper, personalStyleDataName);
                getPageCache().put("0", "1");
                if ("0".equals(jsonObject.getString("isHideTree"))) {
                    openOrHideTreeView("0");
                } else {
                    openOrHideTreeView("1");
                }
                operateType = OrgChartOperateTypes.UPDATE_PERSONAL_STYLE.getValue();
                data.put("data", personalStyleData.getId());
                showPersonStyleSaveSuccessInfo(personalStyleDataName);
            }
        } else {
            errorInfo = ResManager.loadKDString("名称不能为空", "OrgChartPlugin_4", "odc-homs-formplugin", new Object[0]);
            getView().showErrorNotification(ResManager.loadKDString("请按要求填写“名称”。", "OrgChartPlugin_0", "odc-homs-formplugin", new Object[0]));
        }
        data.put("errorInfo", errorInfo);
        data.put("operateType", operateType);
        data.put("isHideTree", jsonObject.getString("isHideTree"));
        OrgChartServiceHelper.setSimpleDataForCustomControl("updatePersonalStyle", data, (CustomControl) getView().getControl("customcontrolap"));
    }

    /**
     * Reloads the stored record by id and overwrites its chart style, root org, creator, raw
     * content and name before updating it in a new transaction.
     */
    private void personalStyleUpdate(String eventArgs, PersonalStyleData personalStyleData, HRBaseServiceHelper personalStyleHelper, String personalStyleDataName) {
        DynamicObject personalStyleDy = personalStyleHelper.queryOne(personalStyleData.getId());
        if (personalStyleDy != null) {
            String chartStyleId = personalStyleData.getSearchChartData().getChartStyleId();
            // 组织体系样式
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
            DynamicObject chartStyle = serviceHelper.loadSingle(chartStyleId);
            personalStyleDy.set("chartstyle", chartStyle);
            // 根节点
            serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
            DynamicObject rootOrgTeam = serviceHelper.loadSingle(personalStyleData.getSearchChartData().getCurrentOrgChartRootNodeId());
            personalStyleDy.set("rootorg", rootOrgTeam);
            // The creator field is set to the current user on every update as well as on save.
            personalStyleDy.set("creator", RequestContext.get().getCurrUserId());
            // The full raw event JSON is stored as the record's content.
            personalStyleDy.set("content_tag", eventArgs);
            ILocaleString personalStyleName = new LocaleString();
            personalStyleName.setLocaleValue(personalStyleDataName);
            personalStyleDy.set("name", personalStyleName);
            OperationResult localOperationResult;
            // The catch block sets the success flag to false so that the finally block marks the
            // rollback before closing. The exception is then rethrown, so the caller never reaches
            // its success notification or its push to the control.
            TXHandle txHandle = TX.requiresNew();
            localOperationResult = new OperationResult();
            try {
                personalStyleHelper.updateOne(personalStyleDy);
                // 保存操作日志
                OrgChartServiceHelper.addOperateLog(personalStyleDy, 2);
            } catch (Exception e) {
                OrgChartPersonStylePlugin.LOG.error("kd.hr.homs.formplugin.web.orgchart.OrgChartPlugin.savePersonalStyleData Exception ", e);
                localOperationResult.setSuccess(false);
                throw new RuntimeException(e);
            } finally {
                if (!localOperationResult.isSuccess()) {
                    txHandle.markRollback();
                }
                txHandle.close();
            }
        }
    }

    private void showPersonStyleSaveSuccessInfo(String name) {
        // The localized template's %s is filled with the style name, using Locale.ROOT so
        // formatting does not depend on the default locale.
        getView().showSuccessNotification(String.format(Locale.ROOT, ResManager.loadKDString("个性化样式“%s”保存成功。", "OrgChartPlugin_2", "odc-homs-formplugin", new Object[0]), name));
    }

    /**
     * Does the same field filling as personalStyleUpdate, but on the freshly created object with
     * the preassigned id, and inserts it with saveOne.
     */
    private void savePersonalStyle(String eventArgs, PersonalStyleData personalStyleData, HRBaseServiceHelper personalStyleHelper, DynamicObject personalStyleDy, String personalStyleDataName) {
        String chartStyleId = personalStyleData.getSearchChartData().getChartStyleId();
        // 组织体系样式
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
        DynamicObject chartStyle = serviceHelper.loadSingle(chartStyleId);
        personalStyleDy.set("chartstyle", chartStyle);
        // 根节点
        serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        DynamicObject rootOrgTeam = serviceHelper.loadSingle(personalStyleData.getSearchChartData().getCurrentOrgChartRootNodeId());
        personalStyleDy.set("rootorg", rootOrgTeam);
        personalStyleDy.set("creator", RequestContext.get().getCurrUserId());
        personalStyleDy.set("content_tag", eventArgs);
        ILocaleString personalStyleName = new LocaleString();
        personalStyleName.setLocaleValue(personalStyleDataName);
        personalStyleDy.set("name", personalStyleName);
        OperationResult localOperationResult;
        TXHandle txHandle = TX.requiresNew();
        localOperationResult = new OperationResult();
        try {
            personalStyleHelper.saveOne(personalStyleDy);
            // 保存操作日志
            OrgChartServiceHelper.addOperateLog(personalStyleDy, 1);
        } catch (Exception e) {
            OrgChartPersonStylePlugin.LOG.error("kd.hr.homs.formplugin.web.orgchart.OrgChartPlugin.savePersonalStyleData Exception ", e);
            localOperationResult.setSuccess(false);
            throw new RuntimeException(e);
        } finally {
            if (!localOperationResult.isSuccess()) {
                txHandle.markRollback();
            }
            txHandle.close();
        }
    }

    /**
     * 打开或隐藏树
     *
     * @param showType
     */
    private void openOrHideTreeView(String showType) {
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        Map<String, Object> data = new HashMap<>();
        // Only "1" hides the left panel of "splitcontainerap"; any other value shows it. The
        // matching operate type is reported to the custom control.
        if ("1".equals(showType)) {
            splitContainer.hidePanel(SplitDirection.left, true);
            data.put("operateType", OrgChartOperateTypes.HIDE_LEFT_TREE.getValue());
        } else {
            splitContainer.hidePanel(SplitDirection.left, false);
            data.put("operateType", OrgChartOperateTypes.SHOW_LEFT_TREE.getValue());
        }
        // "data" is always "1" here; the client tells hiding from showing by operateType.
        data.put("data", "1");
        OrgChartServiceHelper.setSimpleDataForCustomControl("showTreeView", data, (CustomControl) getView().getControl("customcontrolap"));
    }

    private boolean validateNameLength(String personalStyleDataName) {
        // The limit counts String.length() units, so 100 passes and 101 fails. Empty names never
        // reach here because callers check for emptiness first.
        if (personalStyleDataName.length() > 100) {
            getView().showErrorNotification(ResManager.loadKDString("字段“名称”输入长度超出限定范围[0，100]。", "OrgChartPlugin_5", "odc-homs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}

/*
 * Shared base for the chart card forms that sit inside a batch organization-change bill. initData
 * reads the change scene, reason and description from the show parameters, and the organization
 * from the parent bill view. The F7 listeners and propertyChanged keep the scene and reason
 * pickers consistent. commonCustomEvent and openChartEditInfo open the add, info or parent cards
 * with close callbacks. undoAdjustment builds an org-to-parent map from the bill, widens the
 * selection to descendants and asks for confirmation. beforeClosed and confirmCallBack use a
 * page-cache flag so that a confirmed close goes through on the second attempt.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.haos.common.util.tree.Node;
import kd.hr.haos.common.util.tree.Tree;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.ChgOrgInfoDto;
import kd.hr.homs.common.model.OrgCubeTreeNode;

/**
 * kd.hr.homs.formplugin.web.orgbatch.AdminOrgBatchChartBasePlugin  添加，调整单据卡片的继承父类，主要是封装两边的处理逻辑
 */
public abstract class AdminOrgBatchChartBasePlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 页面缓存标识
     */
    private static final String CLOSE_CONFIRM = "close_confirm";

    /**
     * 初始化数据。
     */
    protected void initData(Long changeTypeId) {
        // Custom params are parsed through toString(), so a param of "123" becomes 123L. A missing
        // param leaves the id at 0L. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取变动场景
        Long changeSceneId = 0L;
        Object changeSceneParam = formShowParameter.getCustomParam("changescene");
        if (changeSceneParam != null) {
            changeSceneId = Long.valueOf(changeSceneParam.toString());
        }
        //获取变动原因
        Long changeReasonId = 0L;
        Object changeReasonParam = formShowParameter.getCustomParam("changereason");
        if (changeReasonParam != null) {
            changeReasonId = Long.valueOf(changeReasonParam.toString());
        }
        //获取变动说明
        String changeDes = (String) formShowParameter.getCustomParam("changedescription");
        // Defaults are written between beginInit and endInit, and the changed flag is reset
        // afterwards. Without the reset, the filled-in values would count as edits, and
        // beforeClosed would prompt even when the user touched nothing.
        this.getModel().beginInit();
        this.initData(changeTypeId, changeSceneId, changeReasonId, changeDes);
        this.getView().updateView("changescene");
        this.getView().updateView("changereason");
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
    }

    /**
     * Copies the values into the model, then takes the organization id from the parent view's
     * bill. The parent view and its org value must be present, otherwise getLong is called on null
     * and throws NullPointerException. The helper call comes last because it needs both the change
     * type and the org.
     */
    protected void initData(Long changeTypeId, Long changeSceneId, Long changeReasonId, String changeDes) {
        //变动场景
        this.getModel().setValue("changescene", changeSceneId);
        //变动原因
        this.getModel().setValue("changereason", changeReasonId);
        //变动说明
        this.getModel().setValue("changedescription", changeDes);
        this.getModel().setValue("changetype", changeTypeId);
        Long orgId = this.getView().getParentView().getModel().getDataEntity().getDynamicObject("org").getLong("id");
        //组织
        this.getModel().setValue("org", orgId);
        //初始化变动场景和变动原因
        AdminOrgBatchChartBaseHelper.initChangeSceneAndReason(this.getView(), changeTypeId, orgId);
    }

    /**
     * The same listener instance, this plugin, is attached to both pickers, so beforeF7Select must
     * tell them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        //基础资料字段
        BasedataEdit changeScene = this.getView().getControl("changescene");
        changeScene.addBeforeF7SelectListener(this);
        changeScene = this.getView().getControl("changereason");
        changeScene.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changescene is handled. Reason is cleared first so that no reason from the previous
        // scene survives. A cleared scene disables the reason field and stops. A new scene
        // re-enables it and lets the helper fill the reason for the current org.
        String fieldKey = e.getProperty().getName();
        if ("changescene".equals(fieldKey)) {
            //先清空字段值
            this.getModel().setValue("changereason", null);
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                this.getView().setEnable(Boolean.FALSE, "changereason");
                return;
            }
            this.getView().setEnable(Boolean.TRUE, "changereason");
            Long orgId = this.getModel().getDataEntity().getDynamicObject("org").getLong("id");
            //根据变动场景id查找变动原因
            AdminOrgBatchChartBaseHelper.initChangeReasonByChangeScene(this.getModel(), newValue, orgId);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            // Limits scenes to those whose orgchangetype matches the card's changetype, and drops
            // the CHANGE_SCENE_ENABLE scene.
            case "changescene":
                //1.封装过滤条件
                QFilter filter = new QFilter("orgchangetype.id", "=", this.getModel().getDataEntity().getLong("changetype.id")).and("id", "!=", OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE);
                //2.添加过滤条件
                beforeF7SelectEvent.getCustomQFilters().add(filter);
                break;
            case "changereason":
                // The reason filter is left entirely to the shared helper, called with an empty
                // prefix and FALSE.
                AdminOrgBatchChgHelper.setChangeReasonF7Filter(beforeF7SelectEvent, this.getModel(), "", Boolean.FALSE);
                break;
            default:
                break;
        }
    }

    /**
     * 组织图编辑菜单点击事件
     */
    protected void commonCustomEvent(String eventName, List<ChgOrgInfoDto> orgList, AbstractFormPlugin plugin) {
        // Only the first org in the list is used. A null or empty list yields org id 0.
        Long orgId = CollectionUtils.isEmpty(orgList) ? Long.valueOf(0L) : orgList.get(0).getOrgId();
        IFormView parentView = this.getView().getParentView();
        String billPageId = (String) this.getView().getFormShowParameter().getCustomParam("billPageId");
        switch (eventName) {
            /*新增子级*/
            case "add_org":
                // Opens the add-organization form as a modal. It passes the bill id, the bill's
                // effdt, the page id, the bill org and the next entry sequence for the ADD type.
                // The close callback is registered under the calling plugin's name with action id
                // "add_org".
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("homs_batchorgentityadd");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                //合并拆分
                parameter.setCustomParam("mergeSplit", "1");
                parameter.setCustomParam("billid", parentView.getModel().getDataEntity().getLong("id"));
                parameter.setCustomParam("billBsed", parentView.getModel().getDataEntity().getDate("effdt"));
                parameter.setCustomParam("billPageId", billPageId);
                parameter.setCloseCallBack(new CloseCallBack(plugin.getPluginName(), "add_org"));
                parameter.setCustomParam("org", parentView.getModel().getDataEntity().getLong("org.id"));
                int sequence = AdminOrgBatchChgHelper.getEntrySeq(parentView.getModel(), OrgBatchChgBillConstants.CHANGE_TYPE_ADD);
                parameter.setCustomParam("sequence", sequence);
                this.getView().showForm(parameter);
                break;
            //调整上级或组织信息：打开对应卡片
            case "merge_parent_chg":
            // Both events share one path; eventName picks the target form and its callback id. The
            // helper receives entry id 0L, so it prepares the card for the given org without an
            // existing entry.
            case "info_chg":
                BillShowParameter formShowParameter = new BillShowParameter();
                //以卡片方式打开
                formShowParameter.setCustomParam("iscard", "isCardTrue");
                if (HRStringUtils.equals(eventName, "info_chg")) {
                    formShowParameter.setFormId("homs_batchorgentityinfo");
                    formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "add_orgInfo"));
                } else {
                    formShowParameter.setFormId("homs_batchorgentityparent");
                    formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "entryentity_parent"));
                }
                AdminOrgBatchChartBaseHelper.setFormShowParameter(orgId, 0L, "1", formShowParameter, parentView);
                this.getView().showForm(formShowParameter);
                break;
            /* 编辑详情：显示卡片 */
            case "edit_detail":
                this.openChartEditInfo(orgId);
                break;
            default:
                break;

        }
    }

    /**
     * 添加页面新增组织编辑
     */
    private void openChartEditInfo(Long orgId) {
        //单据id
        Long billId = (Long) (this.getView().getParentView().getModel().getValue("id"));

        // Looks up the entry already saved for this org in the current bill. If one exists, the
        // card is chosen by its change type: ADD uses the helper's add page, PARENT and INFO open
        // their own form with that entry's id as primary key. If none exists, the helper builds a
        // new card for the org.
        DynamicObject dynamicObject = AdminOrgBatchChartBaseHelper.getTeBeSaveDataByOrgId(billId, orgId, "id,adminorg,changetype,mergesplitstatus");
        //变更组织图的页面引用
        IFormView parentView = this.getView().getParentView();
        BillShowParameter formShowParameter = new BillShowParameter();
        if (dynamicObject != null) {
            long changeTypeId = dynamicObject.getLong("changetype.id");
            if (changeTypeId == ChangeTypeEnum.ADD.getId()) {
                formShowParameter = AdminOrgBatchChartBaseHelper.openEditAddPageForChart(dynamicObject.getLong("id"), parentView, getPluginName(), "1");
            } else {
                formShowParameter.setCustomParam("iscard", "isCardTrue");
                formShowParameter.setPkId(dynamicObject.getLong("id"));
                if (changeTypeId == ChangeTypeEnum.PARENT.getId()) {
                    formShowParameter.setFormId("homs_batchorgentityparent");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "entryentity_parent"));
                    //打开组织信息调整页面
                } else if (changeTypeId == ChangeTypeEnum.INFO.getId()) {
                    formShowParameter.setFormId("homs_batchorgentityinfo");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "add_orgInfo"));
                }
                AdminOrgBatchChartBaseHelper.setFormShowParameter(orgId, dynamicObject.getLong("id"), "1", formShowParameter,
                        parentView);
            }
            this.getView().showForm(formShowParameter);
        } else {
            //打开新增组织图的卡片主面
            formShowParameter = AdminOrgBatchChartBaseHelper.showPageWithEntry(orgId, parentView, getPluginName(), "1");
            formShowParameter.setPkId(null);//打开原有数据，需清除主键
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 根据卡片关闭回传的数据构建组织图节点
     */
    protected OrgCubeTreeNode buildClosedBackNode(Map<String, Object> map, String prefix) {
        //adminorg包含了id，name,number 等信息
        //组织id
        long orgId = ((DynamicObject) map.get(prefix + "_adminorg")).getLong("id");
        //组织名称
        String oldName = ((DynamicObject) map.get(prefix + "_adminorg")).getString("name");
        //单据id
        Long billId = (Long) (this.getView().getParentView().getModel().getValue("id"));
        // Runs before the node is built and passes the bill id from the parent view together with
        // the org taken from the returned adminorg.
        AdminOrgBatchChartBaseHelper.deleteToDeleteEntity(billId, orgId);
        // The returned name is a map from language name to text. Lookup order is the user's
        // language, then zh_CN, en_US and zh_TW, taking the first non-empty value. Example: a user
        // in en_US with only {zh_CN: X} gets X. A missing map, or a null at the last step, empties
        // the Optional and gives "".
        String orgName = Optional.ofNullable(map.get(prefix + "_" + "name"))
                .map(name -> {
                    String orgNameTemp = ((Map<String, String>) name).get(RequestContext.get().getLang().name());
                    if (StringUtils.isEmpty(orgNameTemp)) {
                        orgNameTemp = ((Map<String, String>) name).get(Lang.zh_CN.name());
                        if (StringUtils.isEmpty(orgNameTemp)) {
                            orgNameTemp = ((Map<String, String>) name).get(Lang.en_US.name());
                            if (StringUtils.isEmpty(orgNameTemp)) {
                                orgNameTemp = ((Map<String, String>) name).get(Lang.zh_TW.name());
                            }
                        }
                    }
                    return orgNameTemp;
                }).orElse("");
        // The node's key is the org id as a string, and oldName keeps the name from before the
        // change, so the chart can show both.
        OrgCubeTreeNode node = new OrgCubeTreeNode(String.valueOf(orgId), orgName);
        // 可点击
        node.setHasPermission("1");
        // Any prefix other than "info" is treated as the parent-change type.
        node.setChangeType("info".equals(prefix) ? ChangeTypeEnum.INFO.getNumber() : ChangeTypeEnum.PARENT.getNumber());
        node.setOldName(oldName);
        return node;
    }

    /**
     * 撤销调整回调
     *
     * @param orgCol 组织id集合
     */
    protected void undoAdjustmentCallBack(Collection<Long> orgCol) {
        // The unsaved entries are deleted first, then the same org ids are handed to
        // addToDeleteDataList, both scoped to the parent bill's id.
        DynamicObject billDy = getView().getParentView().getModel().getDataEntity();
        Long billId = billDy.getLong("id");
        //先删除未保存的单据
        AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billId, orgCol);
        //加入待删除数据集
        AdminOrgBatchChartBaseHelper.addToDeleteDataList(billId, orgCol);

    }

    protected void undoAdjustment(Set<Long> selectOrgSet) {
        // The count is taken before descendants are added, so the message shows how many orgs the
        // user picked, not the widened total.
        int size = selectOrgSet.size();
        DynamicObject billDy = this.getView().getParentView().getModel().getDataEntity(true);
        // Builds orgId to parentId from the bill's entries, then lets transformMap overlay the
        // stored entries. The freshly loaded data entity (getDataEntity(true)) is used.
        Map<Long, Long> billOrgMap = getBillOrgMap(billDy);
        transformMap(billOrgMap, billDy.getLong("id"));
        // Every selected org must appear in the map. A single unknown id shows a tip and cancels
        // the whole undo.
        for (long id : selectOrgSet) {
            if (!billOrgMap.containsKey(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中调整过的组织再操作。", "AdminOrgBatchChartBasePlugin_0", "odc-homs-formplugin", new Object[0]));
                return;
            }
        }
        Tree tree = new Tree(billOrgMap);
        boolean containsFlag = false;
        // Iterates over a copy, because selectOrgSet grows inside the loop and iterating it
        // directly would risk ConcurrentModificationException. Example: if B is a child of A in
        // the map, selecting only A gives {A, B}, sets containsFlag, and the message still reports
        // 1.
        Set<Long> orgSet = Sets.newHashSet(selectOrgSet);
        Node node;
        Set<Long> sub;
        for (Long orgId : orgSet) {
            node = tree.findNode(orgId);
            if (node == null) {
                continue;
            }
            sub = getSubSet(node);
            if (CollectionUtils.isEmpty(sub)) {
                continue;
            }
            if (selectOrgSet.addAll(sub)) {
                containsFlag = true;
            }
        }
        // The final id set, including descendants, travels as JSON in the confirm's custom data
        // under callback id "undoMergeSplit". The two prompts differ only in whether subordinates
        // are mentioned.
        String param = JSONObject.toJSONString(selectOrgSet);
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("undoMergeSplit", this);
        if (containsFlag) {
            this.getView().showConfirm(ResManager.loadKDString("你已选中%s个组织，将同时撤销选中组织及其下级组织的调整记录，撤销后将不可恢复，是否继续？", "AdminOrgBatchChartBasePlugin_2", "odc-homs-formplugin", new Object[]{size}), null, MessageBoxOptions.OKCancel, null, confirmCallBackListener, null, param);
        } else {
            this.getView().showConfirm(ResManager.loadKDString("你已选中%s个组织，将撤销本单中这些组织的调整记录，撤销后将不可恢复，是否继续？", "AdminOrgBatchChartBasePlugin_1", "odc-homs-formplugin", new Object[]{size}), null, MessageBoxOptions.OKCancel, null, confirmCallBackListener, null, param);
        }
    }

    private void transformMap(Map<Long, Long> billOrgMap, Long billId) {
        // Loads the bill's stored entries with mergesplitstatus "1" or "0". A "1" row removes its
        // org from the map. Any other row sets adminorg to parentorg, overriding the value taken
        // from the bill entries.
        DynamicObjectCollection col = AdminOrgBatchChartBaseHelper.getEntryCol(billId, null, "adminorg.id,parentorg.id,mergesplitstatus", Arrays.asList("1", "0"));
        for (DynamicObject dy : col) {
            if ("1".equals(dy.getString("mergesplitstatus"))) {
                billOrgMap.remove(dy.getLong("adminorg.id"));
            } else {
                billOrgMap.put(dy.getLong("adminorg.id"), dy.getLong("parentorg.id"));
            }
        }
    }

    private Map<Long, Long> getBillOrgMap(DynamicObject billDy) {
        // Entry prefixes come from the text after the first underscore, so "entryentity_info"
        // reads "info_adminorg.id" and "info_parentorg.id". Add entries read "add_adminorg" as a
        // long directly. When an org appears in several entries, the later collection in the list
        // overwrites the earlier one.
        List<String> list = Arrays.asList("entryentity_add", "entryentity_info", "entryentity_parent", "entryentity_disable");
        Map<Long, Long> billOrgMap = new HashMap<>(16);
        for (String propertyName : list) {
            boolean newFlag = "entryentity_add".equals(propertyName);
            String prefix = propertyName.substring(propertyName.indexOf("_") + 1);
            String idIdentify = prefix + "_" + (newFlag ? "adminorg" : "adminorg.id");
            String parentPropertyName = prefix + "_" + "parentorg.id";
            billDy.getDynamicObjectCollection(propertyName).forEach(dy -> {
                billOrgMap.put(dy.getLong(idIdentify), dy.getLong(parentPropertyName));
            });
        }
        return billOrgMap;
    }

    private Set<Long> getSubSet(Node node) {
        // Breadth-first walk that collects every descendant id of the node. Ids are queued only
        // when first added to the set, which stops repeats and loops. The starting node is queued
        // too, so its direct children are recorded. Its own id enters the set only if some
        // descendant points back to it.
        Set<Long> set = Sets.newHashSetWithExpectedSize(16);
        Queue<Node> queue = new ArrayDeque<>(node.getChildList());
        queue.offer(node);
        Node parentNode;
        while (!queue.isEmpty()) {
            parentNode = queue.poll();
            List<Node> subNodeList = parentNode.getChildList();
            subNodeList.forEach(sub -> {
                if (set.add(sub.getId())) {
                    queue.offer(sub);
                }
            });
        }
        return set;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A "1" flag means the user already chose to exit. The flag is cleared and the close goes
        // ahead, so a later close checks for changes again.
        if ("1".equals(this.getView().getPageCache().get(CLOSE_CONFIRM))) {
            this.getView().getPageCache().put(CLOSE_CONFIRM, null);
            return;
        }
        // When the model has unsaved changes, the close is cancelled and a confirm appears with
        // relabeled Cancel and Yes buttons. Choosing Yes reaches confirmCallBack, which sets the
        // flag and closes again.
        if (this.getModel().getDataChanged()) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CLOSE_CONFIRM, this);
            // 按钮文字Map
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "BillView_0", "bos-form-mvc"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "BillView_1", "bos-form-mvc"));
            // 弹出dialog
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。", "AdminorgRevisePlugin_0", "odc-homs-formplugin"), this.getModel().getChangeDesc(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, btnNameMaps);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only the CLOSE_CONFIRM dialog answered with Yes is acted on here. Other callbacks, such
        // as "undoMergeSplit", are left to the inherited confirmCallBack.
        if (CLOSE_CONFIRM.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.getView().getPageCache().put(CLOSE_CONFIRM, "1");
            this.getView().close();
        }
    }

}

/*
 * Runs a merge sub-page opened from a parent batch-change bill: it fills the to-be-merged and
 * target organisation fields from the show parameters, turns script-control events into list
 * pages, confirmations and record deletions, and pushes each result back to the "customcontrolap"
 * control as a node payload. Two page-cache entries are shared state: "initMergeOrgFlag" decides
 * whether a change to tobemergeorg is processed in propertyChanged, and "originTargetOrg" marks
 * the merge entry being edited so that its own organisations are not excluded or counted as
 * conflicts. On a successful "confirm" it validates, writes the merge records in one transaction,
 * returns the form values to the parent and closes.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.common.constants.batchchg.AdminOrgBatchBillConstants;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.ChgOrgInfoDto;
import kd.hr.homs.common.model.OrgChartChgRequest;
import kd.hr.homs.common.model.OrgCubeTreeNode;

/**
 * @desc 合并单据
 */
public class AdminOrgBatchMergePlugin extends AdminOrgBatchChartBasePlugin implements AdminOrgBatchBillConstants,
        BeforeF7SelectListener {

    /**
     * Takes one of two paths. For a new merge it seeds the organisations and returns without
     * setting initMergeOrgFlag. For an existing merge it sets the flag, restores the target and
     * the source organisations, and caches originTargetOrg. Both paths clear the changed flag so
     * the seeded values do not count as user edits.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String newMerge = (String) formShowParameter.getCustomParam("newMerge");
        // A missing newMerge parameter is treated the same as "true".
        if (HRStringUtils.isEmpty(newMerge) || HRStringUtils.equals("true", newMerge)) { // 新增合并，按被合并组织初始化数据
            List<Long> toBeMergeOrgId = (List<Long>) formShowParameter.getCustomParam("tobemergeorg");
            if (!CollectionUtils.isEmpty(toBeMergeOrgId)) {
                // The flag is not "true" on this path, so propertyChanged ignores this set; the
                // chart is drawn explicitly below instead.
                this.getModel().setValue("tobemergeorg", toBeMergeOrgId.toArray(new Object[0]));
                // Only id and name are loaded, which is all initOrgMerge needs to build the nodes;
                // the target is passed as null because a new merge has none yet.
                DynamicObject[] query =
                        AdminOrgBatchChartBaseHelper.HAOS_ADMINORGDETAIL_HELPER.query("id,name", new QFilter[] { new QFilter("id", "in", toBeMergeOrgId) });
                AdminOrgBatchChartBaseHelper.initOrgMerge(Arrays.stream(query).collect(Collectors.toList()), null, this.getView(), "merge");
            } else {
                AdminOrgBatchChartBaseHelper.initOrgMerge(new ArrayList<>(), null, this.getView(), "merge");
            }
            this.getModel().setDataChanged(false);
            return;
        }
        // Set before the field values so that later changes to tobemergeorg are handled in
        // propertyChanged as user edits.
        getView().getPageCache().put("initMergeOrgFlag", "true");
        Object mergeTargetOrgId = formShowParameter.getCustomParam("targetorg");
        if (mergeTargetOrgId != null) {
            // Going through toString lets the parameter arrive as a number or as a string.
            this.getModel().setValue("targetorg", Long.valueOf(mergeTargetOrgId.toString()));
        }
        List<Long> toBeMergeOrgId = (List<Long>) formShowParameter.getCustomParam("tobemergeorg");
        if (!CollectionUtils.isEmpty(toBeMergeOrgId)) {
            this.getModel().setValue("tobemergeorg", toBeMergeOrgId.toArray(new Object[0]));
        }
        // Reads the values back from the model rather than using the raw ids, so the rows carry
        // fbasedataid with both id and name.
        initOrgMerge(this.getModel().getDataEntity().getDynamicObjectCollection("tobemergeorg"), "merge");
        Object originTargetOrg = formShowParameter.getCustomParam("originTargetOrg");
        // This path expects the caller to pass originTargetOrg. Keeping it in the cache lets
        // excludeOrgSet, validate, afterDoOperation and setReturnData recognise the merge entry
        // being edited.
        this.getView().getPageCache().put("originTargetOrg", originTargetOrg.toString());
        this.getModel().setDataChanged(false);
    }

    /**
     * 值改变监听，监听合并界面的被合并组织的变化
     *
     * @param e the event info
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only tobemergeorg is handled, and only while initMergeOrgFlag is "true". The unsaved
        // change records of organisations that were removed are deleted, then the merge nodes are
        // redrawn. Example: old {1,2,3} and new {2,4} deletes the records for {1,3}.
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "tobemergeorg")) {
            String initMergeOrgFlag = getView().getPageCache().get("initMergeOrgFlag");
            if (HRStringUtils.equals("true", initMergeOrgFlag)) {
                MulBasedataDynamicObjectCollection newValue =
                        (MulBasedataDynamicObjectCollection) e.getChangeSet()[0].getNewValue();
                // A null new value becomes an empty set, so every old organisation counts as
                // removed.
                Set<Long> newValueIdSet = Optional.ofNullable(newValue)
                        .orElseGet(MulBasedataDynamicObjectCollection::new)
                        .stream()
                        .map(value -> value.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                MulBasedataDynamicObjectCollection oldValue =
                        (MulBasedataDynamicObjectCollection) e.getChangeSet()[0].getOldValue();
                // With no old value nothing was removed and no delete call is made.
                if (!CollectionUtils.isEmpty(oldValue)) {
                    Set<Long> oldValueIdSet = oldValue.stream().map(value -> value.getLong("fbasedataid.id"))
                            .filter(id -> !newValueIdSet.contains(id))
                            .collect(Collectors.toSet());
                    // The bill id lives on the parent view, so this page must be opened from the
                    // batch bill.
                    Long billId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
                    AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billId, oldValueIdSet);
                }
                initOrgMerge(newValue, "merge");
            }
        }
    }

    /**
     * 初始化被合并组织
     */
    private void initOrgMerge(DynamicObjectCollection newValue, String eventName) {
        // Builds id-and-name objects in the shape of an organisation detail record from the
        // multi-basedata rows. A null collection gives an empty list. The current targetorg value,
        // which may be null, is passed along with the event name.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        List<DynamicObject> list = Optional.ofNullable(newValue)
                .orElseGet(MulBasedataDynamicObjectCollection::new)
                .stream()
                .map(value -> {
                    DynamicObject org = helper.generateEmptyDynamicObject();
                    org.set("id", value.getLong("fbasedataid.id"));
                    org.set("name", value.getString("fbasedataid.name"));
                    return org;
                })
                .collect(Collectors.toList());
        DynamicObject targetOrg = this.getModel().getDataEntity().getDynamicObject("targetorg");
        AdminOrgBatchChartBaseHelper.initOrgMerge(list, targetOrg, this.getView(), eventName);
    }

    /**
     * 自定义事件
     *
     * @param evt 自定义事件回调参数
     */
    public void customEvent(CustomEventArgs evt) {
        // Only events from the script control are handled; its JSON arguments are parsed into an
        // OrgChartChgRequest.
        String key = evt.getKey();
        // 脚本控件事件由控件ID触发
        if ("customcontrolap".equals(key)) {
            String eventName = evt.getEventName();
            OrgChartChgRequest request = JSONObject.parseObject(evt.getEventArgs(), OrgChartChgRequest.class);
            // 本次入参中所有组织信息
            List<ChgOrgInfoDto> orgList = Optional.ofNullable(request)
                    .map(OrgChartChgRequest::getOrgList)
                    .orElseGet(ArrayList::new);
            Set<Long> orgIdSet = orgList.stream()
                    .map(ChgOrgInfoDto::getOrgId)
                    .collect(Collectors.toSet());
            DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
            switch (eventName) {
                case "disable_after_merge":
                case "reserved_after_merge":
                    // Both events read orgList.get(0), so the request must carry at least one
                    // organisation.
                    DynamicObject orgChangeType = AdminOrgBatchChartBaseHelper.getOrgChangeType(parentDataEntity, orgList.get(0).getOrgId());
                    // When the organisation has no existing change record, both
                    // "disable_after_merge" and "reserved_after_merge" open the disable list
                    // directly under the "disable_after_merge" action and skip the confirmation.
                    if (orgChangeType == null) { // 无已有变更记录，直接打开停用列表
                        AdminOrgBatchChartBaseHelper.openChartList("homs_chartdisablelist", "disable_after_merge", orgList, parentDataEntity,
                                this.getPluginName(), this.getView(), "1");
                        return;
                    }
                    // The organisation list travels as the confirmation's custom value, and
                    // confirmCallBack parses it back under the same callback id (eventName).
                    String param = JSONObject.toJSONString(orgList);
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(eventName, this);
                    // The %s placeholder is filled with the name of the existing change type.
                    String description = ResManager.loadKDString("此操作需撤销该组织的“%s”记录，请确认。",
                            "AdminOrgBatchMergePlugin_0",
                            "odc-homs-formplugin",
                            orgChangeType.getString("name"));
                    this.getView().showConfirm(description,
                            null, MessageBoxOptions.OKCancel, null, confirmCallBackListener, null, param);
                    break;
                case "stop_merge":
                    stopMerge(request);
                    break;
                case "merge_undo_adjustment":
                    super.undoAdjustment(orgIdSet);
                    break;
                case "exist_org_f7":
                    existOrgF7(parentDataEntity);
                    break;
                default:
                    // Any other event is handled by the shared logic in the base class.
                    commonCustomEvent(eventName, orgList, this);
            }
        }
    }

    /**
     * 目标组织选择已存在的组织
     */
    private void existOrgF7(DynamicObject parentDataEntity) {
        // Opens a single-select list for choosing an existing target organisation. Organisations
        // added on the bill are included and disabled ones are excluded. Both sets are then
        // corrected with the unsaved and deleted records, and organisations already used by other
        // merges or splits are excluded. Requires org to be set on the parent bill.
        Long dutyOrgId = parentDataEntity.getDynamicObject("org").getLong("id");
        DynamicObjectCollection add = parentDataEntity.getDynamicObjectCollection("entryentity_add");
        DynamicObjectCollection disable = parentDataEntity.getDynamicObjectCollection("entryentity_disable");
        Set<Long> newOrgSet = add.stream()
                .map(entry -> entry.getLong("add_adminorg"))
                .collect(Collectors.toSet());
        Set<Long> excludeOrgSet = disable.stream()
                .map(entry -> entry.getLong("disable_adminorg.id"))
                .collect(Collectors.toSet());
        // 排除未保存且已删除数据
        DynamicObject[] unSaveAndDeleteData = AdminOrgBatchChartBaseHelper.getUnSaveAndDeleteData(parentDataEntity.getLong("id"),
                "adminorg.id,name,changetype.id,mergesplitstatus");
        // A record with the DISABLE change type adds its organisation to the exclusions, and any
        // other type lifts an exclusion. A mergesplitstatus of "1" also drops the organisation
        // from the included new organisations.
        for (DynamicObject data : unSaveAndDeleteData) {
            if (data.getLong("changetype.id") == ChangeTypeEnum.DISABLE.getId()) {
                excludeOrgSet.add(data.getLong("adminorg.id"));
            } else {
                // The Long id is unboxed against the long value, so values are compared, not
                // references.
                excludeOrgSet.removeIf(id -> id == data.getLong("adminorg.id"));
            }
            if (HRStringUtils.equals("1", data.getString("mergesplitstatus"))) {
                newOrgSet.removeIf(id -> id == data.getLong("adminorg.id"));
            }
        }
        // 排除已在合并、拆分中的组织
        excludeOrgSet.addAll(excludeOrgSet(parentDataEntity));
        ListShowParameter toShowParameter =
                AdminOrgBatchChartBaseHelper.getListShowParameter(newOrgSet, excludeOrgSet, dutyOrgId, false);
        // The selection comes back through closedCallBack under "exist_org_f7", which calls
        // setTargetOrgWithExistOrg.
        toShowParameter.setCloseCallBack(new CloseCallBack(this, "exist_org_f7"));
        toShowParameter.setMultiSelect(false);
        getView().showForm(toShowParameter);
    }

    /**
     * 排除已在合并、拆分中的组织
     *
     * @param billDy billDy
     * @return Set<Long>
     */
    private Set<Long> excludeOrgSet(DynamicObject billDy) {
        // Gathers the target and source organisations of every merge entry, plus the source and
        // target organisations of every split entry. The entry whose merge_origin_id equals the
        // cached originTargetOrg is skipped. Example: while editing the merge cached as 100, the
        // entry with merge_origin_id 100 is ignored, so its own organisations stay selectable.
        DynamicObjectCollection mergeCol = billDy.getDynamicObjectCollection("entryentity_merge");
        String oldTargetOrgId = this.getView().getPageCache().get("originTargetOrg");
        Long oldMergeTargetOrgId = HRStringUtils.isEmpty(oldTargetOrgId) ? null : Long.parseLong(oldTargetOrgId);
        Set<Long> orgSet = new HashSet<>(16);
        for (DynamicObject dy : mergeCol) {
            // oldMergeTargetOrgId is unboxed here, so the check compares values; without a cached
            // id no merge entry is skipped.
            if (oldMergeTargetOrgId != null && oldMergeTargetOrgId == dy.getLong("merge_origin_id")) {
                continue;
            }
            orgSet.add(dy.getLong("merge_target_org.id"));
            dy.getDynamicObjectCollection("to_merge_org").forEach(targetDy -> orgSet.add(targetDy.getLong("fbasedataid.id")));
        }
        billDy.getDynamicObjectCollection("entryentity_split").forEach(splitDy -> {
            orgSet.add(splitDy.getLong("to_split_org.id"));
            splitDy.getDynamicObjectCollection("split_target_org").forEach(targetDy -> orgSet.add(targetDy.getLong("fbasedataid.id")));
        });
        return orgSet;
    }

    /**
     * A target-org request deletes the added master records for those ids and clears targetorg.
     * Otherwise the organisations are removed from tobemergeorg. Either way their unsaved change
     * records are deleted, and a "stop_merge" payload is sent.
     */
    private void stopMerge(OrgChartChgRequest request) {
        if (request == null) {
            return;
        }
        // Reads this page's entity, not the parent's; the bill id still comes from the parent.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        long billId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
        List<ChgOrgInfoDto> orgList = Optional.of(request)
                .map(OrgChartChgRequest::getOrgList)
                .orElseGet(ArrayList::new);
        Set<Long> orgIdSet = orgList.stream()
                .map(ChgOrgInfoDto::getOrgId)
                .collect(Collectors.toSet());
        if (request.isTargetOrg()) {
            // 删除目标组织的新增记录
            AdminOrgBatchChartBaseHelper.delAddMaster(billId, orgIdSet, false);
            this.getView().getModel().setValue("targetorg", null);
        } else {
            // 清除被合并组织
            DynamicObjectCollection toBeMergeOrg = dataEntity.getDynamicObjectCollection("tobemergeorg");
            boolean removeIf = toBeMergeOrg.removeIf(org -> orgIdSet.contains(org.getDynamicObject("fbasedataid").getLong("id")));
            if (removeIf) {
                // Set to "false" before writing the field so propertyChanged neither deletes
                // records nor redraws, because both are done here. The flag stays "false" until
                // beforeF7Select sets it back to "true".
                getView().getPageCache().put("initMergeOrgFlag", "false");
                this.getModel().setValue("tobemergeorg", toBeMergeOrg);
                this.getView().updateView("tobemergeorg");
            }
        }
        // 删除未保存的变更记录
        AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billId, orgIdSet);
        // Only one node is sent. With several ids, which one comes first depends on HashSet order;
        // an empty set sends node "0".
        OrgCubeTreeNode orgCubeTreeNode = orgIdSet.stream()
                .map(orgId -> new OrgCubeTreeNode(orgId.toString(), null))
                .findFirst()
                .orElseGet(() -> new OrgCubeTreeNode("0", null));
        setCustomData("stop_merge", orgCubeTreeNode);
    }

    /**
     * 子页面关闭时回调
     *
     * @param closedCallBackEvent the event info
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each actionId matches the close callback registered when the child page was opened.
        // Results are written back to the model and announced to the custom control through
        // setCustomData.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "select_type":
                // The add-organisation page is built from the parent view but shown from this
                // view, so its result comes back here as "add_org".
                BillShowParameter billShowParameter =
                        AdminOrgBatchChartBaseHelper.openAddOrgPage(this.getView().getParentView(), this.getPluginName(), closedCallBackEvent,
                                "1");
                this.getView().showForm(billShowParameter);
                break;
            case "add_org":
                Object data = closedCallBackEvent.getReturnData();
                if (data instanceof Map) {
                    Map<String, String> map = (Map<String, String>) data;
                    OrgCubeTreeNode node = new OrgCubeTreeNode(map.get("orgId"), map.get("name"));
                    node.setChangeType(ChangeTypeEnum.ADD.getNumber());
                    // Stores the returned orgId string as the target, then sends a node marked
                    // with the ADD change type.
                    this.getModel().setValue("targetorg", map.get("orgId"));
                    setCustomData("add_org", node);
                }
                break;
            case "entryentity_parent":
                parentAndInfoClosedBack(closedCallBackEvent, "parent", "merge_parent_chg");
                break;
            case "add_orgInfo":
                parentAndInfoClosedBack(closedCallBackEvent, "info", "info_chg");
                break;
            case "disable_after_merge":
                // Only the first returned row is turned into a disable record, but the unsaved
                // records of every returned organisation are deleted first.
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                // 保存合并后停用的组织
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    Set<Long> orgIdSet = dynamicObjects.stream()
                            .map(entry -> entry.getLong("adminorg.id"))
                            .collect(Collectors.toSet());
                    Long billId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
                    AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billId, orgIdSet);
                    AdminOrgBatchChartBaseHelper.buildDisableEntityDy(dynamicObjects.get(0), billId);
                    DynamicObject org = dynamicObjects.stream()
                            .map(value -> value.getDynamicObject("adminorg"))
                            .findFirst()
                            .orElse(null);
                    // Refreshes the node of the first returned organisation; with no organisation,
                    // setSingleTreeNode does nothing.
                    setSingleTreeNode(org, "disable_after_merge");
                }
                break;
            case "exist_org_f7":
                setTargetOrgWithExistOrg(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * The list was opened single-select, so only the first selected row is used. Its primary key
     * is parsed as a long and combined with its name into an id-and-name object for targetorg. An
     * empty or null return leaves the target unchanged.
     */
    private void setTargetOrgWithExistOrg(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (selectRowColl == null || selectRowColl.isEmpty()) {
            return;
        }
        ListSelectedRow listSelectedRow = selectRowColl.get(0);
        long orgId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject targetOrg = helper.generateEmptyDynamicObject();
        targetOrg.set("id", orgId);
        targetOrg.set("name", listSelectedRow.getName());
        this.getModel().setValue("targetorg", targetOrg);
        setSingleTreeNode(targetOrg, "exist_org_f7");
    }

    /**
     * Resolves the organisation into a node through the parent view and sends only the first node;
     * a null organisation sends nothing.
     */
    private void setSingleTreeNode(DynamicObject org, String eventName) {
        if (org == null) {
            return;
        }
        List<OrgCubeTreeNode> orgNodes =
                AdminOrgBatchChartBaseHelper.getOrgNodes(Collections.singletonList(org), this.getView().getParentView());
        setCustomData(eventName, orgNodes.get(0));
    }

    /**
     * The prefix picks which returned keys buildClosedBackNode reads; a return value that is not a
     * Map is ignored.
     */
    private void parentAndInfoClosedBack(ClosedCallBackEvent closedCallBackEvent, String prefix, String eventName) {
        Object data = closedCallBackEvent.getReturnData();
        if (data instanceof Map) {
            OrgCubeTreeNode node = buildClosedBackNode((Map) data, prefix);
            setCustomData(eventName, node);
        }
    }

    /**
     * Each payload carries the node, the event name, status "update", code "200", an empty error
     * message and a fresh Date, so two payloads with the same node still differ.
     */
    private void setCustomData(String eventName, OrgCubeTreeNode node) {
        Map<String, Object> customData = new HashMap<>();
        customData.put("data", node);
        customData.put("eventName", eventName);
        customData.put("eventStatus", "update");
        customData.put("code", "200");
        customData.put("errorMessage", "");
        customData.put("dataTime", new Date());
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        customcontrol.setData(customData);
    }

    /**
     * 注册监听事件
     *
     * @param e the event object
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener lets beforeF7Select restrict the organisations offered for tobemergeorg.
        MulBasedataEdit mulBasedataEdit = this.getControl("tobemergeorg");
        mulBasedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Opening the tobemergeorg picker sets initMergeOrgFlag back to "true" so the coming
        // selection is processed by propertyChanged. It also filters the list to the bill's org
        // and excludes organisations already used by other merges or splits.
        super.beforeF7Select(beforeF7SelectEvent);
        Object source = beforeF7SelectEvent.getSource();
        if (source instanceof MulBasedataEdit) {
            MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) source;
            String name = mulBasedataEdit.getKey();
            if (HRStringUtils.equals(name, "tobemergeorg")) {
                getView().getPageCache().put("initMergeOrgFlag", "true");
                DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
                long orgId = dataEntity.getLong("org.id");
                Set<Long> excludeOrgIdSet = getExcludeOrgIdSet(dataEntity);
                // The empty set means no forced inclusions; only exclusions and the bill's org
                // apply.
                AdminOrgBatchChartBaseHelper.setF7OrgFilter(beforeF7SelectEvent, new HashSet<>(), excludeOrgIdSet, orgId);
            }
        }
    }

    /**
     * Same exclusion rule as excludeOrgSet, but the edited entry is identified from the
     * originTargetOrg show parameter instead of the page cache, and null targets and empty
     * collections are skipped.
     */
    private Set<Long> getExcludeOrgIdSet(DynamicObject dataEntity) {
        // 合并分录中的组织
        DynamicObjectCollection merge = dataEntity.getDynamicObjectCollection("entryentity_merge");
        Set<Long> excludeOrgIdSet = new HashSet<>();
        Object originTargetOrg = this.getView().getFormShowParameter().getCustomParam("originTargetOrg");
        merge.forEach(entry -> {
            // When originTargetOrg was not passed, no merge entry is skipped.
            if (originTargetOrg == null || entry.getLong("merge_origin_id") != Long.parseLong(originTargetOrg.toString())) {
                DynamicObjectCollection toMergeOrg = entry.getDynamicObjectCollection("to_merge_org");
                DynamicObject targetOrg = entry.getDynamicObject("merge_target_org");
                if (targetOrg != null) {
                    excludeOrgIdSet.add(targetOrg.getLong("id"));
                }
                if (!CollectionUtils.isEmpty(toMergeOrg)) {
                    excludeOrgIdSet.addAll(toMergeOrg.stream()
                            .map(org -> org.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toSet()));
                }
            }
        });
        DynamicObjectCollection split = dataEntity.getDynamicObjectCollection("entryentity_split");
        split.forEach(entry -> {
            DynamicObjectCollection splitTargetOrg = entry.getDynamicObjectCollection("split_target_org");
            DynamicObject toSplitOrg = entry.getDynamicObject("to_split_org");
            if (toSplitOrg != null) {
                excludeOrgIdSet.add(toSplitOrg.getLong("id"));
            }
            if (!CollectionUtils.isEmpty(splitTargetOrg)) {
                excludeOrgIdSet.addAll(splitTargetOrg.stream()
                        .map(org -> org.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet()));
            }
        });
        return excludeOrgIdSet;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any answer other than Yes ends here without action.
        int result = messageBoxClosedEvent.getResult().getValue();
        if (result != MessageBoxResult.Yes.getValue()) {
            return;
        }
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "disable_after_merge":
                // Parses the list serialised in customEvent and opens the disable list that was
                // skipped when a change record already existed.
                List<ChgOrgInfoDto> orgList = JSONObject.parseArray(messageBoxClosedEvent.getCustomVaule(), ChgOrgInfoDto.class);
                AdminOrgBatchChartBaseHelper.openChartList("homs_chartdisablelist", "disable_after_merge", orgList,
                        this.getView().getParentView().getModel().getDataEntity(),
                        this.getPluginName(), getView(), "1");
                break;
            case "reserved_after_merge":
                reservedAfterMerge(messageBoxClosedEvent);
                break;
            case "undoMergeSplit":
                undoMergeSplit(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * After the base undo step, the target is cleared only if it was added on this bill as a new
     * organisation. The added master records for the undone ids are deleted only when the target
     * is among them. The merge nodes are then redrawn with the current sources.
     */
    private void undoMergeSplit(MessageBoxClosedEvent messageBoxClosedEvent) {
        List<Long> orgList = JSONObject.parseArray(messageBoxClosedEvent.getCustomVaule(), Long.class);
        super.undoAdjustmentCallBack(orgList);
        Set<Long> orgIdSet = new HashSet<>(orgList);
        DynamicObject targetOrg = this.getModel().getDataEntity().getDynamicObject("targetorg");
        if (targetOrg != null) {
            long targetOrgId = targetOrg.getLong("id");
            if (orgIdSet.contains(targetOrgId)) {
                DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
                long billId = dataEntity.getLong("id");
                // Matches a record of this bill for the target organisation with the ADD change
                // type.
                QFilter filter = new QFilter("adminorg.id", "=", targetOrgId)
                        .and(new QFilter("changetype.id", "=", ChangeTypeEnum.ADD.getId())
                                .and(new QFilter("billid", "=", billId)));
                boolean isAddOrg = AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.isExists(filter);
                if (isAddOrg) {
                    this.getModel().setValue("targetorg", null);
                }
                AdminOrgBatchChartBaseHelper.delAddMaster(billId, orgIdSet, false);
            }
        }
        DynamicObjectCollection toBeMergeOrgs = this.getModel().getDataEntity(true).getDynamicObjectCollection("tobemergeorg");
        initOrgMerge(toBeMergeOrgs, "merge_undo_adjustment");
    }

    /**
     * Deletes the unsaved records of the listed organisations and registers the data to remove
     * after disabling the first one. The node is refreshed only if that organisation is still
     * among the to-be-merged organisations.
     */
    private void reservedAfterMerge(MessageBoxClosedEvent messageBoxClosedEvent) {
        List<ChgOrgInfoDto> orgList =
                JSONObject.parseArray(messageBoxClosedEvent.getCustomVaule(), ChgOrgInfoDto.class);
        Set<Long> orgIdSet = orgList.stream()
                .map(ChgOrgInfoDto::getOrgId)
                .collect(Collectors.toSet());
        // Only the first organisation is used for addToDeleteData and for the refresh; the list
        // must not be empty.
        Long orgId = orgList.get(0).getOrgId();
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        long billId = dataEntity.getLong("id");
        // 1、删除未保存的记录
        AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billId, orgIdSet);
        // 2、新增停用之后需删除的数据
        AdminOrgBatchChartBaseHelper.addToDeleteData(billId, orgId);
        // 3、刷新画布上对应的被合并组织节点
        DynamicObjectCollection toBeMergeOrgs = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("tobemergeorg");
        Optional<DynamicObject> disableOrgOptional = toBeMergeOrgs.stream()
                .filter(org -> org.getDynamicObject("fbasedataid").getLong("id") == orgId)
                .map(org -> org.getDynamicObject("fbasedataid"))
                .findFirst();
        if (disableOrgOptional.isPresent()) {
            DynamicObject disableOrg = disableOrgOptional.get();
            setSingleTreeNode(disableOrg, "reserved_after_merge");
        }
    }

    /**
     * 提交合并单据的校验
     *
     * @return true or false
     */
    private boolean validate() {
        // Passes the parent bill, the source ids, the target id and the cached original target to
        // checkMergeOrg. Each message it returns is shown as a tip, and any message fails
        // validation. Without a cached target, 0 is passed.
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        DynamicObject mergeEntity = this.getModel().getDataEntity(true);
        Set<Long> orgIdSet = mergeEntity.getDynamicObjectCollection("tobemergeorg")
                .stream()
                .map(org -> org.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toSet());
        long targetOrgId = mergeEntity.getLong("targetorg.id");
        String oldTargetOrgId = this.getView().getPageCache().get("originTargetOrg");
        Long oldMergeTargetOrgId = HRStringUtils.isEmpty(oldTargetOrgId) ? 0 : Long.parseLong(oldTargetOrgId);
        List<String> result = AdminOrgBatchChartBaseHelper.checkMergeOrg(dataEntity, orgIdSet, targetOrgId, oldMergeTargetOrgId);
        if (!CollectionUtils.isEmpty(result)) {
            result.forEach(item -> this.getView().showTipNotification(item));
            return false;
        }
        return true;
    }

    /**
     * 单据操作后监听事件
     *
     * @param afterDoOperationEventArgs the event info
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Acts only on a successful "confirm". If validation fails the method returns and the page
        // stays open.
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (!operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        long billId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
        if (HRStringUtils.equals(operateKey, "confirm")) {
            if (!validate()) {
                return;
            }
            // 确认时保存合并记录，并返回需要保存与删除的组织
            TXHandle txHandle = TX.required();
            try {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection toBeMergeOrgs = dataEntity.getDynamicObjectCollection("tobemergeorg");
                DynamicObject targetOrg = dataEntity.getDynamicObject("targetorg");
                Set<Long> toSaveOrgIdSet = new HashSet<>();
                Set<Long> deleteOrgIdSet = new HashSet<>();
                // Fills both sets from the bill's unsaved and deleted data; they are returned to
                // the parent unchanged.
                AdminOrgBatchChartBaseHelper.dealUnSaveAndDeleteData(billId, toSaveOrgIdSet, deleteOrgIdSet);
                // 删除原目标组织的合并记录
                String oldTargetOrgId = this.getView().getPageCache().get("originTargetOrg");
                if (HRStringUtils.isNotEmpty(oldTargetOrgId)) {
                    // Removes the records written by an earlier confirm of this merge, so
                    // confirming again replaces them instead of adding duplicates.
                    QFilter filter = new QFilter("billid", "=", billId)
                            .and(new QFilter("aftermergeorgid", "=", Long.valueOf(oldTargetOrgId)));
                    AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.deleteByFilter(filter.toArray());
                }
                // Writes one record per source organisation, with before set to its own id and
                // after set to the target, plus one record for the target with before set to 0.
                // Example: merging 11 and 12 into 20 saves (11, 11→20), (12, 12→20) and (20,
                // 0→20). A target must be set.
                List<DynamicObject> mergeOrgEntryList = toBeMergeOrgs.stream()
                        .map(toBeMergeOrg -> {
                            DynamicObject entityDy = getMergeOrgEntity(dataEntity, billId);
                            DynamicObject org = toBeMergeOrg.getDynamicObject("fbasedataid");
                            long orgId = org.getLong("id");
                            entityDy.set("adminorg", orgId);
                            entityDy.set("beforemergeorgid", orgId);
                            entityDy.set("aftermergeorgid", targetOrg.getLong("id"));
                            return entityDy;
                        })
                        .collect(Collectors.toList());
                // 目标组织自身的合并记录
                DynamicObject targetOrgEntity = getMergeOrgEntity(dataEntity, billId);
                targetOrgEntity.set("beforemergeorgid", 0L);
                targetOrgEntity.set("aftermergeorgid", targetOrg.getLong("id"));
                targetOrgEntity.set("adminorg", targetOrg.getLong("id"));
                mergeOrgEntryList.add(targetOrgEntity);
                AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.save(mergeOrgEntryList.toArray(new DynamicObject[0]));
                setReturnData(dataEntity, toSaveOrgIdSet, deleteOrgIdSet);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            } finally {
                txHandle.close();
            }
            // The changed flag is cleared first so closing does not prompt about unsaved changes.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * Fills the fields shared by every merge record: bill id, merge change type, the scene, reason
     * and description copied from this page, mergesplitstatus "2", index 0 and the bill's org. The
     * caller then sets the organisation ids.
     */
    private DynamicObject getMergeOrgEntity(DynamicObject dataEntity, long billId) {
        DynamicObject entityDy = AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
        entityDy.set("billid", billId);
        entityDy.set("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_MERGE);
        entityDy.set("changescene", dataEntity.get("changescene"));
        entityDy.set("changereason", dataEntity.get("changereason"));
        entityDy.set("changedescription", dataEntity.get("changedescription"));
        entityDy.set("mergesplitstatus", "2");
        entityDy.set("index", 0);
        entityDy.set("org", dataEntity.getLong("org.id"));
        return entityDy;
    }

    /**
     * 向表单返回值
     *
     * @param dataEntity      dataEntity
     * @param toSaveOrgIdSet  toSaveOrgIdSet
     * @param deleteOrgIdSet  deleteOrgIdSet
     */
    private void setReturnData(DynamicObject dataEntity, Set<Long> toSaveOrgIdSet, Set<Long> deleteOrgIdSet) {
        // The parent receives the source ids as a list, the target, the scene, the reason, the
        // description, the original target (0 when none was cached) and the save and delete id
        // sets.
        Map<String, Object> map = new HashMap<>();
        List<Long> toBeMergeOrgArr = dataEntity.getDynamicObjectCollection("tobemergeorg")
                .stream()
                .map(org -> org.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
        map.put("tobemergeorg", toBeMergeOrgArr);
        map.put("targetorg", dataEntity.getDynamicObject("targetorg"));
        map.put("changescene", dataEntity.getDynamicObject("changescene"));
        map.put("changereason", dataEntity.getDynamicObject("changereason"));
        map.put("changedescription", dataEntity.getString("changedescription"));
        String originTargetOrg = this.getView().getPageCache().get("originTargetOrg");
        map.put("originTargetOrg", originTargetOrg == null ? 0L : Long.parseLong(originTargetOrg));
        map.put("toSaveOrgIdSet", toSaveOrgIdSet);
        map.put("deleteOrgIdSet", deleteOrgIdSet);
        this.getView().returnDataToParent(map);
    }
}

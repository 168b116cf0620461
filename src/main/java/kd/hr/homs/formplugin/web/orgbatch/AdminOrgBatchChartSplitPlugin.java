/*
 * Drives a dialog for one "split" change inside a batch organization change bill, whose data lives
 * in the parent view. On binding it either starts a new split or reloads an existing row of the
 * parent's entryentity_split, then sends tree nodes to the custom control "customcontrolap".
 * Events from that control, and the list or bill dialogs it opens, update the to_split_org and
 * split_target_org fields and redraw nodes through setDataForCustomControl and setCustomControl. A
 * successful "confirm" operation validates, writes split detail rows in one transaction, returns a
 * result map to the parent and closes the dialog.
 */
package kd.hr.homs.formplugin.web.orgbatch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChartHelper;
import kd.hr.homs.business.service.helper.AdminOrgMagicHelper;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.ChgOrgInfoDto;
import kd.hr.homs.common.model.OrgChartCheckVO;
import kd.hr.homs.common.model.OrgChartChgRequest;
import kd.hr.homs.common.model.OrgCubeTreeNode;

/**
 * 拆分组织 插件
 */
public class AdminOrgBatchChartSplitPlugin extends AdminOrgBatchChartBasePlugin {

	/**
	 * A split_origin_id custom parameter means edit mode, keyed by that id; otherwise a new split
	 * starts, optionally with splitOrgId preselected. Model writes run between beginInit and
	 * endInit, and the dirty flag is cleared afterwards, so the initial values do not count as
	 * user edits.
	 */
	@Override
	public void beforeBindData(EventObject event) {
		super.afterBindData(event);
		IFormView parentView = this.getView().getParentView();
		DynamicObject billDy = parentView.getModel().getDataEntity(true);
		Long splitOrgId = getLongValue("splitOrgId");
		Long splitOriginId = getLongValue("split_origin_id");
		getModel().beginInit();
		if (splitOriginId == null) {
			initNew(splitOrgId, billDy);
		} else {
			initEdit(splitOriginId, billDy);
		}
		getModel().endInit();
		getModel().setDataChanged(false);
	}

	/**
	 * Returns null when the parameter is absent. Otherwise it accepts a Long as is or parses the
	 * value's text, e.g. Integer 5 gives 5L and "123" gives 123L. Non-numeric text throws
	 * NumberFormatException.
	 */
	private Long getLongValue(String name){
		Long value=null;
		Object obj=this.getView().getFormShowParameter().getCustomParam(name);
		if(obj==null){
			return value;
		}
		if(obj instanceof Long){
			value=(Long)obj;
		}else{
			value=Long.valueOf(obj.toString());
		}
		return value;
	}


	/**
	 * 新建时初始化
	 */
	private void initNew(Long splitOrgId, DynamicObject billDy) {

		// 设置变动类型编码
		initData(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT, null, null, null);

		// 无默认选中组织
		if (splitOrgId == null) {
			// With no preselected org the control still receives an init payload, holding a null
			// toSplitOrg and an empty target list.
			setDataForCustomControl(buildData(null, new ArrayList<OrgCubeTreeNode>()), "init","split");
			return;
		}

		DynamicObjectCollection col =
				AdminOrgBatchChartBaseHelper.queryOrgDetail("id,name", new QFilter("id", "=", splitOrgId).toArray());
		// If the preselected id matches no organization, the method returns and the control gets
		// no init payload at all.
		if (CollectionUtils.isEmpty(col)) {
			return;
		}
		DynamicObject splitOrgDy = col.get(0);

		// 设置拆分组织
		getModel().setValue("to_split_org", splitOrgId);
		OrgCubeTreeNode toSplit = buildOrgCube(billDy, splitOrgDy.getLong("id"), splitOrgDy.getString("name"));
		// A new split starts with no target organizations.
		List<OrgCubeTreeNode> targetList = new ArrayList<OrgCubeTreeNode>(1);
		// 数据加载
		setDataForCustomControl(buildData(toSplit, targetList), "init","split");
	}

	private void initEdit(Long splitOriginId, DynamicObject billDy) {
		DynamicObjectCollection splitCol = billDy.getDynamicObjectCollection("entryentity_split");
		// Finds the parent split row whose split_origin_id equals the dialog's key (splitOriginId
		// is unboxed for the compare). If none matches, nothing is loaded.
		Optional<DynamicObject> optional =
				splitCol.stream().filter(splitDy1 -> splitDy1.getLong("split_origin_id") == splitOriginId).findFirst();
		if (!optional.isPresent()) {
			return;
		}
		// 基础数据
		DynamicObject splitDy = optional.get();
		// The ".id" suffix reads the primary key of the referenced base data instead of the object
		// itself.
		String idPropertyName = ".id";
		initData(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT,
				splitDy.getLong("split_changescene" + idPropertyName),
				splitDy.getLong("split_changereason" + idPropertyName),
				splitDy.getString("split_changedescription"));

		// 拆分前组织
		DynamicObject toSplitOrg = splitDy.getDynamicObject("to_split_org");
		OrgCubeTreeNode toSplit=null;
		// An empty source reference leaves toSplit null, which buildData accepts.
		if (toSplitOrg != null) {
			getModel().setValue("to_split_org", toSplitOrg);
			toSplit = buildOrgCube(billDy, toSplitOrg.getLong("id"), toSplitOrg.getString("name"));
		}

		DynamicObjectCollection col = splitDy.getDynamicObjectCollection("split_target_org");
		List<OrgCubeTreeNode> nodeList = buildTargetList(billDy, col);

		// 归入组织
		Object[] obj=col.stream().map(dy -> dy.getLong("fbasedataid.id")).toArray();
		getModel().setValue("split_target_org", obj);

		// 数据加载
		setDataForCustomControl(buildData(toSplit, nodeList), "init","split");
	}

	/**
	 * Source nodes pass only entryentity_disable to the helper, while target nodes pass the add,
	 * info and parent entries. Both use false as the last flag, whereas getChangeTypeId and
	 * getChangeTypeName pass true.
	 */
	private OrgCubeTreeNode buildOrgCube(DynamicObject billDy, long orgId, String orgName) {
		List<String> list = Collections.singletonList("entryentity_disable");
		return AdminOrgBatchChartBaseHelper.buildOrgCube(billDy, orgId, orgName, list, false);
	}

	/**
	 * Produces one node per target row, in row order, from each row's fbasedataid reference.
	 */
	private List<OrgCubeTreeNode> buildTargetList(DynamicObject billDy, DynamicObjectCollection targetCol) {
		List<OrgCubeTreeNode> nodeList = new ArrayList<OrgCubeTreeNode>(targetCol.size());
		List<String> list = Arrays.asList("entryentity_add", "entryentity_info", "entryentity_parent");
		for (DynamicObject targetDy : targetCol) {
			DynamicObject toTargetDy = targetDy.getDynamicObject("fbasedataid");
			nodeList.add(AdminOrgBatchChartBaseHelper.buildOrgCube(billDy, toTargetDy.getLong("id"),
					toTargetDy.getString("name"), list, false));
		}
		return nodeList;
	}

	private void fillUnSaveChangeType(Map<Long, OrgCubeTreeNode> orgMap, Long billId,boolean nameFlag) {
		// Looks up this bill's unsaved and deleted entity rows for the map's org ids and
		// overwrites the matching nodes. A row with mergesplitstatus "1" clears the change type.
		// Any other row sets the change type id and the stored name as text, plus either the
		// change type's display name (nameFlag true) or its enum number (false).
		DynamicObject[] dyArray = AdminOrgBatchChartBaseHelper.getUnSaveAndDeleteData(billId, orgMap.keySet(),
				"adminorg.id,name,changetype,mergesplitstatus");
		for (DynamicObject unSaveDy : dyArray) {
			OrgCubeTreeNode node = orgMap.get(unSaveDy.getLong("adminorg.id"));
			if ("1".equals(unSaveDy.getString("mergesplitstatus"))) {
				node.setChangeType("");
				node.setChangeTypeId("");
			} else {
				DynamicObject changeTypeDy = unSaveDy.getDynamicObject("changetype");
				node.setChangeType(nameFlag?changeTypeDy.getString("name"):ChangeTypeEnum.getNumberById(changeTypeDy.getLong("id")));
				node.setChangeTypeId(changeTypeDy.getString("id"));
				node.setText(unSaveDy.getString("name"));
			}
		}
	}

	/**
	 * 解除联动
	 */
	private void buildUndoAdjustmentData(DynamicObject billDy, List<Long> orgList) {
		// Runs after the base undo. It removes from split_target_org each listed target whose data
		// status is the TEMP status, meaning an organization created within this bill. An iterator
		// is used so rows can be removed while looping, and the removed ids are gathered for
		// master data deletion.
		DynamicObject dy = getModel().getDataEntity(true);
		DynamicObjectCollection col = dy.getDynamicObjectCollection("split_target_org");
		Iterator<DynamicObject> it = col.iterator();
		Set<Long> addOrgSet = new HashSet<Long>(col.size());
		while (it.hasNext()) {
			DynamicObject baseDy = it.next();
			Long targetOrgId = baseDy.getDynamicObject("fbasedataid").getLong("id");
			if (orgList.contains(targetOrgId) && EnumHisDataVersionStatus.TEMP.getStatus()
					.equals(baseDy.getDynamicObject("fbasedataid").getString("datastatus"))) {
				it.remove();
				addOrgSet.add(targetOrgId);
			}
		}

		// Nodes are built after the removal, so the redraw lists only the remaining targets.
		List<OrgCubeTreeNode> nodeList = buildTargetList(billDy, col);
		// 删除新增主数据
		AdminOrgBatchChartBaseHelper.delAddMaster(billDy.getLong("id"), addOrgSet, false);

		// Collectors.toMap throws IllegalStateException if the same org id appears twice.
		Map<Long, OrgCubeTreeNode> orgMap = nodeList.stream().collect(Collectors.toMap(key->Long.valueOf(key.getId()), org -> org));
		DynamicObject toSplitDy=dy.getDynamicObject("to_split_org");
		OrgCubeTreeNode toSplit=null;
		if(toSplitDy!=null){
			toSplit=buildOrgCube(billDy,toSplitDy.getLong("id"), toSplitDy.getString("name"));
		}
		// 填充本次变更数据
		fillUnSaveChangeType(orgMap, billDy.getLong("id"),false);
		// 数据加载
		setDataForCustomControl(buildData(toSplit, nodeList), "init","undoMergeSplit");
	}

	/**
	 * 补充目标组织
	 */
	private void addTargetOrg(DynamicObjectCollection col, Long orgId) {
		// Collecting into a set means re-adding an id already present does not duplicate it,
		// though row order is not kept. setValue replaces the whole multi-select value.
		Set<Long> orgIdSet = col.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
		orgIdSet.add(orgId);
		getModel().setValue("split_target_org", orgIdSet.toArray(new Object[0]));
	}

	@Override
	public void customEvent(CustomEventArgs evt) {
		// Only events from the embedded chart control are handled.
		if (!"customcontrolap".equals(evt.getKey())) {
			return;
		}
		String eventName = evt.getEventName();
		Long orgId = getModel().getDataEntity().getDynamicObject("org").getLong("id");
		DynamicObject billDy = getView().getParentView().getModel().getDataEntity(true);
		switch (eventName) {
		// 选择拆分前组织
		case "selectToSplit":
			// When picking the source, organizations used by other splits, by merges, and the
			// current source are excluded (flag true).
			Set<Long> excludeOrgSet = getSplitAndMergeOrgList(billDy,true);
			ListShowParameter toShowParameter =
			AdminOrgBatchChartBaseHelper.getListShowParameter(null, excludeOrgSet, orgId,true);
			toShowParameter.setCloseCallBack(new CloseCallBack(this, "selectToSplit"));
			toShowParameter.setMultiSelect(false);
			this.getView().showForm(toShowParameter);
			break;
		// 选择拆分后归入组织
		case "selectTargetSplit":
			// 过滤拆分过或合并过的组织
			Set<Long> orgSet = getSplitAndMergeOrgList(billDy,false);
			// 排除删除过的新增组织
			Set<Long> newOrgSet = billDy.getDynamicObjectCollection("entryentity_add").stream()
					.map(dy -> dy.getLong("add_adminorg")).collect(Collectors.toSet());
			// Organizations added in this bill, minus those the helper returns for status value
			// "1", are passed as the first argument of getListShowParameter. The source picker
			// passes null there.
			Set<Long> deleteOrgSet =
					AdminOrgBatchChartBaseHelper.getEntryCol(billDy.getLong("id"), newOrgSet, "adminorg.id",
									Collections.singletonList("1")).stream().map(dy -> dy.getLong("adminorg.id"))
							.collect(Collectors.toSet());
			newOrgSet.removeAll(deleteOrgSet);
			ListShowParameter listShowParameter =
					AdminOrgBatchChartBaseHelper.getListShowParameter(newOrgSet, orgSet, orgId, false);
			listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectTargetSplit"));
			listShowParameter.setMultiSelect(false);
			this.getView().showForm(listShowParameter);
			break;
		// 根据事件名称处理前端发起的自定义事件
		default:
			// Any other event name is handled by operateCustomEvent.
			operateCustomEvent(evt,billDy);
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// The custom value carries JSON: a list of org ids for "undoMergeSplit" and a list of
		// ChgOrgInfoDto for "disableOrg".
		int result = event.getResult().getValue();
		DynamicObject billDy = getView().getParentView().getModel().getDataEntity(true);
		switch (event.getCallBackId()) {
		// 解除联动
		case "undoMergeSplit":
			if (result == MessageBoxResult.Yes.getValue()) {
				List<Long> orgList = JSONObject.parseArray(event.getCustomVaule(), Long.class);
				//先执行原始的
				super.undoAdjustmentCallBack(orgList);
				buildUndoAdjustmentData(billDy, orgList);
			}
			break;
			case "disableOrg":
				if (result == MessageBoxResult.Yes.getValue()) {
					List<ChgOrgInfoDto> orgList = JSONObject.parseArray(event.getCustomVaule(), ChgOrgInfoDto.class);
					showDisableLit(orgList,billDy);
				}
				break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId =closedCallBackEvent.getActionId();
		switch (actionId) {
			// The type selection result opens the add organization bill page, with the helper's
			// mode argument "1".
			case "select_type":
				//打开变更类型选择页面
				BillShowParameter billShowParameter =
						AdminOrgBatchChartBaseHelper.openAddOrgPage(getView().getParentView(), getPluginName(),
								closedCallBackEvent, "1");
				getView().showForm(billShowParameter);
				break;
		// 选择拆分前组织
		case "selectToSplit":
			selectOrg(closedCallBackEvent, "selectToSplit");
			break;
		// 选择拆分后归入组织
		case "selectTargetSplit":
			selectOrg(closedCallBackEvent, "selectTargetSplit");
			break;
			case "add_orgDisable":
				// The disable list returns a collection of entity rows, which disableOrg requires
				// to hold exactly one row.
				disableOrg((DynamicObjectCollection)closedCallBackEvent.getReturnData());
				break;
			case "add_org":
				Object data = closedCallBackEvent.getReturnData();
				// The add page returns a map with orgId and name. The new node is marked ADD, its
				// id is merged into the targets, and it is sent with manager fields blanked.
				if (data instanceof Map) {
					Map<String, String> map = (Map<String, String>) data;
					OrgCubeTreeNode node = new OrgCubeTreeNode(map.get("orgId"), map.get("name"));
					node.setChangeType(ChangeTypeEnum.ADD.getNumber());
					addTargetOrg(getModel().getDataEntity().getDynamicObjectCollection("split_target_org"),
							Long.valueOf(map.get("orgId")));
					setDataCustomControl(node, "add_org");
				}
				break;
			// Parent and info edits share one handler and differ only in field prefix and event
			// name.
			case "entryentity_parent":
				parentAndInfoClosedBack(closedCallBackEvent,"parent","merge_parent_chg");
				break;
			case "add_orgInfo":
				parentAndInfoClosedBack(closedCallBackEvent,"info","info_chg");
				break;
		default:
			break;
		}

	}

	private void selectOrg(ClosedCallBackEvent closedCallBackEvent, String eventName) {
		ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
		// Anything other than exactly one selected row is ignored.
		if(CollectionUtils.isEmpty(selectRowColl)||selectRowColl.size()!=1){
			return;
		}
		ListSelectedRow listSelectedRow = selectRowColl.get(0);
		Long orgId = Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString());
		String orgName = listSelectedRow.getName();
		List<String> list;
		// Choosing a source replaces to_split_org, while choosing a target merges the id into
		// split_target_org. Either way one node goes to the control with status "update" and the
		// callback id as event name.
		if ("selectToSplit".equals(eventName)) {
			list = Collections.singletonList("entryentity_disable");
			getModel().setValue("to_split_org", orgId);
		} else {
			list = Arrays.asList("entryentity_add", "entryentity_info", "entryentity_parent");
			addTargetOrg(getModel().getDataEntity().getDynamicObjectCollection("split_target_org"), orgId);
		}
		OrgCubeTreeNode node =
				AdminOrgBatchChartBaseHelper.buildOrgCube(getView().getParentView().getModel().getDataEntity(true),
						orgId, orgName, list, false);
		setDataForCustomControl(node, "update",eventName);
	}

	private void parentAndInfoClosedBack(ClosedCallBackEvent closedCallBackEvent,String prefix,String eventName){
		Object data = closedCallBackEvent.getReturnData();
		if (data instanceof Map) {
			OrgCubeTreeNode node = buildClosedBackNode((Map) data, prefix);
			setDataForCustomControl(node, "update",eventName);
		}
	}

	/**
	 * Assumes to_split_org is set. A single target equal to the source is rejected, e.g. source
	 * 100 with targets [100]. The source node is otherwise added to the map if it is not already a
	 * target. Change types are refreshed, and the check is delegated with split_origin_id, which
	 * is null for a new split.
	 */
	private List<String> validate() {
		DynamicObject billDy = getView().getParentView().getModel().getDataEntity(true);
		DynamicObject dy = getModel().getDataEntity();
		List<OrgCubeTreeNode> list=buildTargetList(billDy,dy.getDynamicObjectCollection("split_target_org"));
		Map<Long, OrgCubeTreeNode> orgMap = list.stream().collect(Collectors.toMap(key->Long.valueOf(key.getId()), org -> org));
		DynamicObject toSplitDy=dy.getDynamicObject("to_split_org");
		// 1.组织拆分为本身 不允许
		if(list.size()==1&& Long.parseLong(list.get(0).getId())==toSplitDy.getLong("id")){
			return Collections.singletonList(ResManager.loadKDString("不允许将组织“%s”拆分为组织本身，请选择更多拆分后组织。",
					"AdminOrgBatchChartSplitPlugin_1", "odc-homs-formplugin", toSplitDy.getString("name")));
		}
		Long totoSplitId=toSplitDy.getLong("id");
		if(orgMap.get(totoSplitId)==null) {
			orgMap.put(totoSplitId,buildOrgCube(billDy,totoSplitId,toSplitDy.getString("name")));
		}
		// 填充本次变更数据
		fillUnSaveChangeType(orgMap, billDy.getLong("id"),false);
		Long splitOriginId = getLongValue("split_origin_id");
		return AdminOrgBatchChartHelper.checkSplitOrg(billDy, buildCheckVO(orgMap), splitOriginId);
	}

	private List<OrgChartCheckVO> buildCheckVO(Map<Long, OrgCubeTreeNode> orgMap) {
		// Each map key must be found by the query, because its enable value is read directly. The
		// node's text supplies the name.
		QFilter qFilter = new QFilter("id", "in", orgMap.keySet());
		Map<Long, DynamicObject> dyMap = AdminOrgBatchChartBaseHelper.queryOrgDetail("id,enable", qFilter.toArray())
				.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
		List<OrgChartCheckVO> list = new ArrayList<OrgChartCheckVO>(orgMap.size());
		orgMap.forEach((k, v) -> {
			list.add(new OrgChartCheckVO(k, v.getText(), dyMap.get(k).getString("enable")));
		});
		return list;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only a successful "confirm" operation proceeds.
		if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (!HRStringUtils.equals(operateKey, "confirm")) {
			return;
		}
		// 校验
		List<String> errorList = validate();
		// Each error shows as its own tip, and the dialog stays open.
		if (!CollectionUtils.isEmpty(errorList)) {
			errorList.forEach(item -> {
				this.getView().showTipNotification(item);
			});
			return;
		}
		// 执行提交
		try (TXHandle required = TX.required()) {
			try {
				// 数据保存
				saveData();
			} catch (Exception ex) {
				required.markRollback();
				throw ex;
			}
		}
		this.getModel().setDataChanged(false);
		// 关闭表单
		this.getView().close();

	}

	private void saveData() {
		long billId = getView().getParentView().getModel().getDataEntity().getLong("id");
		// 1.清理暂存数据，并生成新的删除数据
		Set<Long> toSaveOrgIdSet = new HashSet<Long>();
		Set<Long> deleteOrgIdSet = new HashSet<Long>();
		// The two sets are filled by the helper as out parameters and later returned to the
		// parent.
		AdminOrgBatchChartBaseHelper.dealUnSaveAndDeleteData(billId, toSaveOrgIdSet, deleteOrgIdSet);
		// 如果是修改 则先删除原拆分明细
		Long oldToSplitOrg = getLongValue("split_origin_id");
		// In edit mode, the previously saved detail rows, keyed by billid and the original source
		// id in beforesplitorgid, are deleted before new ones are written.
		if (oldToSplitOrg != null) {
			QFilter filter = new QFilter("billid", "=", billId)
					.and(new QFilter("beforesplitorgid", "=", oldToSplitOrg));
			AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.deleteByFilter(filter.toArray());
		}
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("split_target_org");
		DynamicObject toSplitOrg = dataEntity.getDynamicObject("to_split_org");
		long toSplitOrgId = toSplitOrg.getLong("id");
		// 拆分明细集合
		List<DynamicObject> splitEntityList = new ArrayList<>(col.size());
		// 归入后id集合
		List<Long> splitTargetIdList = new ArrayList<>(col.size());
		// Writes one row per target plus one for the source with aftersplitorgid 0. For example,
		// source 100 with targets 200 and 300 gives rows 100→200, 100→300 and 100→0, each row's
		// adminorg being its own organization.
		for (DynamicObject dy : col) {
			DynamicObject splitTargetOrg = dy.getDynamicObject("fbasedataid");
			splitTargetIdList.add(splitTargetOrg.getLong("id"));
			// 生成新的拆分后组织集合数据
			splitEntityList.add(createSplitEntity(billId, dataEntity, toSplitOrgId, splitTargetOrg));
		}
		// 拆分前组织明细
		DynamicObject dy = createSplitEntity(billId, dataEntity, toSplitOrgId, toSplitOrg);
		dy.set("aftersplitorgid", 0L);
		splitEntityList.add(dy);
		AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.save(splitEntityList.toArray(new DynamicObject[0]));
		// 设置返回值
		setReturnData(dataEntity, splitTargetIdList, toSaveOrgIdSet, deleteOrgIdSet);
	}

	private void setReturnData(DynamicObject dataEntity, List<Long> splitTargetIdList, Set<Long> toSaveOrgIdSet,
			Set<Long> deleteOrgIdSet) {
		Map<String, Object> returnMap = new HashMap<String, Object>(8);
		DynamicObject toSplitOrgDy = dataEntity.getDynamicObject("to_split_org");
		Long toSplitOrg = getLongValue("split_origin_id");
		toSplitOrg = toSplitOrg == null ? toSplitOrgDy.getLong("id") : toSplitOrg;
		returnMap.put("split_target_org", splitTargetIdList);
		returnMap.put("to_split_org", toSplitOrgDy);
		returnMap.put("changescene", dataEntity.getDynamicObject("changescene"));
		returnMap.put("changereason", dataEntity.getDynamicObject("changereason"));
		returnMap.put("changedescription", dataEntity.getString("changedescription"));
		returnMap.put("split_origin_id", toSplitOrg);
		returnMap.put("toSaveOrgIdSet", toSaveOrgIdSet);
		returnMap.put("deleteOrgIdSet", deleteOrgIdSet);
		this.getView().returnDataToParent(returnMap);
	}

	private DynamicObject createSplitEntity(long billId, DynamicObject dataEntity, long toSplitOrgId,
			DynamicObject splitTargetOrg) {
		DynamicObject entityDy = AdminOrgBatchChartBaseHelper.HOMS_BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
		entityDy.set("billid", billId);
		entityDy.set("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
		entityDy.set("changescene", dataEntity.get("changescene"));
		entityDy.set("changereason", dataEntity.get("changereason"));
		entityDy.set("changedescription", dataEntity.get("changedescription"));
		entityDy.set("mergesplitstatus", "2");
		entityDy.set("index", 0);
		entityDy.set("beforesplitorgid", toSplitOrgId);
		entityDy.set("aftersplitorgid", splitTargetOrg.getLong("id"));
		entityDy.set("adminorg", splitTargetOrg.getLong("id"));
		return entityDy;
	}

	/**
	 * 确定停用
	 */
	private void disableOrg(DynamicObjectCollection dyCol) {
		// Exactly one returned row is required. Unsaved rows for that organization are deleted
		// before the disable entity is built from the row. The organization is then dropped from
		// the targets and redrawn with its change type number.
		if (CollectionUtils.isEmpty(dyCol) || dyCol.size() != 1) {
			return;
		}
		DynamicObject billDy = getView().getParentView().getModel().getDataEntity();
		Set<Long> disableSet =
				dyCol.stream().map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toSet());
		AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billDy.getLong("id"),disableSet);
		AdminOrgBatchChartBaseHelper.buildDisableEntityDy(dyCol.get(0),billDy.getLong("id"));
		DynamicObject adminOrgDy = dyCol.get(0).getDynamicObject("adminorg");
		String changeTypeNumber= ChangeTypeEnum.getNumberById(dyCol.get(0).getDynamicObject("changetype").getLong("id"));
		getModel().getDataEntity(true).getDynamicObjectCollection("split_target_org")
				.removeIf(org -> org.getLong("fbasedataid.id") == adminOrgDy.getLong("id"));
		OrgCubeTreeNode node =
				new OrgCubeTreeNode(adminOrgDy.getString("id"),
						adminOrgDy.getString("name"), null,changeTypeNumber, "1");
		setDataForCustomControl(node, "update","disableOrg");
	}

	private void operateCustomEvent(CustomEventArgs evt,DynamicObject billDy) {
		// A null request yields an empty org list. The "disableOrg" and "cancelDisable" branches
		// read the first element, so they need at least one entry.
		OrgChartChgRequest request = JSONObject.parseObject(evt.getEventArgs(), OrgChartChgRequest.class);
		String eventName = evt.getEventName();
		List<ChgOrgInfoDto> orgList = request == null ? Collections.emptyList() : request.getOrgList();
		Set<Long> orgIdSet = orgList.stream().map(ChgOrgInfoDto::getOrgId).collect(Collectors.toSet());
		Long billId = billDy.getLong("id");
		switch (eventName) {
			// 停止拆分组织
			case "stopSplit":
				// The source is cleared only if its id is among those sent.
				removeOrgSet(orgIdSet);
				// 删除暂存数据
				AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billId, orgIdSet);
				setDataCustomControl(new OrgCubeTreeNode(), "stopSplit");
				break;
			// 停止归入
			case "stopTargetSplit":
				// Stopping targets removes them from the field, deletes master data they added,
				// and deletes their unsaved rows.
				removeTargetOrgSet(orgIdSet);
				// 删除新增的数据
				AdminOrgBatchChartBaseHelper.delAddMaster(billId, orgIdSet, false);
				// 删除暂存数据
				AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billId, orgIdSet);
				setDataCustomControl(new OrgCubeTreeNode(), "stopTargetSplit");
				break;
			// 解除联动
			case "undoMergeSplit":
				super.undoAdjustment(orgIdSet);
				break;
			case "disableOrg":
				// 停用 提示要撤销的变更记录
				String changeTypeName = getChangeTypeName(billDy, orgList.get(0).getOrgId());
				if (HRStringUtils.isNotEmpty(changeTypeName)) {
					getView().showConfirm(ResManager.loadKDString("此操作需撤销该组织的“%s”记录，请确认。",
									"AdminOrgBatchChartSplitPlugin_0", "odc-homs-formplugin", changeTypeName), null,
							MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("disableOrg", this), null,
							JSONObject.toJSONString(orgList));
				} else {
					showDisableLit(orgList,billDy);
				}
				break;
			case "cancelDisable":
				cancelDisable(orgList.get(0).getOrgId());
				break;
			//公共操作 处理
			default:
				commonCustomEvent(eventName,orgList,this);
				break;

		}

	}
	/**
	 * 取消停用
	 */
	private void cancelDisable(Long orgId) {
		// Unsaved rows for the organization are deleted before the helper records delete data for
		// it. The node is redrawn with an empty change type only if the organization still exists.
		Long billId=getView().getParentView().getModel().getDataEntity().getLong("id");
		// 删除暂存数据
		AdminOrgBatchChartBaseHelper.deleteUnSaveEntity(billId, Collections.singletonList(orgId));
		AdminOrgBatchChartBaseHelper.addToDeleteData(billId,orgId);
		DynamicObjectCollection col=AdminOrgBatchChartBaseHelper.queryOrgDetail("id,name", new QFilter("id","=",orgId).toArray());
		if(!CollectionUtils.isEmpty(col)){
			DynamicObject orgDy=col.get(0);
			OrgCubeTreeNode orgNode=new OrgCubeTreeNode(String.valueOf(orgId),orgDy.getString("name"),null,"","1");
			// 数据加载
			setDataForCustomControl(orgNode, "update","cancelDisable");
		}
	}

	/**
	 * 显示停用的列表 标准列表页面
	 */
	private void showDisableLit(List<ChgOrgInfoDto> orgList,DynamicObject dataEntity) {
        // The list's close callback "add_orgDisable" is routed by closedCallBack to disableOrg.
        AdminOrgBatchChartBaseHelper.openChartList("homs_chartdisablelist","add_orgDisable",orgList,dataEntity,
				getPluginName(),getView(),"1");
	}

	/**
	 * 删除目标组织
	 */
	private void removeTargetOrgSet(Collection<Long> orgIdSet) {
		DynamicObject dy = getModel().getDataEntity(true);
		DynamicObjectCollection mergeOrgCol = dy.getDynamicObjectCollection("split_target_org");
		// Removes every target row whose organization id is in the given set.
		mergeOrgCol.removeIf(org -> orgIdSet.contains(org.getLong("fbasedataid.id")));
	}

	/**
	 * 删除待操作组织
	 */
	private void removeOrgSet(Collection<Long> orgIdSet) {
		DynamicObject dy = getModel().getDataEntity(true);
		// Only the current source reference is cleared, and only when its id is in the set.
		if (orgIdSet.contains(dy.getLong("to_split_org.id"))) {
			getModel().setValue("to_split_org", null);
		}
	}

	/**
	 * 获取拆分或合并后的组织集合
	 *
	 * @param flag true 拆分前组织 false 拆分后组织
	 */
	private Set<Long> getSplitAndMergeOrgList(DynamicObject billDy,boolean flag) {
		// Collects organization ids the pickers must exclude. The split row being edited is
		// skipped, so its own organizations stay selectable.
		DynamicObjectCollection splitCol = billDy.getDynamicObjectCollection("entryentity_split");
		Long splitOriginId = getLongValue("split_origin_id");
		Set<Long> orgSet = new HashSet<Long>(16);
		// 1.除当前拆分的数据
		for (DynamicObject dy : splitCol) {
			if (splitOriginId != null && splitOriginId.longValue() == dy.getLong("split_origin_id")) {
				continue;
			}
			orgSet.add(dy.getLong("to_split_org.id"));
			dy.getDynamicObjectCollection("split_target_org")
					.forEach(targetDy -> orgSet.add(targetDy.getLong("fbasedataid.id")));
		}
		// 合并
		billDy.getDynamicObjectCollection("entryentity_merge").forEach(mergeDy -> {
			orgSet.add(mergeDy.getLong("merge_target_org.id"));
			mergeDy.getDynamicObjectCollection("to_merge_org")
					.forEach(targetDy -> orgSet.add(targetDy.getLong("fbasedataid.id")));
		});
		// 2.当前单据停用的组织
		DynamicObject splitDy=getModel().getDataEntity();
		// When no source is chosen this id is passed to getChangeTypeId, which returns null for 0,
		// and the current source is then removed from the set.
		Long currentSplitId=splitDy.getLong("to_split_org.id");
		if (flag) {
			orgSet.add(currentSplitId);
		} else {
			DynamicObjectCollection mergeOrgCol = splitDy.getDynamicObjectCollection("split_target_org");
			mergeOrgCol.forEach(org -> orgSet.add(org.getLong("fbasedataid.id")));
			// 将停用的组织id加入
			orgSet.addAll(billDy.getDynamicObjectCollection("entryentity_disable").stream()
					.map(dy -> dy.getLong("disable_adminorg.id")).collect(Collectors.toSet()));
			Long changeTypeId =
					getChangeTypeId(billDy, currentSplitId, Collections.singletonList("entryentity_disable"));
			if (changeTypeId != null && changeTypeId.equals(ChangeTypeEnum.DISABLE.getId())) {
				orgSet.add(currentSplitId);
			} else {
				orgSet.remove(currentSplitId);
			}
		}
		return orgSet;
	}

	/**
	 * Returns null for id 0 or when no pending change type id is found.
	 */
	private Long getChangeTypeId(DynamicObject billDy, Long orgId, List<String> list) {
		if (orgId == 0) {
			return null;
		}
		OrgCubeTreeNode node = AdminOrgBatchChartBaseHelper.buildOrgCube(billDy, orgId, null, list, true);
		Map<Long, OrgCubeTreeNode> map = new HashMap<Long, OrgCubeTreeNode>(1);
		map.put(orgId, node);
		// 填充本次变更数据
		fillUnSaveChangeType(map, billDy.getLong("id"),true);
		return HRStringUtils.isEmpty(node.getChangeTypeId()) ? null : Long.valueOf(node.getChangeTypeId());
	}
	/**
	 * Uses display names (nameFlag true) so the result can be shown in the confirm message. An
	 * empty result skips the confirmation.
	 */
	private String getChangeTypeName(DynamicObject billDy, long orgId) {
		List<String> list = Arrays.asList("entryentity_info", "entryentity_parent");
		OrgCubeTreeNode node = AdminOrgBatchChartBaseHelper.buildOrgCube(billDy, orgId, null, list, true);
		Map<Long, OrgCubeTreeNode> map = new HashMap<Long, OrgCubeTreeNode>(1);
		map.put(orgId, node);
		// 填充本次变更数据
		fillUnSaveChangeType(map, billDy.getLong("id"),true);
		return node.getChangeType();
	}

	/**
	 * Builds the init payload with keys toSplitOrg, splitTargetOrgList and changeTypeVo. Every
	 * node, including the source, is enriched using the parent bill's modifytime.
	 */
	private Map<String,Object> buildData(OrgCubeTreeNode toSplit, List<OrgCubeTreeNode> splitTargetOrgList){
		Map<String,Object> map=new HashMap<String,Object>(2);
		map.put("toSplitOrg",toSplit);
		map.put("splitTargetOrgList",splitTargetOrgList);
		List<OrgCubeTreeNode> list=new ArrayList<OrgCubeTreeNode>(splitTargetOrgList.size()+1);
		list.addAll(splitTargetOrgList);
		if(toSplit!=null){
			list.add(toSplit);
		}
		if(!CollectionUtils.isEmpty(list)){
			AdminOrgMagicHelper.setOrgInfo(list,getModifyTime());
		}
		map.put("changeTypeVo", AdminOrgMagicHelper.getOrgChangeTypeVo());
		return map;
	}

	private Date getModifyTime(){
		return getView().getParentView().getModel().getDataEntity().getDate("modifytime");
	}

	/**
	 * Blanks manager name and image and skips setOrgInfo enrichment. The status is always
	 * "update".
	 */
	private void setDataCustomControl(OrgCubeTreeNode splitNode, String eventName) {
		splitNode.setManagerName("");
		splitNode.setManagerImg("");
		setCustomControl(splitNode, "update",eventName);
	}

	/**
	 * Only a single node is enriched here, since maps from buildData are already enriched.
	 */
	private void setDataForCustomControl(Object obj, String eventStatus,String eventName) {
		if(obj instanceof OrgCubeTreeNode){
			List<OrgCubeTreeNode> list=new ArrayList<OrgCubeTreeNode>(1);
			list.add((OrgCubeTreeNode)obj);
			AdminOrgMagicHelper.setOrgInfo(list,getModifyTime());
		}
		setCustomControl(obj,eventStatus,eventName);
	}

	/**
	 * Every payload reports code "200" with an empty error message. time holds the current
	 * milliseconds, so two otherwise identical payloads still differ.
	 */
	private void setCustomControl(Object obj,String eventStatus,String eventName){
		CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
		Map<String, Object> data = new HashMap<String, Object>(8);
		data.put("data", obj);
		data.put("code", "200");
		data.put("errorMessage", "");
		data.put("time", System.currentTimeMillis());
		data.put("eventName",eventName);
		data.put("eventStatus", eventStatus);
		data.put("viewStatus",AdminOrgBatchChartBaseHelper.getViewStatus(getView()));
		customcontrol.setData(data);
	}
}

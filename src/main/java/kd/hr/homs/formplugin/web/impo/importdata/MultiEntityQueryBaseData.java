/*
 * Resolves the base data that imported multi-sheet rows refer to and builds each row's operation
 * entity. queryBaseDataRef has the container load base data from the store; setDynamicObjValues
 * then walks every row, writes matched base data onto the row's entity objects, and logs missing
 * or mismatched references. It also links each sub-entity object to its main-entity object.
 * Finally it keeps each row's main-entity object as the operation entity and removes rows that
 * have none from the caller's list.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.ImportEntity;

public class MultiEntityQueryBaseData {

	/**
	 * 检索基础资料引用
	 * 
	 * @param baseDataContainer 基础资料容器
	 * @param importLoggerMap 按实体名初始化错误收集器
	 */

	public static void queryBaseDataRef(BaseDataContainer baseDataContainer, Map<String, ImportLogger> importLoggerMap) {

		// Only delegates; the loggers are keyed by entity name.
		baseDataContainer.queryBasedataFromStore(importLoggerMap);
	}
	
	/**
	 * 设置动态对象的值
	 * 
	 * @param importLoggerMap 按实体名初始化错误收集器
	 * @param optionCode 操作编号
	 * @param rowDataList 行数据
	 * @param baseContainer  基础资料容器
	 */
	public static void setDynamicObjValues(Map<String, ImportLogger> importLoggerMap, String optionCode,
			List<MultiSheetRowData> rowDataList, BaseDataContainer baseContainer) {
		// 将引用的基础资料设置到实体的字段上
		for (MultiSheetRowData rowData : rowDataList) {
			// The logger is picked by the row's main entity, so errors on sub-entity fields are
			// also written to the main entity's log.
			ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
			// 获取基础资料
			setBasedataValues(rowData, importLogger, baseContainer, rowDataList);

			// 从表的值

			DynamicObject mainDy = rowData.getMainEntityDy();

			rowData.getEntityMap().entrySet().forEach(entry -> {
				ImportEntity importEntity = entry.getValue();
				// Entities that are neither the main entity nor a base-data reference are treated
				// as sub-tables; each gets the main-entity object on the property its ImportEntity
				// names.
				if (!importEntity.isMainEntity() && !importEntity.isBaseRef()) {
					// 从表赋值
					DynamicObject subDy = rowData.getRowDynamicObjectMap().get(entry.getKey());
					subDy.set(importEntity.getProperty(), mainDy);
				}
			});

		}

		// 转换为操作对象dynamicobject

		DynamicObject opEntity = null;
		// An explicit iterator is used so rows can be removed while looping; removal changes the
		// list the caller passed in.
		for (Iterator<MultiSheetRowData> iterator = rowDataList.iterator(); iterator.hasNext();) {
			MultiSheetRowData rowData = iterator.next();
			opEntity = convertToOpEntity(rowData);
			if (Objects.isNull(opEntity)) {
				iterator.remove();
			} else {
				rowData.setOpEntity(opEntity);
			}
		}

	}

	private static void setBasedataValues(MultiSheetRowData rowData, ImportLogger importLogger,
			BaseDataContainer baseContainer, List<MultiSheetRowData> rowDataList) {

		// Each entry pairs an entity name with a key of the form "field.lookupProp"; for example
		// "adminorg.number" splits into the field "adminorg" and the lookup property "number". The
		// table row for that key maps base-data keys to imported values.
		rowData.getEntityBasedataMap().entries().stream().forEach(entry -> {
			String entityName = entry.getKey();
			String entityFieldKeyProp = entry.getValue();

			rowData.getEntityBasedataRefTable().row(entityFieldKeyProp).entrySet().stream().forEach(baseEntry -> {
				// 获取实体属性
				String[] split = entityFieldKeyProp.split("\\.");
				IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) MetadataServiceHelper
						.getDataEntityType(entityName).getProperties().get(split[0]);
				// Multi-select base-data fields take the collection path; every other property
				// takes the single-value path.
				if (iDataEntityProperty instanceof MulBasedataProp) {
					setValueToMulBaseData(rowData, importLogger, baseContainer, rowDataList, entityName, split,
							baseEntry.getKey(), baseEntry.getValue());
				} else {
					setValueToBaseData(rowData, importLogger, baseContainer, rowDataList, entityName, split,
							baseEntry.getKey(), baseEntry.getValue());
				}
			});

		});
	}

	private static void setValueToBaseData(MultiSheetRowData rowData, ImportLogger importLogger,
			BaseDataContainer baseContainer, List<MultiSheetRowData> rowDataList, String entityName, String[] split,
			String baseEntryKey, String importValue) {
		// The map returned for this key and lookup property is searched by the raw imported value.
		Map<String, DynamicObject> basedataMap = baseContainer.getBasedata(baseEntryKey, split[1]);
		List<DynamicObject> filterRefList = Lists.newArrayListWithExpectedSize(1);
		// The supplier hands over the local list, so at most one match is added to it.
		boolean validateBaseDataRef = validateBaseDataRef(split[0], basedataMap, importValue, () -> filterRefList);
		String propDisplayName = MetadataServiceHelper.getDataEntityType(entityName).getProperties().get(split[0])
				.getDisplayName().getLocaleValue();
		// The field is set only on a match, and only then are name and number cross-checked.
		if (!CollectionUtils.isEmpty(filterRefList) && validateBaseDataRef) {
			DynamicObject entityDy = rowData.getRowDynamicObjectMap().get(entityName);
			entityDy.set(split[0], filterRefList.get(0));
			baseDataNameNumberMatchCheck(split[0], rowData, entityName, filterRefList.get(0), importLogger, propDisplayName);
		} else if (CollectionUtils.isEmpty(filterRefList)) {
			// 行政组织已停用提示
			if (HRStringUtils.equalsIgnoreCase("adminorg", split[0])) {
				// adminorg and corporateorg log their own messages whenever nothing matched, even
				// when the imported value is the text "null".
				importLogger.log(rowData.getRownum(), String.format(Locale.ROOT,
						ResManager.loadKDString("%s已停用或不存在，请修改", "MultiEntityQueryBaseData_2",
								"odc-homs-formplugin", new Object[0]),
						propDisplayName));
			}
			// 工作负责组织已注销提示
			else if (HRStringUtils.equalsIgnoreCase("corporateorg", split[0])) {
				importLogger.log(rowData.getRownum(), String.format(Locale.ROOT,
						ResManager.loadKDString("%s已停用或已注销或不存在，请修改", "MultiEntityQueryBaseData_3",
								"odc-homs-formplugin", new Object[0]),
						propDisplayName));
			}
			// 忽略合并后组织、拆分前组织、上级组织及值为null的校验
			else if (!HRStringUtils.equalsIgnoreCase("aftermerge_org", split[0])
					&& !HRStringUtils.equalsIgnoreCase("beforesplit_org", split[0])
					&& !HRStringUtils.equalsIgnoreCase("null", importValue)
					&& !HRStringUtils.equals("parentorg", split[0])) {
				// The flag is set from inside a lambda, so it needs a mutable holder.
				AtomicBoolean haveMultiValueInDB = new AtomicBoolean(false);
				// 该行已有包含导入值的日志时，不再重复提示
				List<ImportLogger.ImportLog> logCache = importLogger.getLogCache().get(rowData.getRownum());
				// If any earlier log for this row contains the imported value, for example "1001",
				// no second message is added for that value.
				if (logCache != null) {
					logCache.forEach(logErr -> {
						if (logErr.msg.contains(importValue)) {
							haveMultiValueInDB.set(true);
						}
					});
				}
				if (haveMultiValueInDB.get()) {
					return;
				}
				importLogger.log(rowData.getRownum(), String.format(Locale.ROOT,
						ResManager.loadKDString("%s已禁用或不存在，请修改", "MultiEntityQueryBaseData_0",
								"odc-homs-formplugin", new Object[0]),
						propDisplayName));
			}
		}
	}

	private static void setValueToMulBaseData(MultiSheetRowData rowData, ImportLogger importLogger,
			BaseDataContainer baseContainer, List<MultiSheetRowData> rowDataList, String entityName, String[] split,
			String baseEntryKey, String importValue) {
		// Matches go straight into the entity's existing collection. Values that do not match are
		// dropped without a log entry.
		Map<String, DynamicObject> basedataMap = baseContainer.getBasedata(baseEntryKey, split[1]);
		DynamicObject entityDy = rowData.getRowDynamicObjectMap().get(entityName);
		DynamicObjectCollection filterRefList = entityDy.getDynamicObjectCollection(split[0]);
		validateMulBaseDataRef(basedataMap, importValue, () -> filterRefList);
	}

	private static void baseDataNameNumberMatchCheck(String prop, MultiSheetRowData rowData, String entityName,
			DynamicObject dynamicObject, ImportLogger importLogger, String propDisplayName) {
		// 匹配基础资料的编码名称
		JSONObject importData = rowData.getBillData().getData().getJSONObject("data")
				.getJSONObject(entityName);
		// The imported cell is read from data.<entityName>.<prop> in the row's bill JSON.
		JSONObject jsonObject = importData.getJSONObject(prop);
		String name = jsonObject.getString("name");
		String number = jsonObject.getString("number");
		// The check runs only when both name and number were imported.
		if (HRStringUtils.isEmpty(name) || HRStringUtils.isEmpty(number)) {
			return;
		}
		if (!HRStringUtils.equals(name, dynamicObject.getString("name"))
				|| !HRStringUtils.equals(number, dynamicObject.getString("number"))) {
			// A difference in either name or number yields one message naming the field.
			importLogger.log(rowData.getRownum(), String.format(Locale.ROOT,
					ResManager.loadKDString("%s的编码和名称不匹配", "MultiEntityQueryBaseData_1",
							"odc-homs-formplugin", new Object[0]),
					propDisplayName));
		}

	}

	/**
	 * 转换为操作的实体对象，即DynamicObject
	 * 
	 * @param rowData 行数据
	 * @return 从rowMap中获取操作实体，即多实体的主实体
	 */
	private static DynamicObject convertToOpEntity(MultiSheetRowData rowData) {

		// Returns null when the row has no object for its main entity, and setDynamicObjValues
		// then drops the row.
		return rowData.getRowDynamicObjectMap().get(rowData.getMainEntity());

	}

	/**
	 * 校验基础资料是否存在，存在则加入过滤结果列表
	 * 
	 * @param importName 字段标识
	 * @param basedataMap 基础资料映射
	 * @param importValue 导入值
	 * @param filterRefListSuppier 过滤结果列表
	 * @return 基础资料是否存在
	 */
	private static boolean validateBaseDataRef(String importName, Map<String, DynamicObject> basedataMap,
			String importValue, Supplier<List<DynamicObject>> filterRefListSuppier) {
		// A null map or an unknown value returns false and leaves the list unchanged.
		if (basedataMap != null && basedataMap.containsKey(importValue)) {
			filterRefListSuppier.get().add(basedataMap.get(importValue));
			return true;
		}
		return false;
	}

	private static void validateMulBaseDataRef(Map<String, DynamicObject> baseDataMap, String importValue,
			Supplier<List<DynamicObject>> filterRefListSuppier) {
		// An empty value or a missing map adds nothing.
		if (HRStringUtils.isEmpty(importValue)) {
			return;
		}
		if (baseDataMap == null) {
			return;
		}
		// Values are split on commas without trimming, so "A, B" looks up "A" and " B".
		String[] importValueArr = importValue.split(",");
		// The cast requires the supplier to return the field's multi-base-data collection; items
		// are appended after any existing entries.
		MulBasedataDynamicObjectCollection mulBaseDataColl = (MulBasedataDynamicObjectCollection) filterRefListSuppier
				.get();
		for (String value : importValueArr) {
			if (baseDataMap.containsKey(value)) {
				// The validators read the matched records themselves (id, number, name); the merge
				// and split completion turns them into the field's rows before the save.
				mulBaseDataColl.add(baseDataMap.get(value));
			}
		}
	}
}

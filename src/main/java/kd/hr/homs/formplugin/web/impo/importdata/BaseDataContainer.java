/*
 * Loads base data records in bulk for an import and indexes them for lookup. Callers fill the
 * query-description map obtained from getBaseDataQueryDescMap, then call queryBasedataFromStore.
 * That method runs one load for each description that holds import values. It keeps only the
 * values that match exactly one record and stores them in a table keyed by base entity id and
 * import key. Values that match several records are logged as row errors through the per-entity
 * import loggers. getBasedata then reads the table and returns an empty map when nothing was
 * stored for the pair.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 保存查询出来的基础资料
 */
public class BaseDataContainer {
    private static final Log LOG = LogFactory.getLog(BaseDataContainer.class);
    // 分隔符
    private final static String SEPARATOR = ".";
    /**
     * basedataTable 行-->实体标识，列-->导入字段，数据-->{基础资料名称：基础资料动态对象}
     */
    private Table<String, String, Map<String, DynamicObject>> basedataTable = HashBasedTable.create();
    /**
     * basedataCollectionTable 行-->实体标识，列-->导入字段，数据-->{基础资料名称：[基础资料动态对象]}
     */
    private Table<String, String, Map<String, DynamicObjectCollection>> basedataCollectionTable = HashBasedTable.create();

    // 基础资料查询描述
    private Map<String, BaseDataQueryDesc> baseDataQueryDescMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 从数据库里查询基础资料
     */
    public void queryBasedataFromStore(Map<String, ImportLogger> importLoggerMap) {
        // Only the map's values are used, and the keys play no part in the query. Each description
        // is handled on its own, so a failure in one does not stop the rest.
        baseDataQueryDescMap.entrySet()
                .stream()
                .forEach(query -> {
                    BaseDataQueryDesc dataQueryDesc = query.getValue();
                    QFilter[] qFilters = dataQueryDesc.getQFilters();

                    // getQFilters returns null when the description holds no import values, so no
                    // load is issued for it. Its import values are still cleared afterwards.
                    Optional.ofNullable(qFilters)
                            .ifPresent(f -> {
                                // Loads only the fields in the select set, joined with commas, so
                                // {"id","name"} becomes "id,name".
                                DynamicObject[] basedataArr = BusinessDataServiceHelper.load(
                                        dataQueryDesc.getProp().getBaseEntityId(),
                                        String.join(",", dataQueryDesc.getSelectProp()),
                                        f);
                                // This return leaves only the lambda. With no records found
                                // nothing is stored, but the clearing of import values below still
                                // runs.
                                if (ObjectUtils.isEmpty(basedataArr)) {
                                    return;
                                }

                                try {
                                    // 查询出来的数据
                                    Map<String, DynamicObject> objectMap = Maps.newHashMapWithExpectedSize(basedataArr.length);
                                    // Counts how many loaded records share each import-key value
                                    // so that ambiguous values can be dropped.
                                    Map<String, Integer> propSameValueTimeRecord = Maps.newHashMapWithExpectedSize(basedataArr.length);
                                    for (DynamicObject dynamicObject : basedataArr) {
                                        String propValue = dynamicObject.getString(dataQueryDesc.getImportKey());
                                        propSameValueTimeRecord.put(propValue, propSameValueTimeRecord.computeIfAbsent(propValue, key -> 0) + 1);

                                        // Traced for records whose import-key values are A, B, A,
                                        // A: A is stored at count 1 and B at count 1. The second A
                                        // logs the rows and removes A, and the third A does
                                        // nothing because its count is 3. The result holds only B,
                                        // and each ambiguous value is logged once per load.
                                        if (propSameValueTimeRecord.get(propValue) > 1) {
                                            if (propSameValueTimeRecord.get(propValue) <= 2) {
                                                logErrorInImportLogger(dataQueryDesc, importLoggerMap, propValue);
                                                objectMap.remove(propValue);
                                            }
                                        } else {
                                            objectMap.put(propValue, dynamicObject);
                                        }
                                    }

                                    // 将查询出来的基础资料拼装进容器
                                    Map<String, DynamicObject> dynamicObjectMap = this.basedataTable.get(dataQueryDesc.getProp().getBaseEntityId(), dataQueryDesc.getImportKey());
                                    // An absent or empty entry is replaced by the new map.
                                    // Otherwise the results merge into it, so a later load for the
                                    // same entity and key adds to earlier values and overwrites
                                    // equal keys.
                                    if (CollectionUtils.isEmpty(dynamicObjectMap)) {
                                        this.basedataTable.put(dataQueryDesc.getProp().getBaseEntityId(), dataQueryDesc.getImportKey(), objectMap);
                                    } else {
                                        dynamicObjectMap.putAll(objectMap);
                                    }
                                } catch (Exception e) {
                                    // Errors while building or logging are only written to the
                                    // log. The description's import values are still cleared, and
                                    // the loop goes on with the next description.
                                    LOG.error("BaseDataContainer.queryBasedataFromStore() error: " + e.getMessage());
                                    LOG.error(e);
                                }
                            });
                    // 更新完基础资料，需要清空 importValues
                    dataQueryDesc.getImportValues().clear();
                });
    }

    /**
     * Logs the ambiguity message against every row recorded for the value: a key is the entity
     * number, the separator and the value itself. Only the row lists of that value are cleared,
     * so the rows of another ambiguous value in the same load are still logged.
     */
    private void logErrorInImportLogger(BaseDataQueryDesc dataQueryDesc, Map<String, ImportLogger> importLoggerMap, String importValue) {
        Map<String, List<Integer>> importValueRowNumRecord = dataQueryDesc.getImportValueRowNumRecord();
        // Display name in the current locale, used as the first placeholder of the message.
        String propName = dataQueryDesc.getProp().getDisplayName().getLocaleValue();

        importValueRowNumRecord.forEach((key, value) -> {
            // Keys are split at the first separator, so "org.Sales.East" gives entity number "org"
            // and value "Sales.East". A value that contains dots still matches in full.
            if (key.substring(key.indexOf(SEPARATOR) + 1).equals(importValue)) {
                String entityNumber = key.split("\\" + SEPARATOR)[0];
                // Loggers are looked up by the entity number taken from the key.
                ImportLogger importLogger = importLoggerMap.get(entityNumber);
                for (Integer rowNum : value) {
                    importLogger.log(rowNum,
                            String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”存在多条名称为“%2$s”的数据，请填写编码","BaseDataContainer_0", "odc-homs-formplugin", new Object[0]),
                                    propName, importValue));
                }
                value.clear();
            }
        });
    }

    /**
     * Returns the stored map for the entity and import key, keyed by import-key value. When none
     * was stored, a new empty map is returned that is not put into the table, so entries added to
     * it are not kept.
     */
    public Map<String, DynamicObject> getBasedata(String baseEntityId, String propName) {
        Map<String, DynamicObject> dynamicObjectMap = this.basedataTable.get(baseEntityId, propName);
        if (Objects.nonNull(dynamicObjectMap)) {
            return dynamicObjectMap;
        }

        return Maps.newHashMapWithExpectedSize(0);
    }

    /**
     * Same lookup and empty-map fallback as getBasedata, but read from the collection table.
     */
    public Map<String, DynamicObjectCollection> getBasedataCollection(String baseEntityId, String propName) {
        Map<String, DynamicObjectCollection> dynamicObjectMap = this.basedataCollectionTable.get(baseEntityId, propName);
        if (Objects.nonNull(dynamicObjectMap)) {
            return dynamicObjectMap;
        }

        return Maps.newHashMapWithExpectedSize(0);
    }

    /**
     * Returns the live map, not a copy. The descriptions put into it are the ones
     * queryBasedataFromStore loads.
     */
    public Map<String, BaseDataQueryDesc> getBaseDataQueryDescMap() {
        return baseDataQueryDescMap;
    }
}

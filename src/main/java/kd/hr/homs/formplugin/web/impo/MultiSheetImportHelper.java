/*
 * Static helpers for the multi-sheet import. They fetch, for each base-data entity, the ids a
 * business-unit org may use; report whether any sheet logger holds a message; log one failure text
 * against every row; and remove keys from an app cache. The loggers map is keyed by a row's main
 * entity, and both logging helpers rely on that key.
 */
package kd.hr.homs.formplugin.web.impo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * 批量组织变动多页签导入的公共方法。
 */
public class MultiSheetImportHelper {

    /**
     * 受体系管理组织控制的基础资料字段 -> 基础资料实体。
     */
    public static final Map<String, String> type2EntityType = new HashMap<>();

    /**
     * 受体系管理组织控制的基础资料实体。
     */
    public static final Collection<String> baseDataEntityType = type2EntityType.values();

    static {
        // baseDataEntityType is a live values() view of this map, not a snapshot, so it reflects
        // these three puts.
        type2EntityType.put("adminorgtype", "haos_adminorgtype");
        type2EntityType.put("changescene", "haos_changescene");
        type2EntityType.put("changereason", "haos_orgchangereason");
    }

    private MultiSheetImportHelper() {
    }

    /**
     * 每个基础资料实体中，体系管理组织可用的数据 id。
     */
    public static Map<String, Set<Long>> getBaseDataIdsByHrOrgBuID(Collection<String> entityTypes, long buOrgId) {
        // Every entity type gets an entry even when its query returns no rows, so callers receive
        // an empty set instead of a missing key.
        Map<String, Set<Long>> ids = new HashMap<>();
        for (String entityType : entityTypes) {
            Set<Long> entityIds = new HashSet<>();
            QFilter filter = BaseDataHelper.getBaseDataFilter(entityType, buOrgId);
            for (DynamicObject row : QueryServiceHelper.query(entityType, "id", new QFilter[] {filter})) {
                entityIds.add(row.getLong("id"));
            }
            ids.put(entityType, entityIds);
        }
        return ids;
    }

    /**
     * No sheet has a logged message.
     */
    public static boolean isValidationPass(Map<String, ImportLogger> importLoggerMap) {
        // Also returns true for an empty map, because allMatch over no elements holds.
        return importLoggerMap.values().stream().allMatch(logger -> logger.getLogCache().isEmpty());
    }

    /**
     * Logs the failure of the save on every row.
     */
    public static void logOpFailedInfo(String title, String msg, Map<String, ImportLogger> importLoggerMap,
            List<MultiSheetRowData> rowDataList) {
        // When msg is null, only the title is logged; otherwise title and msg are joined by a
        // full-width colon. For example, title "Save failed" with msg "x" logs "Save failed：x".
        String text = msg == null ? title : title + "：" + msg;
        for (MultiSheetRowData rowData : rowDataList) {
            // Each row is logged to the logger of its own main entity, so the map must hold a
            // logger for every main entity that appears in rowDataList.
            importLoggerMap.get(rowData.getMainEntity()).log(rowData.getRownum(), text);
        }
    }

    public static void clearCache(List<String> keys, String appKey) {
        IAppCache appCache = AppCache.get(appKey);
        keys.forEach(appCache::remove);
    }
}

/*
 * Turns each import row into its entity objects. Each row gets a lookup of select fields per base
 * entity and a hook run after each object is created, bound to the logger of the row's main
 * entity.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;

public class MultiEntityConvertToDy {
    public static void convertExcelRowDataToDynamicObjs(Map<String, ImportLogger> importLoggerMap, List<MultiSheetRowData> rowDataList) {
        rowDataList.forEach(rowData -> {
            ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());

            rowData.convertToDynamicObject(
                    (baseEntityId -> getbasedataProps(baseEntityId)),
                    ((entityRowData, dy) -> afterCreateDynamicObjectProcess(dy, entityRowData, importLogger)));
        });
    }

    /**
     * 获取基础资料属性字段
     *
     * @param baseEntityId 基础资料id
     * @return 字段
     */
    private static Set<String> getbasedataProps(String baseEntityId) {
        // Splits the configured list, so "haos_changescene" yields a set of its seven field names.
        Set<String> defSelectProps = Sets.newHashSet(BaseSelectEnum.getBaseSelectByEntityId(baseEntityId).split(","));
        return defSelectProps;
    }

    private static void afterCreateDynamicObjectProcess(DynamicObject dynamicObject, MultiSheetRowData rowData, ImportLogger importLogger) {

    }
}

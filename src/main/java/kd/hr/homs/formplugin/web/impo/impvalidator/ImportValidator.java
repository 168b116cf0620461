/*
 * Defines one per-batch validation hook. It receives a batch of rows, the per-sheet loggers and
 * the shared custom params, and it reports only through the loggers, since it returns nothing.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * 多页签导入数据的校验器：每批数据到达时调用。
 */
public interface ImportValidator {

    void doValidate(List<MultiSheetRowData> curBatchData, Map<String, ImportLogger> importLoggerMap,
            Map<String, Object> customParams);
}

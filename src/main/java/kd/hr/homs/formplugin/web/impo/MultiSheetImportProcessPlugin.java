/*
 * One BaseDataContainer and one validator live as long as the plugin, so base-data lookups and
 * validation state build up across importBatch calls, and afterImport depends on that accumulated
 * state. Each importBatch call builds row objects for one sheet's batch, converts them to
 * entities, resolves base-data references through the shared container, and pre-validates them.
 * afterImport then runs the final validations. Only if no logger holds a message does it save the
 * rows, sheet by sheet, and it publishes the outcome under fixed app cache keys. customParams
 * carries the import batch id and the bill id from call to call.
 */
package kd.hr.homs.formplugin.web.impo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.imp.IMultiEntityImportPlugin;
import kd.hr.hbp.formplugin.web.imp.MultiEntityQueryConfig;
import kd.hr.homs.formplugin.web.impo.importdata.BaseDataContainer;
import kd.hr.homs.formplugin.web.impo.importdata.MultiEntityCallOp;
import kd.hr.homs.formplugin.web.impo.importdata.MultiEntityConvertToDy;
import kd.hr.homs.formplugin.web.impo.importdata.MultiEntityQueryBaseData;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;
import kd.hr.homs.formplugin.web.impo.impvalidator.OrgMultiSheetImportValidator;

/**
 * 批量组织变动单多页签导入的处理插件：由导入页（ImportStartPlugin 以 oppluginPath 指定）加载。
 * 每批数据转为实体、查找基础资料并做跨行预校验；全部数据到齐后逐行校验，通过则补全实体并保存，
 * 把导入结果与本次导入批次写入应用缓存，供单据关闭导入页时读取。
 */
public class MultiSheetImportProcessPlugin implements IMultiEntityImportPlugin {

    /**
     * Used for the bill-exists check, and also to find the app whose cache receives the import
     * result.
     */
    private static final String BILL_ENTITY = "homs_orgbatchchgbill";

    private final BaseDataContainer container = new BaseDataContainer();

    private final OrgMultiSheetImportValidator validator = new OrgMultiSheetImportValidator();

    @Override
    public void importBatch(MultiEntityQueryConfig config, String sheet, List<ImportBillData> rows,
            Map<String, ImportLogger> loggers, Map<String, Object> customParams) {
        // putIfAbsent means the first batch generates the import batch id and every later batch
        // reuses it, so all rows of one import share a single batch number.
        customParams.putIfAbsent("importbatch", ORM.create().genLongId("homs_batchorgentity"));
        if (!new HRBaseServiceHelper(BILL_ENTITY).isExists(customParams.get("billid"))) {
            // A new bill has its id before its first save; never saved, it takes no rows: the save
            // refuses rows of no bill.
            customParams.put("billid", 0L);
        }
        List<MultiSheetRowData> rowDataList = new ArrayList<>(rows.size());
        for (ImportBillData billData : rows) {
            // Every row of this call logs to the logger of this sheet and shares the plugin-wide
            // base-data container.
            MultiSheetRowData rowData = new MultiSheetRowData(config, billData, config.getOptionCode(),
                    loggers.get(sheet), container, config.getTempCode());
            try {
                rowData.buildRowData(config.getSheets().get(sheet));
                rowDataList.add(rowData);
            } catch (KDBizException e) {
                // The row logged the template error itself and is left out.
            }
        }
        // The order of these steps matters: rows become entities first, then the references
        // collected in the container are queried, then the resolved values are set on the
        // entities, and only after that is everything validated.
        MultiEntityConvertToDy.convertExcelRowDataToDynamicObjs(loggers, rowDataList);
        MultiEntityQueryBaseData.queryBaseDataRef(container, loggers);
        MultiEntityQueryBaseData.setDynamicObjValues(loggers, config.getOptionCode(), rowDataList, container);
        validator.doValidate(rowDataList, loggers, customParams);
    }

    @Override
    public void afterImport(MultiEntityQueryConfig config, Map<String, ImportLogger> loggers,
            Map<String, Object> customParams) {
        // The rows to save come only from the two final validations. A new list is built so that
        // the second result can be appended to it.
        List<MultiSheetRowData> rowDataList = new ArrayList<>(validator.finalTobeDisabledValidate(loggers, customParams));
        rowDataList.addAll(validator.finalStopUseChgValidate(loggers, customParams));
        // A message logged by any batch or by the final checks skips the save completely.
        boolean succeed = MultiSheetImportHelper.isValidationPass(loggers);
        if (succeed) {
            MultiEntityCallOp.callOpSave(loggers, operation -> save(operation, config.getOptionCode(), rowDataList),
                    rowDataList);
            // Checked again after saving, so any message logged during the save turns the outcome
            // into a failure.
            succeed = MultiSheetImportHelper.isValidationPass(loggers);
        }
        IAppCache appCache = AppCache.get(MetadataServiceHelper.getDataEntityType(BILL_ENTITY).getAppId());
        // The flag is written whether or not the import succeeded. The batch number is written
        // only on success, so after a failure that key keeps whatever value it held before.
        appCache.put("homs_orgbatchchgbill_import_succeed", succeed);
        if (succeed) {
            appCache.put("homs_orgbatchchgbill_import_success_batchnos", customParams.get("importbatch"));
        }
    }

    /**
     * Runs the operation on the records of each sheet.
     */
    private static List<OperationResult> save(OperationServiceImpl operation, String optionCode,
            List<MultiSheetRowData> rowDataList) {
        // LinkedHashMap keeps the sheets in the order their first row appears, and the operation
        // runs once per sheet, in that order, over all entities of that sheet.
        Map<String, List<DynamicObject>> sheetEntities = new LinkedHashMap<>();
        rowDataList.forEach(rowData -> sheetEntities.computeIfAbsent(rowData.getMainEntity(), k -> new ArrayList<>())
                .add(rowData.getOpEntity()));
        List<OperationResult> results = new ArrayList<>();
        sheetEntities.forEach((sheet, entities) -> results.add(
                operation.localInvokeOperation(optionCode, entities.toArray(new DynamicObject[0]))));
        return results;
    }
}

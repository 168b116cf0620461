/*
 * Runs the matching per-entity validator over one batch of imported rows and writes every message
 * it returns into the logger of the row's main entity. For each row it first publishes the row
 * into the static thread-local fields of ImportValidationModel, along with an org object built
 * from the row's bill data. Validators read these fields instead of taking parameters, and the
 * finally block clears them so a reused thread carries nothing into the next row. Logger writes
 * happen under the lock passed in, so instances sharing that lock never interleave their log
 * calls.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;

/**
 * 导入校验服务
 *
 */
public class ImportValidationService implements Callable {

    private static final Log LOG = LogFactory.getLog(ImportValidationService.class);

    /**
     * Shared with the other instances built for the same import; only the logging step is
     * synchronized on it, so validation itself runs concurrently.
     */
    private final Object lock;
    private List<MultiSheetRowData> importBatchData;
    private ImportValidationModel importValidationModel;
    private Map<String, ImportLogger> importLoggerMap;
    /**
     * Keyed by main entity name, the same key used for importLoggerMap, so each row finds its
     * validator and logger by one value.
     */
    private Map<String, IValidator<ImportValidationModel>> chgSceneActualValidators;

    public ImportValidationService(List<MultiSheetRowData> importBatchData,
                                   ImportValidationModel importValidationModel,
                                   Map<String, ImportLogger> importLoggerMap,
                                   Map<String, IValidator<ImportValidationModel>> chgSceneActualValidators,
                                   Object lock) {
        this.importBatchData = importBatchData;
        this.importValidationModel = importValidationModel;
        this.importLoggerMap = importLoggerMap;
        this.chgSceneActualValidators = chgSceneActualValidators;
        this.lock = lock;
    }

    public void validate() {
        for (MultiSheetRowData curRowData : importBatchData) {
            String entryEntity = curRowData.getMainEntity();
            ImportLogger importLogger = importLoggerMap.get(entryEntity);
            Integer rowNum = curRowData.getRownum();

            // Must be set before the org object is constructed and the validator runs, because
            // both read the current row through this thread-local.
            ImportValidationModel.rowData.set(curRowData);
            try {
                ImportValidationModel.importValidationOrgBO.set(
                        ImportValidationHelper.constructImportValidationOrgBO(curRowData.getBillData(), curRowData.getMainEntity()));
                IValidator<ImportValidationModel> validator = this.chgSceneActualValidators.get(entryEntity);
                // Rows whose entity has no validator are skipped; the finally block still runs on
                // continue and clears both thread-locals.
                if (validator == null) {
                    continue;
                }
                List<CalibratorBean> validateResults = validator.validate(importValidationModel);
                synchronized (lock) {
                    if (!CollectionUtils.isEmpty(validateResults)) {
                        for (CalibratorBean calibratorBean : validateResults) {
                            importLogger.log(rowNum, calibratorBean.getMessage("odc-homs-common"));
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error(e);
                LOG.error("ImportValidationService.validate() exception: ", e);
                importLogger.log(rowNum, e.getMessage());
            } finally {
                ImportValidationModel.rowData.remove();
                ImportValidationModel.importValidationOrgBO.remove();
            }
        }

    }

    @Override
    public Object call() {
        validate();
        return null;
    }
}

/*
 * Saves the operation entities built from import rows and reports the outcome back to each sheet's
 * import logger. callOpSave prepares the entities, lets the supplied function run the operation
 * through a new OperationServiceImpl, then writes each row-level error to its row. Any failure
 * without row detail, or any thrown exception, is reported against all rows through
 * MultiSheetImportHelper. Only when there is none are the rows of saved ids added to the loggers'
 * getDelRows lists. Rows are matched to results by comparing the entity "id" string with the
 * result's primary keys.
 */
package kd.hr.homs.formplugin.web.impo.importdata;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.formplugin.web.impo.MultiSheetImportHelper;

public class MultiEntityCallOp {
    private static final Log LOG = LogFactory.getLog(MultiEntityCallOp.class);

    /**
     * importLoggerMap is keyed by each row's main entity. func performs the actual operation and
     * returns its results, and rowDataList supplies the rows used to map those results back.
     */
    public static void callOpSave(Map<String, ImportLogger> importLoggerMap,
                                  Function<OperationServiceImpl, List<OperationResult>> func,
                                  List<MultiSheetRowData> rowDataList) {

        // Besides the emptiness check, this sets mergesplitstatus on the row entities. The array
        // itself is not passed to func.
        DynamicObject[] opEntityArr = convertDy(rowDataList);

        // With no row carrying an entity, func is never called and nothing is logged.
        if (opEntityArr.length == 0) {
            return;
        }

        OperationResult localOperationResult = new OperationResult();
        List<Object> pkList = Lists.newArrayList();
        List<String> rowlessMessages = Lists.newArrayList();
        String saveExceptionMsg = ResManager.loadKDString("数据库保存数据异常", "MultiEntityCallOp_0", "odc-homs-formplugin", new Object[0]);
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            List<OperationResult> operationResultList = func.apply(opImpl);

            // Per-row errors are logged here even when the overall outcome is later reported as
            // failed.
            operationResultList.forEach(operationResult -> {
                pkList.addAll(operationResult.getSuccessPkIds());
                rowlessMessages.addAll(logOpFaileInfo(operationResult, importLoggerMap, rowDataList));
            });

            // Failures without detailed error info, and errors of no row, are reported as a single
            // message against all rows; otherwise successful rows are marked.
            List<String> failedMessages = operationResultList.stream().filter(operationResult -> !operationResult.isSuccess()).filter(operationResult -> CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())).map(AbstractOperationResult::getMessage).collect(Collectors.toList());
            // For example, one result failing with message "X" and no error details, plus one
            // error with message "Y" whose id matches no row, gives "X;Y" logged against all rows.
            failedMessages.addAll(rowlessMessages);
            if (CollectionUtil.isNotEmpty(failedMessages)) {
                String messages = String.join(";", failedMessages);
                MultiSheetImportHelper.logOpFailedInfo(saveExceptionMsg, messages, importLoggerMap, rowDataList);
            } else {
                // 记录成功的日志
                logOpSuccessInfo(pkList, importLoggerMap, rowDataList);
            }
        } catch (Exception exception) {
            // Any exception, including one thrown by func, has its message reported against all
            // rows.
            LOG.error("MultiEntityCallOp.callOpSave() exception: ", exception);
            LOG.error(exception);
            MultiSheetImportHelper.logOpFailedInfo(saveExceptionMsg, exception.getMessage(), importLoggerMap, rowDataList);
            localOperationResult.setSuccess(false);
        }
    }

    /**
     * Rows without an entity are skipped. Entities that have a mergesplitstatus property get it
     * set to "2" before the operation.
     */
    private static DynamicObject[] convertDy(List<MultiSheetRowData> rowDataList) {
        DynamicObject[] dynamicObjects = rowDataList.stream()
                .filter(rowData -> Objects.nonNull(rowData.getOpEntity()))
                .map(MultiSheetRowData::getOpEntity)
                .toArray(DynamicObject[]::new);

        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.containsProperty("mergesplitstatus")) {
                // 将 mergesplitstatus 直接置为 2
                dynamicObject.set("mergesplitstatus","2");
            }
        }
        return dynamicObjects;
    }

    /**
     * Maps each error to its row through the entity id; the messages of errors whose id matches
     * no row are returned.
     */
    private static List<String> logOpFaileInfo(OperationResult op, Map<String, ImportLogger> importLoggerMap, List<MultiSheetRowData> rowDataList) {
        List<String> rowlessMessages = Lists.newArrayList();
        List<IOperateInfo> operateInfos = op.getAllErrorOrValidateInfo();
        for (IOperateInfo info : operateInfos) {
            // pk 是数据对应的 id
            String pkId = String.valueOf(info.getPkValue());

            // Only the first row with a matching id is used.
            MultiSheetRowData mulRowData = rowDataList.stream()
                    .filter(rowData -> HRStringUtils.equals(rowData.getOpEntity().getString("id"), pkId))
                    .findFirst()
                    .orElse(null);
            if (mulRowData == null) {
                rowlessMessages.add(info.getMessage());
                continue;
            }

            // Writes the message against the matching row's number, in the logger of that row's
            // main entity.
            ImportLogger importLogger = importLoggerMap.get(mulRowData.getMainEntity());
            importLogger.log(mulRowData.getRownum(), String.join(";", info.getMessage()));
        }
        return rowlessMessages;
    }

    /**
     * Called only when no failure without row detail and no unmatched error occurred.
     */
    private static void logOpSuccessInfo(List<Object> pkList, Map<String, ImportLogger> importLoggerMap, List<MultiSheetRowData> rowDataList) {
        // 有可能错误和正常同时出现
        if (CollectionUtil.isNotEmpty(pkList)) {
            int size = pkList.size();

            for (int i = 0; i < size; i++) {
                // Each primary key must parse as a long. Its string form is then compared with
                // each row entity's id.
                long pkId = Long.parseLong(pkList.get(i).toString());

                rowDataList.stream()
                        .filter(rowData -> HRStringUtils.equals(rowData.getOpEntity().getString("id"), String.valueOf(pkId)))
                        .findAny()
                        .ifPresent(rowData -> {
                            ImportBillData row = rowData.getBillData();
                            int startindex = row.getStartIndex();
                            int endindex = row.getEndIndex();
                            ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
                            // For example, a row spanning start index 5 and end index 7 adds {5,
                            // 7} once. A second matching key for the same span does not add it
                            // again.
                            long count = importLogger.getDelRows().stream().filter(ints -> ints[0] == startindex && ints[1] == endindex).count();
                            if (count == 0) {
                                importLogger.getDelRows().add(new int[] {startindex, endindex});
                            }
                        });
            }
        }
    }
}

/*
 * Validates one imported row of a merge-org change by running the shared checks in a fixed order.
 * The order is the org check for the merge type, base data against business unit, change info, and
 * the merge-specific check. The list returned by the first check serves as the accumulator that
 * every later result is appended to. Extension validators registered for the merge scene then add
 * their own results before the combined list is returned.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.List;

import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.BatchExtendValidator;

/**
 * 合并行政组织导入数据校验器
 *
 */
public class MergeOrgImportValidator implements IValidator<ImportValidationModel> {

    private ImportCommonValidator importCommonValidator;
    private List<BatchExtendValidator> batchExtendValidators;

    public MergeOrgImportValidator(ImportCommonValidator importCommonValidator, List<BatchExtendValidator> batchExtendValidators) {
        this.importCommonValidator = importCommonValidator;
        this.batchExtendValidators = batchExtendValidators;
    }

    @Override
    public List<CalibratorBean> validate(ImportValidationModel importValidationModel, Object... args) {

        // The list from validateOrg is appended to by every later step, so it has to be
        // modifiable.
        List<CalibratorBean> calibratorBeanList = importCommonValidator.validateOrg(importValidationModel, ImportConstants.CHANGE_TYPE_MERGE);

        calibratorBeanList.addAll(importCommonValidator.baseDataWithBuCheck(importValidationModel));

        calibratorBeanList.addAll(importCommonValidator.validateChangeInfo(importValidationModel, ImportConstants.CHANGE_TYPE_MERGE));

        calibratorBeanList.addAll(importCommonValidator.doMergeOrgCheck(importValidationModel));

        // Extension validators run last and see the list already filled by the common checks.
        executeExtendValidator(importValidationModel, batchExtendValidators, calibratorBeanList, BatchExtendValidator.MERGE_SCENE);
        return calibratorBeanList;
    }

}

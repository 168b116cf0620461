/*
 * Validates one imported row of an organization split and collects all problems as CalibratorBean
 * entries. It runs a shorter chain than the other change types: the organization, base-data,
 * change-info and split-specific checks from ImportCommonValidator, then the extension validators
 * with the split scene code. Non-null, name, number, date and length checks are not run here.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.List;

import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.BatchExtendValidator;

/**
 * 组织拆分导入校验器
 */
public class SplitOrgImportValidator implements IValidator<ImportValidationModel> {

    private ImportCommonValidator importCommonValidator;

    private List<BatchExtendValidator> batchExtendValidators;

    public SplitOrgImportValidator(final ImportCommonValidator importCommonValidator,
        List<BatchExtendValidator> batchExtendValidators) {
        this.importCommonValidator = importCommonValidator;
        this.batchExtendValidators = batchExtendValidators;
    }

    /**
     * Each check's results are appended, in the order written, to the list from validateOrg.
     */
    @Override
    public List<CalibratorBean> validate(final ImportValidationModel importValidationModel, final Object... args) {
        // 行政组织校验
        List<CalibratorBean> calibratorBeanList = importCommonValidator.validateOrg(importValidationModel, ImportConstants.CHANGE_TYPE_SPLIT);
        // 基础数据存在性校验
        calibratorBeanList.addAll(importCommonValidator.baseDataWithBuCheck(importValidationModel));
        // 变更信息校验
        calibratorBeanList.addAll(importCommonValidator.validateChangeInfo(importValidationModel, ImportConstants.CHANGE_TYPE_SPLIT));
        // 组织拆分校验
        calibratorBeanList.addAll(importCommonValidator.doSplitOrgCheck(importValidationModel));
        // 扩展校验器
        executeExtendValidator(importValidationModel, batchExtendValidators, calibratorBeanList, BatchExtendValidator.SPLIT_SCENE);
        return calibratorBeanList;
    }
}

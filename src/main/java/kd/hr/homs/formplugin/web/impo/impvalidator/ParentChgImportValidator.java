/*
 * Validates one imported row of an organization parent-change batch and returns every problem as
 * CalibratorBean entries. It reuses the shared ImportCommonValidator in a fixed order. Unlike the
 * information-change validator, it hands the parent check to the common doParentOrgCheck with the
 * parent-change type and adds a cooperation-relation loop check, with no root-type check.
 * Extension validators run last with the parent-change scene code.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.Arrays;
import java.util.List;

import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.BatchExtendValidator;

/**
 * 组织变更 - 上级组织变更导入校验器
 */
public class ParentChgImportValidator implements IValidator<ImportValidationModel> {

    private ImportCommonValidator importCommonValidator;

    private List<BatchExtendValidator> batchExtendValidators;

    public ParentChgImportValidator(final ImportCommonValidator importCommonValidator,
        List<BatchExtendValidator> batchExtendValidators) {
        this.importCommonValidator = importCommonValidator;
        this.batchExtendValidators = batchExtendValidators;
    }

    /**
     * No check short-circuits; each result is appended to the list returned by validateOrg, so one
     * row can report several problems at once. The parent-change type is passed to validateOrg,
     * doParentOrgCheck and validateChangeInfo so the common checks apply parent-change rules.
     */
    @Override
    public List<CalibratorBean> validate(final ImportValidationModel importValidationModel,
        final Object... args) {
        // 行政组织校验
        List<CalibratorBean> calibratorBeanList = importCommonValidator.validateOrg(importValidationModel, ImportConstants.CHANGE_TYPE_PARENT);
        // 非空字段校验
        calibratorBeanList.addAll(importCommonValidator.validateNotNullableProp(ImportValidationModel.rowData.get(),
            Arrays.asList("name", "number", "adminorgtype", "adminorg", "parentorg")));
        // 基础数据存在性校验
        calibratorBeanList.addAll(importCommonValidator.baseDataWithBuCheck(importValidationModel));
        // 组织名称和组织编号是否存在重复校验
        calibratorBeanList.addAll(importCommonValidator.orgNameAndNumberCheck(importValidationModel));
        // 上级组织校验
        calibratorBeanList.addAll(importCommonValidator.doParentOrgCheck(importValidationModel, ImportConstants.CHANGE_TYPE_PARENT));
        // 成立日期校验
        calibratorBeanList.addAll(importCommonValidator.validateEstablishmentDate(importValidationModel));
        // 协作关系循环校验
        calibratorBeanList.addAll(importCommonValidator.validateCoopRelLoop(importValidationModel));
        // 组织四层模型校验
        calibratorBeanList.addAll(importCommonValidator.validateOrg4LayerModel(importValidationModel));
        // 变更信息校验
        calibratorBeanList.addAll(importCommonValidator.validateChangeInfo(importValidationModel, ImportConstants.CHANGE_TYPE_PARENT));
        // 公司地区城市校验
        calibratorBeanList.addAll(importCommonValidator.validateCompanyAreaCity(importValidationModel));
        // 索引校验
        calibratorBeanList.addAll(importCommonValidator.validateIndex());
        // 字段长度校验
        calibratorBeanList.addAll(
            importCommonValidator.validateFiledTextLength(ImportCommonValidator.getTextLenNeedCheckProps()));
        // 扩展校验器
        executeExtendValidator(importValidationModel, batchExtendValidators, calibratorBeanList, BatchExtendValidator.PARENT_SCENE);
        // Empty when no check found a problem for the row.
        return calibratorBeanList;
    }

}

/*
 * Validates one imported row of an organization information-change batch and returns every problem
 * it finds as CalibratorBean entries. The shared ImportCommonValidator runs the common checks in a
 * fixed order, and each result list is appended to the one returned by the first check. Two local
 * checks follow: the imported parent must equal the parent stored for the organization, and an
 * organization with no stored parent must have a company-group type. The row being checked is read
 * from the static ImportValidationModel.rowData holder, and stored organization records come from
 * the model's curBatchChgOrgInfoInDB map, keyed by organization id. Extension validators run last
 * with the information-change scene code.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.BatchExtendValidator;

/**
 * 组织变更 - 信息变更导入校验器
 */
public class OrgInfoChgImportValidator implements IValidator<ImportValidationModel>{

    private ImportCommonValidator importCommonValidator;

    /**
     * Extra validators passed to executeExtendValidator together with
     * BatchExtendValidator.INFO_SCENE at the end of validate.
     */
    private List<BatchExtendValidator> batchExtendValidators;

    public OrgInfoChgImportValidator(final ImportCommonValidator importCommonValidator,
        List<BatchExtendValidator> batchExtendValidators) {
        this.importCommonValidator = importCommonValidator;
        this.batchExtendValidators = batchExtendValidators;
    }

    /**
     * Checks run in the order written and none stops early, so one row can collect errors from
     * several checks. The list returned by validateOrg is extended in place by every later addAll,
     * so it has to be mutable.
     */
    @Override
    public List<CalibratorBean> validate(final ImportValidationModel importValidationModel,
        final Object... args) {
        // 行政组织校验
        List<CalibratorBean> calibratorBeanList = importCommonValidator.validateOrg(importValidationModel, ImportConstants.CHANGE_TYPE_INFO);
        // 非空字段校验
        calibratorBeanList.addAll(importCommonValidator.validateNotNullableProp(ImportValidationModel.rowData.get(),
            Arrays.asList("name", "number", "adminorgtype", "adminorg", "parentorg")));
        // 基础数据存在性校验
        calibratorBeanList.addAll(importCommonValidator.baseDataWithBuCheck(importValidationModel));
        // 组织名称和组织编号是否存在重复校验
        calibratorBeanList.addAll(importCommonValidator.orgNameAndNumberCheck(importValidationModel));
        // 成立日期校验
        calibratorBeanList.addAll(importCommonValidator.validateEstablishmentDate(importValidationModel));
        // 组织四层模型校验
        calibratorBeanList.addAll(importCommonValidator.validateOrg4LayerModel(importValidationModel));
        // 变更信息校验
        calibratorBeanList.addAll(importCommonValidator.validateChangeInfo(importValidationModel,
                ImportConstants.CHANGE_TYPE_INFO));
        // 公司地区城市校验
        calibratorBeanList.addAll(importCommonValidator.validateCompanyAreaCity(importValidationModel));
        // 索引校验
        calibratorBeanList.addAll(importCommonValidator.validateIndex());
        // 字段长度校验
        calibratorBeanList.addAll(
            importCommonValidator.validateFiledTextLength(ImportCommonValidator.getTextLenNeedCheckProps()));
        // 上级组织校验
        calibratorBeanList.addAll(doParentOrgCheck(importValidationModel));
        // 根组织类型校验
        calibratorBeanList.addAll(doRootOrgTypeCheck(importValidationModel));
        // 扩展校验器
        executeExtendValidator(importValidationModel, batchExtendValidators, calibratorBeanList, BatchExtendValidator.INFO_SCENE);
        // An empty list means no check reported a problem for this row.
        return calibratorBeanList;
    }

    /**
     * 信息变更不允许调整上级组织：导入的上级组织必须与当前组织原上级组织一致
     * @param importValidationModel
     * @return
     */
    private List<CalibratorBean> doParentOrgCheck(final ImportValidationModel importValidationModel){
        // Parent organization as entered in the imported row; when it is absent there is nothing
        // to compare and no error is added.
        DynamicObject parentOrg = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("parentorg");
        // Capacity 1 because this check reports at most one message.
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        if (parentOrg != null) {
            long parentOrgId = parentOrg.getLong("id");
            DynamicObject curOrg = ImportValidationModel.rowData.get().getOpEntity().getDynamicObject("adminorg");
            if (curOrg != null) {
                // Looks up the organization's stored record in the batch map and reads its current
                // parent id. For example, imported parent 200 against stored parent 100 adds the
                // error, while 100 against 100 adds none.
                long oldParentOrgId = importValidationModel.curBatchChgOrgInfoInDB.get(curOrg.getLong("id")).getLong("parentorg.id");
                if (parentOrgId != oldParentOrgId) {
                    errorList.add(
                        new CalibratorBean("OrgInfoChgImportValidator_1", ResManager.loadKDString("变更信息不允许调整上级行政组织", "OrgInfoChgImportValidator_1", "odc-homs-formplugin")));
                }
            }
        }
        return errorList;
    }

    /**
     * 根组织的行政组织类型校验
     */
    private List<CalibratorBean> doRootOrgTypeCheck(final ImportValidationModel importValidationModel){
        DynamicObject opEntity = ImportValidationModel.rowData.get().getOpEntity();
        List<CalibratorBean> errorList = Lists.newArrayListWithCapacity(1);
        // An organization id of 0 means there is no organization to check, so no error is added.
        long orgID = opEntity.getLong("adminorg.id");
        if (orgID != 0) {
            DynamicObject dynamicObject = importValidationModel.curBatchChgOrgInfoInDB.get(orgID);
            // A stored record whose parentorg is null is treated as a root organization;
            // organizations missing from the map are skipped.
            if (dynamicObject != null && dynamicObject.getString("parentorg") == null) {
                Long orgTypeId = opEntity.getLong("adminorgtype.id");
                // For a root, the imported organization type id must be in LEVEL4_COMPANY_GROPU;
                // the message names the allowed type through
                // OrgBatchBillCheckHelper.groupCompanyStr().
                if(!OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU.contains(orgTypeId)){
                    errorList.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_11",
                        ResManager.loadKDString("根组织的行政组织类型只能为“%s”",
                            "OrgChgFeasibleCheckServiceImpl_11", "odc-homs-business"),
                        OrgBatchBillCheckHelper.groupCompanyStr()));
                }
            }
        }
        return errorList;
    }
    
}

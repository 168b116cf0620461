/*
 * Validates one imported row that adds a new admin org and collects every problem found into one
 * list. It starts from the required-field check on the row read from ImportValidationModel's
 * thread-local. A blank number is accepted only when a code rule exists for haos_adminorghr with
 * the row's data and the import org. It then appends, in order, the base data, name and number,
 * parent org, cooperation loop, establishment date, layer model, change info, company area and
 * city, index and text length checks. Extension validators for the add scene append last.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.common.constants.impo.ImportConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.importdata.MultiSheetRowData;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.BatchExtendValidator;

/**
 * 新增行政组织数据校验
 *
 */
public class OrgAddImportValidator implements IValidator<ImportValidationModel> {

    private ImportCommonValidator importCommonValidator;
    private List<BatchExtendValidator> batchExtendValidators;

    public OrgAddImportValidator(ImportCommonValidator importCommonValidator, List<BatchExtendValidator> batchExtendValidators) {
        this.importCommonValidator = importCommonValidator;
        this.batchExtendValidators = batchExtendValidators;
    }

    @Override
    public List<CalibratorBean> validate(ImportValidationModel importValidationModel, Object... args) {

        // Set by ImportValidationService for the row being processed on this thread; calling this
        // outside that loop yields whatever the thread-local holds.
        MultiSheetRowData curRowData = ImportValidationModel.rowData.get();
        // The required-field result becomes the accumulator for every later check, so it has to be
        // modifiable.
        List<CalibratorBean> calibratorBeanList = this.importCommonValidator.validateNotNullableProp(curRowData, Arrays.asList("name", "number", "adminorgtype", "establishmentdate", "adminorg", "parentorg"));

        // 编号为空且不存在编码规则时，提示编号必填
        DynamicObject opEntity = curRowData.getOpEntity();
        String orgNumber = opEntity.getString("number");

        if (HRStringUtils.isEmpty(orgNumber)) {
            DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(opEntity);
            // A code rule is looked up for the hr form of the org built from this row, scoped to
            // the import org id. When one exists, the empty number raises no error here.
            boolean cudeRule = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy, String.valueOf(importValidationModel.getOrg()));
            if (!cudeRule) {
                // The property's display name in the current locale fills the %s placeholder, so
                // the message names the field as the user sees it.
                String displayName = ((IDataEntityProperty) opEntity.getDynamicObjectType()
                        .getProperties()
                        .get("number"))
                        .getDisplayName()
                        .getLocaleValue();
                calibratorBeanList.add(new CalibratorBean("OrgAddImportValidator_0",
                        ResManager.loadKDString("数据行有必填项未填写：%s", "OrgAddImportValidator_0", "odc-homs-formplugin", new Object[0]),
                        new Object[]{displayName}));
            }
        }

        // The checks below run regardless of earlier failures, so one row can collect several
        // messages.
        calibratorBeanList.addAll(this.importCommonValidator.baseDataWithBuCheck(importValidationModel));

        calibratorBeanList.addAll(this.importCommonValidator.orgNameAndNumberCheck(importValidationModel));

        // 行政组织的上级行政组织校验
        calibratorBeanList.addAll(importCommonValidator.doParentOrgCheck(importValidationModel, ImportConstants.CHANGE_TYPE_ADD_NEW));

        // 校验协作关系成环
        calibratorBeanList.addAll(importCommonValidator.validateCoopRelLoop(importValidationModel));

        // 成立日期检查
        calibratorBeanList.addAll(importCommonValidator.validateEstablishmentDate(importValidationModel));

        // 分层模型校验
        calibratorBeanList.addAll(this.importCommonValidator.validateOrg4LayerModel(importValidationModel));

        // 变更信息校验
        calibratorBeanList.addAll(importCommonValidator.validateChangeInfo(importValidationModel, ImportConstants.CHANGE_TYPE_ADD_NEW));

        calibratorBeanList.addAll(this.importCommonValidator.validateCompanyAreaCity(importValidationModel));

        // 序号校验
        calibratorBeanList.addAll(this.importCommonValidator.validateIndex());

        //文本长度校验
        calibratorBeanList.addAll(importCommonValidator.validateFiledTextLength(ImportCommonValidator.getTextLenNeedCheckProps()));

        // Extension validators for the add scene see the list already filled by every common
        // check.
        executeExtendValidator(importValidationModel, batchExtendValidators, calibratorBeanList, BatchExtendValidator.ADD_SCENE);
        return calibratorBeanList;
    }
}

/*
 * Contract for import validators: validate returns a list of CalibratorBean failures for a model
 * of type T, and a default method appends the results of extension validators.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator;

import java.util.List;

import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.impvalidator.ext.BatchExtendValidator;

public interface IValidator<T> {
    public List<CalibratorBean> validate(T t, Object... objects);


    /**
     * Calls each extension in list order with the same model and scene, and adds each non-null
     * result to the caller's list in place.
     */
    default void executeExtendValidator(ImportValidationModel importValidationModel, List<BatchExtendValidator> batchExtendValidators, List<CalibratorBean> calibratorBeanList, Long sceneType) {
        for(BatchExtendValidator validator :batchExtendValidators){
            List<CalibratorBean> calibratorBeans = validator.extendValid(importValidationModel, sceneType);
            if(calibratorBeans != null) {
                calibratorBeanList.addAll(calibratorBeans);
            }
        }
    }
}

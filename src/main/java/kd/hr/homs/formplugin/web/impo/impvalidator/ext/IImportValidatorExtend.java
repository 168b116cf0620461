/*
 * Contract for a provider of batch extension validators, declaring a constant extension-point key
 * string.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator.ext;

import java.util.List;

/**
 * 扩展校验器提供者
 */
public interface IImportValidatorExtend {

    String EXT_BATCH_VALIDATOR = "kd.hr.homs.formplugin.web.impo.impvalidator.ext.importvalid";

    List<BatchExtendValidator> getExtendValidator();


}

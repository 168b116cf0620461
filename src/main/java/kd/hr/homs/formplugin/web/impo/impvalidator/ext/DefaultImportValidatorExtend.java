/*
 * Default provider that returns null instead of a list, so it supplies no batch extension
 * validators.
 */
package kd.hr.homs.formplugin.web.impo.impvalidator.ext;

import java.util.List;

/**
 * 批量导入 - 默认扩展提供者
 */
public class DefaultImportValidatorExtend implements IImportValidatorExtend {
    @Override
    public List<BatchExtendValidator> getExtendValidator() {
        return null;
    }
}

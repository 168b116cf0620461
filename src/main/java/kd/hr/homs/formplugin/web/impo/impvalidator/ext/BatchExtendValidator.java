package kd.hr.homs.formplugin.web.impo.impvalidator.ext;

import java.util.List;

import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.formplugin.web.impo.impvalidator.ImportValidationModel;

/**
 * 组织批量变更导入-批量扩展校验器
 */
public interface BatchExtendValidator {

    /**
     * 新增组织/新增子组织场景
     */
    Long ADD_SCENE = 1010L;
    /**
     * 信息变更场景
     */
    Long INFO_SCENE = 1020L;
    /**
     * 上级组织变更场景
     */
    Long PARENT_SCENE = 1030L;
    /**
     * 撤销场景
     */
    Long DISABLE_SCENE = 1040L;
    /**
     * 组织合并场景
     */
    Long MERGE_SCENE = 1080L;
    /**
     * 组织拆分场景
     */
    Long SPLIT_SCENE = 1090L;

    /**
     * 扩展校验
     *
     * @param importValidationModel
     * @param scene 扩展校验器的作用场景
     * @return 校验信息
     */
    List<CalibratorBean> extendValid(ImportValidationModel importValidationModel, Long scene);
}

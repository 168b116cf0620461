package kd.hr.homs.business.service.position;

import java.util.Map;
import java.util.function.Predicate;

/**
 * 岗位校验服务
 */
public interface IPositionValidateService {

    /**
     * 新增岗位时是否先弹出岗位模板选择框。
     * 断言的参数为行政组织所属组织的系统参数（openpositiontpl、radiogroupfield 等）；传入空参数时按行政组织的组织查询并填入。
     *
     * @param adminorgId 行政组织ID
     * @return 为真时弹出岗位模板选择框，否则直接打开岗位单据
     */
    Predicate<Map<String, Object>> openDialogOrPositionBill(Long adminorgId);
}

package kd.hr.homs.business.service.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 组织管理的系统参数（按体系管理组织）。
 */
public final class SystemParamHelper {

    private SystemParamHelper() {
    }

    /**
     * 停用行政组织时是否允许其下存在启用中的岗位。
     */
    public static boolean getAllowEnabledPosition(Long buOrgId) {
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameter("homs", buOrgId).get("allowenabledposition"));
    }

    /**
     * 是否允许在待停用的行政组织下新增或调入组织。
     */
    public static boolean getAllowTobeDisableChg(Long buOrgId) {
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameter("homs", buOrgId).get("allowtobedisablechg"));
    }
}

/*
 * Reads boolean application parameters of the homs app, one organization at a time, through the
 * platform's cached parameter loader. Each public getter is one parameter key passed to the shared
 * private getBoolean. The batch form loops over a set of organizations and loads the parameters
 * once for each.
 */
package kd.hr.homs.business.service.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 组织管理（homs）的系统参数，按组织体系管理组织读取；未设置的参数为否。
 */
public class SystemParamHelper {

    private static final String APP_ID = "homs";

    private SystemParamHelper() {
    }

    /**
     * 是否允许在待停用组织下新增组织、调整到待停用组织下
     */
    public static boolean getAllowTobeDisableChg(Long buOrgId) {
        return getBoolean(buOrgId, "allowtobedisablechg");
    }

    /**
     * 组织下存在在职人员时是否允许停用
     */
    public static boolean getAllowPersonOnPosDisableParameter(Long buOrgId) {
        return getBoolean(buOrgId, "allowpersononposdisable");
    }

    /**
     * 组织下存在启用的岗位时是否允许停用
     */
    public static boolean getAllowEnabledPosition(Long buOrgId) {
        return getBoolean(buOrgId, "allowenabledposition");
    }

    /**
     * 组织结构图是否显示全部协作组织（含无权限的）
     */
    public static boolean getChartAllCooperationOrgParameter() {
        // A null organization id is passed, so this reads the parameter without an organization
        // scope.
        return getBoolean(null, "chartallcooperationorg");
    }

    /**
     * 各组织体系管理组织的一个参数
     */
    public static Map<Long, Boolean> getBatchOrgParameter(Set<Long> buOrgIds, String key) {
        Map<Long, Boolean> result = new HashMap<>();
        // One cache load per organization; the input is a Set, so every key in the result appears
        // once.
        buOrgIds.forEach(buOrgId -> result.put(buOrgId, getBoolean(buOrgId, key)));
        return result;
    }

    private static boolean getBoolean(Long buOrgId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(APP_ID);
        appParam.setOrgId(buOrgId);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // Only a real Boolean TRUE counts. A missing key, a null, or a non-Boolean value such as
        // the string "true" all give false.
        return Boolean.TRUE.equals(params.get(key));
    }
}

// Stand-in for the position module's system parameters (vendor module): the data file's "param"
// section holds the parameters of each org by its id, {"ORGID": {"name": value, ...}}.
package kd.hrmp.hbpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public final class SystemParamHelper {

    private SystemParamHelper() {
    }

    /** The parameters of each org that has any, by the org id as text. */
    public static Map<String, Map<String, Object>> getBatchParameter(List<Long> orgIds) {
        JSONObject params = Store.section("param");
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            JSONObject org = params == null ? null : params.getJSONObject(String.valueOf(orgId));
            if (org != null) {
                result.put(String.valueOf(orgId), new HashMap<>(org));
            }
        }
        return result;
    }
}

// Stand-in for the platform's system parameter service. The data file's "param" section holds
// the parameters: {"key": value, ...} for every org, and {"<org id>": {"key": value}} for one.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** The parameters of the app for the org. */
    public static Map<String, Object> loadAppParameter(String appId, Long orgId) {
        Map<String, Object> params = new HashMap<>();
        JSONObject section = Store.section("param");
        if (section != null) {
            section.forEach((key, value) -> {
                if (!(value instanceof JSONObject)) {
                    params.put(key, value);
                }
            });
            JSONObject own = section.getJSONObject(String.valueOf(orgId));
            if (own != null) {
                params.putAll(own);
            }
        }
        return params;
    }
}

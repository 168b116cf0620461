// Stand-in for the platform's system-parameter service: the parameters are the data file's
// "param" section {"key": value, ...}, the same for every app and org.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        JSONObject params = Store.section("param");
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }
}

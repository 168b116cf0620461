// Stand-in for the HR org service's permission helper (vendor module): the custom parameter of a
// permission query limited to one structure project.
package kd.hr.haos.business.util;

import java.util.HashMap;
import java.util.Map;

public final class HAOSPermUtils {

    private HAOSPermUtils() {
    }

    public static Map<String, Object> getStructProjectCustomInParam(String propKey, Long structProjectId) {
        Map<String, Object> param = new HashMap<>();
        param.put("propKey", propKey);
        param.put("structProjectId", structProjectId);
        return param;
    }
}

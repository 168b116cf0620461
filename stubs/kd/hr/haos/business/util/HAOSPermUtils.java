// Stand-in for the HR org service's permission helper (vendor module): the custom argument that
// limits a permission query to one structure project.
package kd.hr.haos.business.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HAOSPermUtils {

    private HAOSPermUtils() {
    }

    public static Map<String, Object> getStructProjectCustomInParam(String propKey, Long structProjectId) {
        Map<String, Object> param = new HashMap<>();
        param.put("hr_dataperm_structprojectid_prop_" + propKey, Collections.singletonList(structProjectId));
        return param;
    }
}

// Stand-in for the HR base platform's permission helper of forms (vendor module): the app a form
// was opened from, given by its custom param "appid" (none: null).
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;

public final class HRPermUtil {

    private HRPermUtil() {
    }

    public static String getAppIdFromShowParam(FormShowParameter parameter) {
        Object appId = parameter == null ? null : parameter.getCustomParam("appid");
        return appId == null ? null : appId.toString();
    }
}

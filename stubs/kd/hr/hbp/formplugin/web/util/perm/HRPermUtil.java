// Stand-in for the HR base platform's permission helper of forms (vendor module).
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;

public final class HRPermUtil {

    private HRPermUtil() {
    }

    /** The app a form was opened from. */
    public static String getAppIdFromShowParam(FormShowParameter showParameter) {
        return showParameter.getAppId();
    }
}

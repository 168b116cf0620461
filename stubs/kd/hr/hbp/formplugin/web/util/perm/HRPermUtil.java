// Stand-in for the HR base platform's permission helper (vendor module): the app a form was opened in.
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;

public final class HRPermUtil {

    private HRPermUtil() {
    }

    public static String getAppIdFromShowParam(FormShowParameter showParameter) {
        return showParameter.getAppId();
    }
}

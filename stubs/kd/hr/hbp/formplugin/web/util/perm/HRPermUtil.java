// Stand-in for the HR base platform's permission helper of forms (vendor module): the entry app of
// a form is its "appId" custom param, else the app of the form (of the listed entity for a list).
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public final class HRPermUtil {

    private HRPermUtil() {
    }

    public static String getAppIdFromShowParam(FormShowParameter parameter) {
        Object appId = parameter.getCustomParam("appId");
        String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                : parameter.getFormId();
        return appId != null ? appId.toString() : BizAppServiceHelp.getAppIdByFormNum(formId);
    }
}

// Stand-in for the HR org service's calls to the HR common service (vendor module).
package kd.hr.haos.business.rpc;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public final class HRCSRPCServiceHelper {

    private HRCSRPCServiceHelper() {
    }

    /** The prompt texts configured for a form's control. */
    @SuppressWarnings("unchecked")
    public static List<String> queryPromptForString(IFormView view, String entity, String key) {
        return (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString",
                new Object[] {entity, key, view.getModel().getDataEntity()});
    }
}

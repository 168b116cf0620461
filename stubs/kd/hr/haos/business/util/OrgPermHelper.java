// Stand-in for the HR org service's permission helper (vendor module): the orgs the user may
// manage in HR, from the platform's permission service.
package kd.hr.haos.business.util;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class OrgPermHelper {

    private OrgPermHelper() {
    }

    public static HasPermOrgResult getHRPermOrg() {
        return getHRPermOrg("haos_adminorgdetail");
    }

    public static HasPermOrgResult getHRPermOrg(boolean includeSub) {
        return getHRPermOrg();
    }

    public static HasPermOrgResult getHRPermOrg(String entityNumber) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10", "homs",
                entityNumber, "47150e89000000ac", true);
    }
}

// Stand-in for the HR org service's root helper (vendor module): the root admin org is the
// platform's root org (an admin org's boid is its platform org id).
package kd.hr.haos.common.util;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class PlatformRootUtils {

    private PlatformRootUtils() {
    }

    public static Long getLongRootIdOfPlatform() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}

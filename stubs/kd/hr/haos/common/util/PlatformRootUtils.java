// Stand-in for the HR org service's platform-root helper (vendor module): the admin org of the
// platform's root org, which has the root org's id.
package kd.hr.haos.common.util;

import kd.bos.org.api.IOrgService;
import kd.bos.service.ServiceFactory;

public final class PlatformRootUtils {

    private PlatformRootUtils() {
    }

    public static Long getLongRootIdOfPlatform() {
        return ServiceFactory.getService(IOrgService.class).getRootOrgId();
    }
}

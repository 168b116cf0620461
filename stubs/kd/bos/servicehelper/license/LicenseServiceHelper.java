// Stand-in for the platform's licence service. No licence server is had here: every check is
// refused and no licence term is known.
package kd.bos.servicehelper.license;

import java.util.Date;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** Whether the app's licence is in force: never here. */
    public static boolean checkLicense(String appId) {
        return false;
    }

    /** The end of the app's licence term: none is known here. */
    public static Date getLicenseExpireDate(String appId) {
        return null;
    }
}

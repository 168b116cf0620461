// Stand-in for the HR base platform's app id helper (vendor module): permissions of an entity are
// checked in the app it was opened from, this app (homs) when none is known.
package kd.hr.hbp.business.servicehelper;

public final class AppIdServiceHelper {

    private AppIdServiceHelper() {
    }

    public static String getPermAppId(String entryAppId, String entityNumber) {
        return entryAppId == null || entryAppId.isEmpty() ? "homs" : entryAppId;
    }
}

// Stand-in for the HR base platform's app helper (vendor module): permissions of an entity are
// held by the app it is entered from.
package kd.hr.hbp.business.servicehelper;

public final class AppIdServiceHelper {

    private AppIdServiceHelper() {
    }

    public static String getPermAppId(String entryAppId, String entityNumber) {
        return entryAppId;
    }
}

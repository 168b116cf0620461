// Stand-in for the HR base platform's permission app resolver (vendor module): the app the form
// was opened from, else the homs app.
package kd.hr.hbp.business.servicehelper;

public final class AppIdServiceHelper {

    private AppIdServiceHelper() {
    }

    public static String getPermAppId(String entryAppId, String entityNumber) {
        return entryAppId == null || entryAppId.isEmpty() ? "homs" : entryAppId;
    }
}

// Stand-in for the HR base platform's permission-app helper (vendor module): the app whose
// permissions apply is the entry app the form was opened from, else the app of the entity.
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public final class AppIdServiceHelper {

    private AppIdServiceHelper() {
    }

    public static String getPermAppId(String entryAppId, String entityNumber) {
        return entryAppId != null && !entryAppId.isEmpty() ? entryAppId : BizAppServiceHelp.getAppIdByFormNum(entityNumber);
    }
}

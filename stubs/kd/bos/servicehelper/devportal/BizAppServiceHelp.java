// Stand-in for the platform's business-app service: the app of a form is the app whose menu opens
// it (apps.json), else the app its number starts with ("homs_..." -> "homs").
package kd.bos.servicehelper.devportal;

import host.Metadata;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNumber) {
        String app = Metadata.appOfForm(formNumber);
        if (app == null && formNumber != null && formNumber.contains("_")) {
            app = formNumber.substring(0, formNumber.indexOf('_'));
        }
        return app;
    }
}

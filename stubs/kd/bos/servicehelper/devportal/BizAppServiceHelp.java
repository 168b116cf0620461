// Stand-in for the platform's developer-portal service: the app a form belongs to (this project's
// forms all belong to the homs app).
package kd.bos.servicehelper.devportal;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNumber) {
        // Fixed here; the platform looks up the form's own app.
        return "homs";
    }
}

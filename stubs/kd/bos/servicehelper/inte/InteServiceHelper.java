// Stand-in for the platform's internationalisation service: the user's date format.
package kd.bos.servicehelper.inte;

public final class InteServiceHelper {

    private InteServiceHelper() {
    }

    public static String getDateFormat(long userId) {
        // Fixed here; the platform reads the user's own setting.
        return "yyyy-MM-dd";
    }
}

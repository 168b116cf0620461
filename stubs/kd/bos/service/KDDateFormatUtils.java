// Stand-in for the platform's date formats of the current user: yyyy-MM-dd.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class KDDateFormatUtils {

    private KDDateFormatUtils() {
    }

    public static DateFormat getUserZoneDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}

// Stand-in for the HR org service's date helper (vendor module): the start of a day.
package kd.hr.haos.common.util;

import java.util.Calendar;
import java.util.Date;

public final class OrgDateTimeUtil {

    private OrgDateTimeUtil() {
    }

    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

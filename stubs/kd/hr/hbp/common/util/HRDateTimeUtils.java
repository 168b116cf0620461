// Stand-in for the HR base platform's date helper (vendor module): dates as the HR pages show and
// compare them, to the day.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static Date getNowDate() {
        return new Date();
    }

    /** yyyy-MM-dd */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** yyyy-MM-dd, with a time part when it has one. */
    public static Date parseDate(String text) throws ParseException {
        String value = text.trim().replace('T', ' ');
        return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
    }

    /** The date at midnight. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static boolean dayEquals(Date left, Date right) {
        return left != null && right != null && truncateDate(left).getTime() == truncateDate(right).getTime();
    }

    /** Whether the first date is on a later day than the second. */
    public static boolean dayAfter(Date date, Date than) {
        return truncateDate(date).after(truncateDate(than));
    }

    public static Date localDate2Date(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}

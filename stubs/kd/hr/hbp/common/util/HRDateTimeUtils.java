// Stand-in for the HR base platform's date helper (vendor module): parsing and formatting, the day
// of a date, and day comparisons.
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

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        return parseDate(text, text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(text.trim());
    }

    public static Date getNowDate() {
        return new Date();
    }

    /** yyyy-MM-dd */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date at the start of its day. */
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

    public static boolean dayEquals(Date date, Date other) {
        return date != null && other != null && truncateDate(date).getTime() == truncateDate(other).getTime();
    }

    public static Date localDate2Date(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Whether the day of the first date is before the day of the second. */
    public static boolean dayBefore(Date date, Date other) {
        return truncateDate(date).before(truncateDate(other));
    }

    /** Whether the day of the first date is after the day of the second. */
    public static boolean dayAfter(Date date, Date other) {
        return truncateDate(date).after(truncateDate(other));
    }
}

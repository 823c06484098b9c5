// Stand-in for the host platform's date helpers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static boolean dayEquals(Date a, Date b) {
        return day(a).equals(day(b));
    }

    /** Whether a's day is after b's day. */
    public static boolean dayAfter(Date a, Date b) {
        return day(a).isAfter(day(b));
    }

    /** The milliseconds from a to b. */
    public static long dateDiff(Date a, Date b) {
        return b.getTime() - a.getTime();
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}

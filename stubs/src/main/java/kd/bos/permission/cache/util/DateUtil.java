// Stand-in for the host platform's date conversions.
package kd.bos.permission.cache.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtil {
    public static LocalDate toLocalDate(String text) {
        return LocalDate.parse(text);
    }

    public static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}

/*
 * Converts a zone-less LocalDateTime to a java.util.Date instant by reading it in the JVM's
 * default time zone.
 */
package util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /**
     * LocalDateTime 转为系统时区的 Date
     */
    public static Date formatLocalDateTimeToDate(LocalDateTime localDateTime) {
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

}

// Stand-in for the host HR layer's date-time helpers.
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    /** today, without the time of day */
    public static Date getNowDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** a date as yyyy-MM-dd */
    public static String formatDate(Date date) {
        return date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}

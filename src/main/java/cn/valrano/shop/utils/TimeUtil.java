/*
 * Date helpers: one formats a time as a calendar day, and one tells whether the clock is within
 * the first DAY_BREAK_MINUTES after midnight.
 */
package cn.valrano.shop.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    /**
     * Minutes after midnight during which a new day's data is not asked for yet.
     */
    public static final int DAY_BREAK_MINUTES = 5;

    /**
     * @return the day of millis as yyyy-MM-dd, in the default time zone
     */
    public static String getDayTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    /**
     * @return whether now is in the first minutes of a day
     */
    public static boolean isDayBreak() {
        Calendar now = Calendar.getInstance();
        // True from 00:00:00 to 00:04:59 local time.
        return now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) < DAY_BREAK_MINUTES;
    }
}

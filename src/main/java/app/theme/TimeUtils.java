/*
 * Computes the last millisecond of today in the default time zone.
 */
package app.theme;

import android.icu.util.TimeZone;

import com.blankj.utilcode.constant.TimeConstants;

public class TimeUtils {
    public static long getEndOfDayMillis() {
        long now = System.currentTimeMillis();
        int timeZoneOffset = TimeZone.getDefault().getOffset(now);
        // Shift to local time, then floor to a whole day: at UTC+8 the offset is 28,800,000 ms,
        // and the result lands on 23:59:59.999 local time.
        long timeOfThisDay = (now + timeZoneOffset) / TimeConstants.DAY * TimeConstants.DAY;
        return timeOfThisDay - timeZoneOffset + TimeConstants.DAY - 1L;
    }
}

package app.theme;

import android.icu.util.TimeZone;

public class TimeUtils {
    public static long getEndOfDayMillis() {
        long timeOfThisDay = System.currentTimeMillis() / 86400000L * 86400000L;
        int timeZoneOffset = TimeZone.getDefault().getRawOffset();
        return timeOfThisDay - timeZoneOffset + 86400000L - 1L;
    }
}

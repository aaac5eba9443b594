package app.theme;

import android.icu.util.TimeZone;

public class TimeUtils {
    public static long getEndOfDayMillis() {
        long now = System.currentTimeMillis();
        int timeZoneOffset = TimeZone.getDefault().getOffset(now);
        long timeOfThisDay = (now + timeZoneOffset) / 86400000L * 86400000L;
        return timeOfThisDay - timeZoneOffset + 86400000L - 1L;
    }
}

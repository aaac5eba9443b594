/*
 * Process-wide tap filter: all callers share one last view id and one last time.
 */
package click;

import android.os.SystemClock;

/**
 * 防止同一个控件被快速重复点击
 */
public class ClickGuard {
    private static final long INTERVAL_MILLIS = 500;
    private static int lastViewId;
    private static long lastClickTime;

    public static boolean isFastClick(int viewId) {
        long now = SystemClock.elapsedRealtime();
        // A tap is fast when it has the same id within 500 ms of the previous call. The time is
        // updated even on a fast tap, so taps 300 ms apart stay blocked.
        boolean fast = viewId == lastViewId && now - lastClickTime < INTERVAL_MILLIS;
        lastViewId = viewId;
        lastClickTime = now;
        return fast;
    }
}

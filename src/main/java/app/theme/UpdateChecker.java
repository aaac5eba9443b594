/*
 * Runs app update checks against the theme server, either on demand with progress shown or at most
 * once per calendar day in the background. Both paths go through checkForUpdate, which builds the
 * query URL from the installed version code, the device serial and the system version. The daily
 * path saves today's date before checking and clears image caches when the check finishes.
 */
package app.theme;

import android.content.Context;

import app.update.UpdateManager;
import app.update.listener.UpdateListener;
import app.update.model.UpdateInfo;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UpdateChecker {
   /**
    * The query carries the current version code plus ThemeUtils' serial and system version;
    * showProgress is passed through to the update manager.
    */
   private static void checkForUpdate(Context context, boolean showProgress, UpdateListener callback) {
       int oldVersionCode = AppUtils.getAppVersionCode();
       UpdateManager.Builder builder = new UpdateManager.Builder(context);
       builder.setUrl("https://theme-server.example/tms/version/checkNewAndUpdate?version.oldVersionCode=" + oldVersionCode
                + "&download.deviceSerialNumber="
                + ThemeUtils.getDeviceSerial() + "&download.deviceSystemVersion="
                + ThemeUtils.getSystemVersion())
                .setEnabled(true).setShowProgress(showProgress).build()
                .check(callback);
   }

    public static void checkUpdateOncePerDay(Context context) {
        // A missing key yields SPUtils' default "", which never equals a date, so the first run
        // always checks.
        String lastCheckDay = SPUtils.getInstance().getString("last_day_of_check_update");

        // Days are compared as yyyy-MM-dd strings in local time, so a new day starts at local
        // midnight.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = TimeUtils.getNowString(simpleDateFormat);

        if (!lastCheckDay.equals(today)) {
            // The date is saved with a synchronous commit before the check runs, so a failed or
            // slow check still counts for today.
            SPUtils.getInstance().put("last_day_of_check_update", today, true);
            checkForUpdate(context, false, new UpdateListener() {
                @Override
                public void onUpdateFound(UpdateInfo info) {
                }

                @Override
                public void onNoUpdate() {
                }

                @Override
                public void onError(int code) {
                }

                @Override
                public void onFinish() {
                    // onFinish clears the Glide caches after every daily check, whatever its
                    // outcome.
                    ImageCacheCleaner.clearImageCache(context);
                }
            });
        }
    }

    public static void checkUpdateNow(Context context, UpdateListener callback) {
       // Manual checks show progress and pass the caller's listener through unchanged.
       checkForUpdate(context, true, callback);
    }
}

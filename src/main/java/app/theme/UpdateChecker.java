package app.theme;

import android.content.Context;

import app.update.UpdateManager;
import app.update.listener.UpdateListener;
import app.update.model.UpdateInfo;

import com.blankj.utilcode.util.l_2;
import com.blankj.utilcode.util.q_2;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UpdateChecker {
   private static void checkForUpdate(Context context, boolean showProgress, UpdateListener callback) {
       int oldVersionCode = com.blankj.utilcode.util.c_2.a();
       UpdateManager.Builder builder = new UpdateManager.Builder(context);
       builder.setUrl("http://theme-server.example/tms/version/checkNewAndUpdate?version.oldVersionCode=" + oldVersionCode
                + "&download.deviceSerialNumber="
                + ThemeUtils.getDeviceSerial() + "&download.deviceSystemVersion="
                + ThemeUtils.getSystemVersion())
                .setEnabled(true).setShowProgress(showProgress).build()
                .check(callback);
   }

    public static void checkUpdateOncePerDay(Context context) {
        String lastTimeQuerySystemSupport = l_2.a().d("last_day_of_check_update");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentTime = q_2.f(simpleDateFormat);

        if (!lastTimeQuerySystemSupport.equals(currentTime)) {
            l_2.a().g("last_day_of_check_update", currentTime, true);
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
                    ImageCacheCleaner.clearImageCache(context);
                }
            });
        }
    }

    public static void checkUpdateNow(Context context, UpdateListener callback) {
       checkForUpdate(context, true, callback);
    }
}

/*
 * Static helpers for the theme app that read device facts, check which launcher is home, send
 * analytics hits and show system dialogs. getSystemProperty is the shared base: getDeviceSerial
 * and getSystemVersion read properties through it and fall back to Android values when a property
 * is empty. The home checks query PackageManager with a MAIN/HOME intent, either over all
 * launchers or only the resolved default. The version dialog wires its buttons to the private
 * dismiss and OTA-launch handlers.
 */
package app.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANHitBuilders;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.blankj.utilcode.constant.MemoryConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ThemeUtils {
    private static final String TAG = ThemeUtils.class.getSimpleName();

    /**
     * Sizes under MemoryConstants.MB get a fixed label; larger ones round to whole MB, so
     * 5,000,000 bytes gives 4.77 and shows 5.
     */
    public static String formatSize(long size) {
        if (size < MemoryConstants.MB) {
            return "小于 1 MB";
        } else {
            return String.format(Locale.getDefault(), "约 %d MB", (int) Math.round(size / (double) MemoryConstants.MB));
        }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        if (context == null) {
            return null;
        } else {
            // The context is cast to Activity, so any other non-null Context throws
            // ClassCastException.
            Activity activity = (Activity) context;
            WindowManager windowManager = activity.getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics reports the full display, including areas taken by system bars.
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

            return displayMetrics;
        }
    }

    /**
     * Calls the hidden SystemProperties.get(key, "") by reflection; a missing property and a
     * reflection failure both give "".
     */
    public static String getSystemProperty(String propName) {
        String value = "";
        Class<?> c = null;

        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The method is static, so the receiver passed to invoke is ignored.
            value = (String) get.invoke(c, propName, "");
        } catch (Exception e) {
            Log.d(TAG, "Unable to get system properties");
            return value;
        }

        return value;
    }

    public static String getDeviceSerial() {
        // A blank value falls back to the Android ID; otherwise whitespace and line breaks are
        // stripped, so " AB 12\n" becomes "AB12".
        String devSerial = getSystemProperty("no.such.thing");
        if (!StringUtils.isTrimEmpty(devSerial)) {
            return devSerial.trim().replaceAll("\\s*|\t|\r|\n", "");
        } else {
            return DeviceUtils.getAndroidID();
        }
    }

    public static String getSystemVersion() {
        String systemVersion = getSystemProperty("ro.mediatek.version.release");
        if (StringUtils.isEmpty(systemVersion)) {
            // An empty property falls back to the Android release string.
            systemVersion = Build.VERSION.RELEASE;
        }

        return systemVersion;
    }

    /**
     * Checks every installed launcher, not just the default; compare isThemeMarketDefaultHome.
     */
    public static boolean hasThemeMarketHome(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if(resolveInfo.activityInfo.packageName.startsWith("top.do1.thememarket.ch")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDefaultHome(Context context, String packageName) {
        if(context == null || StringUtils.isEmpty(packageName)) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // With no default chosen, resolveActivity returns the system chooser, whose package will
        // not match, so the result is false.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null && resolveInfo.activityInfo != null
                && resolveInfo.activityInfo.packageName.equals(packageName);
    }

    public static boolean isThemeMarketDefaultHome(Context context) {
        if(context == null) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null && resolveInfo.activityInfo != null
                && resolveInfo.activityInfo.packageName.startsWith("top.do1.thememarket.ch");
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Starts an explicit OTA client component; FLAG_ACTIVITY_NEW_TASK lets the start work when
     * ActivityUtils has no activity context to use.
     */
    private static void openOtaUpdater(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setClassName("com.adups.fota", "com.adups.fota.GoogleOtaClient");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtils.startActivity(intent);
    }

    /**
     * Empty page names send nothing; hyphens become underscores, so "theme-detail" is sent as
     * event "theme_detail" with the theme id as a string property.
     */
    public static void trackThemeHit(String pageName, int themeId) {
        if (StringUtils.isEmpty(pageName)) {
            return;
        }
        pageName = pageName.replace("-", "_");

        MANHitBuilders.MANCustomHitBuilder customHitBuilder = new MANHitBuilders.MANCustomHitBuilder(pageName);
        customHitBuilder.setProperty("theme_id", String.valueOf(themeId));

        MANServiceProvider.getService().getMANAnalytics().getDefaultTracker().send(customHitBuilder.build());
    }

    /**
     * Sets theme_id as a property on the current page hit rather than sending a separate event.
     */
    public static void updatePageThemeId(int themeId) {
        Map<String, String> properties = new HashMap<>();
        properties.put("theme_id", String.valueOf(themeId));
        MANServiceProvider.getService().getMANPageHitHelper().updatePageProperties(properties);
    }

    public static void showSystemVersionDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        TLogService.logd("tma", TAG, "show system version dialog");
        
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("检测到系统版本过低，请更新系统至最新版再重试。")
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> dismissDialog(dialogInterface, i))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> openOtaUpdater(dialogInterface, i))
                .create();

        // The dialog is built in any case but shown only while the activity is alive, since
        // showing a window on a finishing activity can fail.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void openDefaultAppsSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtils.startActivity(intent);
    }
}

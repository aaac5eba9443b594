/*
 * Static helpers for the touch-effect feature. The chosen effect's package name is kept in shared
 * preferences under one key: saveTouchEffectPackage writes it, getTouchEffectPackage reads it, and
 * clearThemeCache resets it to "". Other peers are told about changes by broadcasts
 * ("stop_service", "clear_cache" and the skin-changed action). notifyTouchEffectChanged sends the
 * stop broadcast first, pauses, then starts an external service with the effect id and a PNG
 * preview. Version and build-date checks decide whether updates apply.
 */
package app.theme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import app.model.AppProduct;
import app.theme2.ThemeConstants;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;

public class TouchEffectManager {
    private final static String TAG = TouchEffectManager.class.getSimpleName();

    public static String getTouchEffectPackage() {
        return SPStaticUtils.getString("touch_effect_package_name");
    }

    public static boolean isUpdateAvailable(AppProduct appProduct) {
        if (appProduct == null) {
            return false;
        }
        // getAppVersionCode returns -1 for a package that is not installed, so only an installed
        // app can report an update: installed 3 against product 5 gives true.
        int appVersion = AppUtils.getAppVersionCode(appProduct.getPackageName());
        if (appVersion == -1) {
            return false;
        } else if (appProduct.getVersionCode() > appVersion) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBuiltInTheme(AppProduct appProduct) {
        // Only ids 1000, 2000, 5000 and 7000 count as built in.
        return appProduct != null && (appProduct.getId() == 1000 || appProduct.getId() == 2000
                || appProduct.getId() == 5000 || appProduct.getId() == 7000);
    }

    public static boolean isVendorBuildRecent() {
        String vendorBuildDateUtc = ThemeUtils.getSystemProperty("ro.vendor.build.date.utc");
        if (StringUtils.isEmpty(vendorBuildDateUtc)) {
            return false;
        } else {
            // The property is in epoch seconds; a non-numeric value makes parseLong throw.
            long vendorBuildDate = Long.parseLong(vendorBuildDateUtc);
            // getTimeSpan gives (vendor build ms minus cutoff ms) in whole minutes, with the
            // cutoff parsed in the default time zone, so a positive result means the build is
            // after the cutoff.
            long dateSmallThanVendorBuildDate = TimeUtils.getTimeSpan(vendorBuildDate * TimeConstants.SEC, TimeUtils.string2Millis("2021-03-18 00:00:00"), TimeConstants.MIN);
            return dateSmallThanVendorBuildDate > 0;
        }
    }

    public static void notifySkinChanged(Context context, String packageName) {
        if (context == null) {
            return;
        }
        TLogService.logd("tma", TAG, "notify skin changed");
        Intent skinChangeIntent = new Intent(ThemeConstants.skinChangedAction);
        skinChangeIntent.putExtra("package_name", packageName);
        context.sendBroadcast(skinChangeIntent);
    }

    public static void notifyTouchEffectChanged(Context context, AppProduct appProduct, Bitmap previewBitmap) {
        if (context == null) {
            return;
        }
        // The stop broadcast goes out first, with a fixed 200 ms pause before the start; an
        // interrupt only prints a trace and the start goes ahead.
        stopThemeService(context);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        TLogService.logd("tma", TAG, "notify touch effect changed");
        
        Intent intent = new Intent();
        intent.setClassName("com.android.quicksearchbox", "com.android.quicksearchbox.THService");
        intent.putExtra("package_name", appProduct.getUuid());
        // The preview is sent as PNG bytes; PNG is lossless, so the quality value 100 has no
        // effect.
        intent.putExtra("bitmap", ImageUtils.bitmap2Bytes(previewBitmap, Bitmap.CompressFormat.PNG, 100));
        context.startService(intent);
    }

    public static void clearThemeCache(Context context) {
        if (context == null) {
            return;
        }
        // Blanking the stored package means getTouchEffectPackage returns "" until a new one is
        // saved.
        saveTouchEffectPackage("");
        context.sendBroadcast(new Intent("clear_cache"));
    }

    public static void stopThemeService(Context context) {
        if (context == null) {
            return;
        }
        context.sendBroadcast(new Intent("stop_service"));
    }

    public static void saveTouchEffectPackage(String packageName) {
        SPStaticUtils.put("touch_effect_package_name", packageName);
    }
}

/*
 * Robolectric tests for the "my" tab of bought themes, the update checker, and a range of helpers:
 * network type, SSL defaults, end-of-day time, size formatting, theme types, default-home
 * detection, the touch-effect manager, the API error observer and the accessibility service. Tests
 * that need purchases mark them on the shared test server before starting MainActivity. Update
 * tests record listener callbacks in the static events list, which checkNow clears and then
 * returns as a string. Some tests change process-wide state, such as the proxy port, the default
 * time zone or a package's version code, and restore within the test the parts that later steps
 * depend on.
 */
package top.do1.thememarket;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lzy.okgo.model.Response;
import com.lzy.okserver.OkDownload;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.List;

import api.ApiResponse;
import app.model.AppProduct;
import app.network.NetworkHelper;
import app.ssl.SslFactories;
import app.theme.ImageCacheCleaner;
import app.theme.ThemeUtils;
import app.theme.TimeUtils;
import app.theme.TouchEffectManager;
import app.theme.UpdateChecker;
import app.theme2.ApiErrorObserver;
import app.theme2.ThemeConstants;
import app.theme2.ThemeType;
import app.update.listener.UpdateListener;
import app.update.model.UpdateInfo;
import io.reactivex.disposables.Disposable;
import status.ResultCode;
import top.do1.thememarket.service.MyAccessibilityService;
import top.do1.thememarket.ui.MainActivity;
import top.do1.thememarket.ui.theme.DetailActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MineAndHelpersTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the "my" tab and polls for rv_themes. Polling ends at the first non-empty match,
     * because waitFor receives addAll's result, which is true only once something is added.
     */
    private static RecyclerView boughtList(MainActivity a) {
        a.findViewById(R.id.rb_my).performClick();
        List<RecyclerView> found = new ArrayList<>();
        waitFor(() -> found.addAll(shown(a, RecyclerView.class, rv -> rv.getId() == R.id.rv_themes)));
        return found.get(0);
    }

    /**
     * Reads one text view from a bound row; if the row at pos is not bound this throws, which is
     * why callers wait for the view holder first.
     */
    private static String row(RecyclerView rv, int pos, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void myTabListsBoughtThemesWithUpdateHintAndHelpDialog() {
        // Themes 1 and 3 are bought, and theme 1's package is installed at version code 1. Its row
        // therefore shows an update hint from 1.0 to 1.2, while row 1 shows no version text.
        server.markPaid(1);
        server.markPaid(3);
        install("top.do1.thememarket.ch.blue", 1);
        MainActivity a = startMain();
        RecyclerView rv = boughtList(a);
        waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null);
        assertEquals("蓝色星空", row(rv, 0, R.id.tv_name));
        assertEquals("有更新(1.0 -> 1.2)", row(rv, 0, R.id.tv_version_name));
        assertEquals("", row(rv, 1, R.id.tv_version_name));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_detail).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("theme_id", 0));

        View help = shownText(a, "微信客服");
        // Climbs from the label up to the RecyclerView's direct child, the row view that handles
        // the click.
        while (!(help.getParent() instanceof RecyclerView)) {
            help = (View) help.getParent();
        }
        help.performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("customer_service_fragment") != null);
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("customer_service_fragment")).requireView();
        TextView label = dialog.findViewById(R.id.tv_label);
        // The dialog fills its label only after the wx image request, so the test waits for
        // non-empty text.
        waitFor(() -> label.getText().length() > 0);
        assertEquals("微信客服", label.getText().toString());
        assertEquals("使用『微信扫一扫』扫码添加", ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString());
        assertTrue(requested("pay/getImage?type=wx"));

        // the system builds the page again, dialog and all
        a.recreate();
        // Idling the main looper runs the recreation with the dialog open; the test passes if
        // restoring it throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myTabPagesAndRetriesFromTheFirstPage() throws Exception {
        // Twelve purchases fill more than one ten-item page, so the bought list needs a second
        // page.
        for (int id = 1; id <= 12; id++) {
            server.markPaid(id);
        }
        MainActivity a = startMain();
        failedNextPageRetriesFromPageOne(a, boughtList(a), "listByBuyerId");
    }

    @Test
    public void myTabWithNothingBoughtShowsEmptyView() {
        RecyclerView rv = boughtList(startMain());
        // the empty view also shows while loading: wait for the answer
        waitFor(() -> requested("listByBuyerId") && !((SwipeRefreshLayout) rv.getParent()).isRefreshing());
        // The empty view is the first child of the RecyclerView's first child.
        assertEquals("暂无数据", ((TextView) ((ViewGroup) rv.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    private static final List<String> events = new ArrayList<>();
    /**
     * Appends one string per callback, for example "found 57" or "error -1", so a whole run can be
     * compared as a single list.
     */
    private static final UpdateListener recorder = new UpdateListener() {
        public void onUpdateFound(UpdateInfo info) { events.add("found " + info.versionCode); }
        public void onNoUpdate() { events.add("none"); }
        public void onError(int code) { events.add("error " + code); }
        public void onFinish() { events.add("finish"); }
    };

    private static String checkNow(MainActivity a) {
        events.clear();
        UpdateChecker.checkUpdateNow(a, recorder);
        // finish is the last callback, so waiting for it means the recorded sequence is complete,
        // for example "[found 57, finish]".
        waitFor(() -> events.contains("finish"));
        return events.toString();
    }

    // without the permission granted the daily check does not run
    private static MainActivity unchecked() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void updateNowOffersTheNewVersionAndInstallsIt() {
        MainActivity a = unchecked();
        // The installed version code is 56 and the server offers 57, shown as version 5.7 in the
        // dialog title.
        assertEquals("[found 57, finish]", checkNow(a));
        assertTrue(requested("checkNewAndUpdate?version.oldVersionCode=56"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("发现新版本 5.7", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the permission request may open its own page first, from another thread: the installer comes after it
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so earlier pages such as a
            // permission screen are skipped until the VIEW intent that installs the APK appears.
            Intent started = shadowOf(a).getNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction());
        });
        assertTrue(new File(OkDownload.getInstance().getFolder(), "thememarket_57.apk").isFile());
    }

    @Test
    public void updateNowTellsErrorOrNone() throws Exception {
        // The port is closed before any request is made, so the check fails with code -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            useProxyPort(socket.getLocalPort());
        }
        MainActivity a = unchecked();
        assertEquals("[error -1, finish]", checkNow(a));
        useProxyPort(server.port());
        // Raising the installed version code to 57, the version the server offers, makes the next
        // check report no update.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionCode = 57;
        assertEquals("[none, finish]", checkNow(a));
    }

    @Test
    public void dailyUpdateCheckRunsOncePerDay() {
        MainActivity a = startMain();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        // startMain has already run the daily check, so this second call on the same day sends no
        // request. That leaves exactly two checks: the daily one and checkNow's.
        UpdateChecker.checkUpdateOncePerDay(a);
        checkNow(a);
        assertEquals(2, server.requests().stream().filter(r -> r.contains("checkNewAndUpdate")).count());
    }

    @Test
    public void networkTypeSslTimeAndCaches() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        // NetworkHelper maps no active network to 0, Wi-Fi to 1 and mobile to 2.
        assertEquals(0, new NetworkHelper(app).getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, new NetworkHelper(app).getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, new NetworkHelper(app).getNetworkType());

        SslFactories.SslConfig ssl = SslFactories.createDefault();
        assertNotNull(ssl.socketFactory);
        assertNotNull(ssl.trustManager);

        // a zone whose date differs from UTC's now
        TimeZone utc = TimeZone.getDefault();
        // Before noon UTC, the UTC−12 zone (Etc/GMT+12, whose sign is inverted) is still on the
        // previous date; from noon on, Kiritimati at UTC+14 is already on the next date. For
        // example, 08:00 UTC is 20:00 on the previous day at UTC−12, so an end of day computed in
        // UTC would not match.
        boolean morning = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12;
        String zone = morning ? "Etc/GMT+12" : "Pacific/Kiritimati";
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        // Both the java.util and the ICU default zones are set, so the result holds whichever one
        // the code reads.
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(zone));
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        assertEquals(end.getTimeInMillis(), TimeUtils.getEndOfDayMillis());
        TimeZone.setDefault(utc);
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(utc.getID()));

        // Both calls, with null and with the app, only need to complete without throwing.
        ImageCacheCleaner.clearImageCache(null);
        ImageCacheCleaner.clearImageCache(app);
    }

    @Test
    public void sizesTypesAndHomes() {
        // 1048575 is one byte under 1 MiB, so it is reported as under 1 MB. 1677722 bytes is about
        // 1.6 MiB and is reported as about 2 MB.
        assertEquals("小于 1 MB", ThemeUtils.formatSize(1048575));
        assertEquals("约 5 MB", ThemeUtils.formatSize(5242880));
        assertEquals("约 2 MB", ThemeUtils.formatSize(1677722));
        assertEquals(ThemeType.CAR_HOME, ThemeType.getByValue(4));
        assertEquals(ThemeType.SCREEN_SAVER, ThemeType.getByValue(3));
        assertEquals("boot-screen", ThemeType.SCREEN_SAVER.getKey());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        MainActivityTest.addHome(pm, "com.android.launcher3");
        // With only launcher3 installed there is no market home, and launcher3, as the sole home,
        // counts as the default.
        assertFalse(ThemeUtils.hasThemeMarketHome(app));
        assertTrue(ThemeUtils.isDefaultHome(app, "com.android.launcher3"));
        assertFalse(ThemeUtils.isDefaultHome(app, "top.do1.thememarket.ch.blue"));
        MainActivityTest.addHome(pm, "top.do1.thememarket.ch.blue");
        assertTrue(ThemeUtils.hasThemeMarketHome(app));
    }

    private static AppProduct product(int id, int versionCode) {
        AppProduct p = new AppProduct();
        p.setId(id);
        p.setPackageName("top.do1.thememarket.ch.blue");
        p.setVersionCode(versionCode);
        return p;
    }

    @Test
    public void touchEffectManagerRules() {
        for (int id : new int[]{1000, 2000, 5000, 7000}) {
            // Ids 1000, 2000, 5000 and 7000 count as built-in themes; id 1 does not.
            assertTrue(TouchEffectManager.isBuiltInTheme(product(id, 1)));
        }
        assertFalse(TouchEffectManager.isBuiltInTheme(product(1, 1)));
        // An update is reported only when the package is installed at a lower version code: not
        // installed gives false, 2 against 3 gives true, and 2 against 2 gives false.
        assertFalse(TouchEffectManager.isUpdateAvailable(product(1, 3)));
        install("top.do1.thememarket.ch.blue", 2);
        assertTrue(TouchEffectManager.isUpdateAvailable(product(1, 3)));
        assertFalse(TouchEffectManager.isUpdateAvailable(product(1, 2)));
        assertFalse(TouchEffectManager.isVendorBuildRecent());

        TouchEffectManager.notifySkinChanged(app, "top.do1.thememarket.ch.blue");
        TouchEffectManager.saveTouchEffectPackage("p");
        TouchEffectManager.clearThemeCache(app);
        TouchEffectManager.stopThemeService(app);
        // The broadcasts are expected in call order: skin changed carrying package_name, then
        // clear_cache, then stop_service.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(ThemeConstants.skinChangedAction, sent.get(0).getAction());
        assertEquals("top.do1.thememarket.ch.blue", sent.get(0).getStringExtra("package_name"));
        assertEquals("clear_cache", sent.get(1).getAction());
        assertEquals("stop_service", sent.get(2).getAction());
        // The package saved as "p" is no longer returned after the cache and service calls.
        assertEquals("", TouchEffectManager.getTouchEffectPackage());
    }

    private static String toastFor(ApiErrorObserver<Object> observer, ResultCode code, boolean wrapped) {
        // Resetting the shadow toasts first means a null result shows that this call made no
        // toast. wrapped sends the ApiResponse inside an OkGo Response instead of on its own.
        ShadowToast.reset();
        ApiResponse<Object> r = new ApiResponse<>();
        r.code = code.code();
        observer.onNext(wrapped ? new Response<>(r, false) : r);
        return toast();
    }

    @Test
    public void apiErrorObserverToastsPerCode() {
        ApiErrorObserver<Object> observer = new ApiErrorObserver<Object>() {
            public void onSubscribe(Disposable d) {
            }
        };
        // CDK_NONE shows its own enum message and an invalid token shows a fixed re-login text.
        // The data-none and success codes show no toast, and onError shows the network error text.
        assertEquals(ResultCode.CDK_NONE.message(), toastFor(observer, ResultCode.CDK_NONE, false));
        assertEquals("登录信息已失效，请重新登录", toastFor(observer, ResultCode.USER_TOKEN_INVALID, true));
        assertNull(toastFor(observer, ResultCode.RESULE_DATA_NONE, false));
        assertNull(toastFor(observer, ResultCode.SUCCESS, true));
        observer.onError(new Exception());
        assertEquals("网络错误，请检查网络设置", toast());
    }

    @Test
    public void accessibilityServiceIsDeclaredStartsAndIgnoresEvents() throws Exception {
        ComponentName name = new ComponentName(app, MyAccessibilityService.class);
        // The service must be declared with the bind permission. A click event starts no activity
        // and sends no broadcast.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, app.getPackageManager().getServiceInfo(name, 0).permission);
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}

/*
 * Robolectric tests drive MainActivity end to end against the base class's local test server. They
 * check the car-home theme list, the style tabs, paging, error and retry states, the discount
 * display on items, and the guarded bottom tabs. List and tab content arrive asynchronously, so
 * most tests call startMain and then poll with waitFor until a matching widget is shown.
 * Assertions check either the shown text or which request paths the server recorded. addHome is
 * static so MineAndHelpersTest can reuse it to register launcher activities.
 */
package top.do1.thememarket;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lzy.okgo.OkGo;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.theme2.ThemeType;
import top.do1.thememarket.adapter.ThemeAdapter;
import top.do1.thememarket.ui.MainActivity;
import top.do1.thememarket.ui.theme.DetailActivity;
import top.do1.thememarket.ui.theme.ThemeTabFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Returns the first shown RecyclerView whose adapter holds more than one item, so empty or
     * single-row lists are skipped. The list is cleared on each poll so a match from an earlier
     * pass is never returned.
     */
    private static RecyclerView list(MainActivity activity) {
        List<RecyclerView> lists = new ArrayList<>();
        waitFor(() -> {
            lists.clear();
            lists.addAll(shown(activity, RecyclerView.class, rv -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1));
            return !lists.isEmpty();
        });
        return lists.get(0);
    }

    /**
     * Uses the same polling pattern as list, but only a TabLayout with more than three tabs
     * counts, so the loaded six-tab strip is the one found.
     */
    private static TabLayout tabs(MainActivity activity) {
        List<TabLayout> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            found.addAll(shown(activity, TabLayout.class, t -> t.getTabCount() > 3));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /**
     * With permissions granted, the sixth item of the newest-first list is checked. The test also
     * confirms that the page-one date request and the typeId=2 style request were made, then waits
     * for the update check that sends version code 56.
     */
    @Test
    public void grantedStartShowsCarHomeListsAndChecksForUpdate() {
        MainActivity activity = startMain();
        ThemeAdapter adapter = (ThemeAdapter) list(activity).getAdapter();
        assertEquals("红色跑道", adapter.getData().get(5).getName());
        assertTrue(requested("listByDate?pageNum=1&"));
        assertTrue(requested("typeId=2"));
        waitFor(() -> requested("version/checkNewAndUpdate?version.oldVersionCode=56"));
    }

    @Test
    public void deniedStartToastsOpensSettingsAndFinishes() {
        // Built directly rather than through startMain, so the permission request goes through the
        // BridgeActivity that MainActivity launches.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Waiting for isFinishing first ensures the toast and the settings intent have both been
        // produced before they are read.
        waitFor(activity::isFinishing);
        assertEquals("应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", toast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Joins the tab texts in List.toString form, for example "[a, b]", so tab order can be
     * compared as one string.
     */
    private static String titles(TabLayout tabLayout) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles.toString();
    }

    @Test
    public void styleTabsFollowTheServerWithoutPackageStyleAndSurviveRoundTrips() throws Exception {
        MainActivity activity = startMain();
        TabLayout tabLayout = tabs(activity);
        // Six tabs are expected: the three list tabs ahead of the three styles the server returns.
        waitFor(() -> tabLayout.getTabCount() == 6);
        assertEquals("[新品上线, 人气榜单, 限时特价, 经典, 运动, 卡通]", titles(tabLayout));

        // 车载桌面 → 我的 → 车载桌面, then 新品上线 → the last style → 新品上线
        activity.findViewById(R.id.rb_my).performClick();
        // The condition is already true, so this waitFor serves only as a pause between the steps.
        waitFor(() -> true);
        activity.findViewById(R.id.rb_car_home).performClick();
        waitFor(() -> true);
        // The strip is looked up again instead of reusing tabLayout, so the checks apply to
        // whatever strip is shown after the round trip.
        tabs(activity).getTabAt(5).select();
        waitFor(() -> true);
        tabs(activity).getTabAt(0).select();
        waitFor(() -> true);
        assertEquals("[新品上线, 人气榜单, 限时特价, 经典, 运动, 卡通]", titles(tabs(activity)));
        assertEquals("红色跑道", ((ThemeAdapter) list(activity).getAdapter()).getData().get(5).getName());

        // a second start has the styles from the cache first, then from the server: one page a tab
        long asked = count("style/listByTypeId?typeId=2");
        TabLayout again = tabs(startMain());
        // The ViewPager is found as a sibling of the tab strip, through their shared parent.
        ViewPager pages = ((View) again.getParent()).findViewById(R.id.viewpager);
        waitFor(() -> count("style/listByTypeId?typeId=2") > asked);
        // Polls up to 100 times with 10 ms sleeps while the pager still holds six pages. This
        // gives the server answer time to change the count, and the asserts then require that the
        // cache and server answers together still give six pages, not duplicates.
        for (int i = 0; i < 100 && pages.getAdapter().getCount() == 6; i++) {
            waitFor(() -> true);
            Thread.sleep(10);
        }
        assertEquals(6, again.getTabCount());
        assertEquals(6, pages.getAdapter().getCount());
    }

    @Test
    public void cachedAnswerComesFirstWhenTheNetworkThenFails() throws Exception {
        TabLayout first = tabs(startMain());
        waitFor(() -> first.getTabCount() == 6);
        // a proxy that never answers, then goes away
        try (ServerSocket silent = new ServerSocket(0)) {
            useProxyPort(silent.getLocalPort());
            // Pooled connections to the test server are dropped, so the next start must open a new
            // connection through the silent proxy.
            OkGo.getInstance().getOkHttpClient().connectionPool().evictAll();
            // The network cannot answer here, so these six tabs can only come from the cache.
            assertEquals(6, tabs(startMain()).getTabCount());
        }
        // The error toast comes once the socket has closed and the pending request fails.
        waitFor(() -> "网络错误，请检查网络设置".equals(toast()));
    }

    @Test
    public void listPagesTenAtATimeUntilAShortPage() throws Exception {
        MainActivity activity = startMain();
        RecyclerView rv = list(activity);
        failedNextPageRetriesFromPageOne(activity, rv, "listByDate");
        // Scrolling to the last row loads the next page. The second page comes back with fewer
        // than ten items, so page 3 is never requested.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        waitFor(() -> true);
        assertTrue(requested("pageNum=2"));
        assertFalse(requested("pageNum=3"));
        // 人气榜单 pages in a list of its own
        tabs(activity).getTabAt(1).select();
        waitFor(() -> requested("listByPayedCount?pageNum=1"));
        failedNextPageRetriesFromPageOne(activity, list(activity), "listByPayedCount");
    }

    @Test
    public void refreshButtonReloadsAndErrorStateRetries() throws Exception {
        int closed;
        // Opening and at once closing a socket yields a port with nothing listening, so the first
        // load fails quickly and the error view appears.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        useProxyPort(closed);
        MainActivity activity = startMain();
        waitFor(() -> shownText(activity, "加载失败，点击重试") != null);
        // The proxy is restored before tapping retry, so the retry reaches the server.
        useProxyPort(server.port());
        shownText(activity, "加载失败，点击重试").performClick();
        RecyclerView rv = list(activity);
        // Page-one requests are counted before tapping the refresh button, so the wait proves the
        // button caused a new request.
        long before = server.requests().stream().filter(r -> r.contains("listByDate?pageNum=1")).count();
        View fab = shown(activity, View.class, v -> v.getId() == R.id.fab_refresh).get(0);
        fab.performClick();
        waitFor(() -> server.requests().stream().filter(r -> r.contains("listByDate?pageNum=1")).count() > before);
        assertNotNull(rv.getAdapter());
    }

    @Test
    public void discountTabShowsTipsAndEmptyAnswerShowsEmptyView() {
        MainActivity activity = startMain();
        // Tab index 2 is the discount tab; it uses the paid-count endpoint with isFree=true and
        // shows the tips text.
        tabs(activity).getTabAt(2).select();
        waitFor(() -> requested("listByPayedCount?pageNum=1") && requested("isFree=true"));
        assertNotNull(shownText(activity, "节假日活动之外，每小时再随机更新多款特价，遇到喜欢的就赶紧入手吧～"));

        // The content is swapped for a boot-screen tab fragment. The server's answer for that type
        // is empty, which gives the empty view.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ThemeTabFragment.newInstance(ThemeType.BOOT_SCREEN)).commitNow();
        waitFor(() -> shownText(activity, "暂无数据") != null);
    }

    @Test
    public void itemShowsDiscountCountdownAndTooltip() {
        MainActivity activity = startMain();
        RecyclerView rv = list(activity);
        // newest first: 10 and 7 have no discount, 4 has one until 2099
        waitFor(() -> rv.findViewHolderForAdapterPosition(2) != null);
        View item = rv.findViewHolderForAdapterPosition(2).itemView;
        TextView countdown = item.findViewById(R.id.tv_discount_datetime);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(countdown.getText().toString().startsWith("限时特价剩"));
        View plain = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_discount_datetime);
        // This passes whether the countdown is GONE or INVISIBLE; it only has to be not visible.
        assertFalse(plain.getVisibility() == View.VISIBLE);

        item.findViewById(R.id.ib_discount_count).performClick();
        waitFor(() -> shownText(activity, activity.getString(R.string.discount_tooltips)) != null);
    }

    @Test
    public void androidHomeAndTouchEffectTabsAreGuarded() {
        MainActivity activity = startMain();
        RadioGroup group = activity.findViewById(R.id.rg_main);
        // With no launcher installed, the Android-home tab only toasts and the car-home tab stays
        // checked.
        activity.findViewById(R.id.rb_android_home).performClick();
        assertEquals("请先购买车载桌面。", toast());
        assertEquals(R.id.rb_car_home, group.getCheckedRadioButtonId());

        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // A market launcher is now installed but is not the default home, so the tab sends the
        // user to the default-apps settings instead.
        addHome(pm, "com.android.launcher3");
        addHome(pm, "top.do1.thememarket.ch.blue");
        activity.findViewById(R.id.rb_android_home).performClick();
        assertEquals("请将购买的车载桌面设置为默认主屏幕应用。", toast());
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(R.id.rb_car_home, group.getCheckedRadioButtonId());

        // The touch-effect tab shows an outdated-system dialog; its positive button starts the
        // named OTA client class. In every branch the car-home selection is kept.
        activity.findViewById(R.id.rb_touch_effect).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("检测到系统版本过低，请更新系统至最新版再重试。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.adups.fota.GoogleOtaClient", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.id.rb_car_home, group.getCheckedRadioButtonId());
    }

    /**
     * Registers packageName/.Home with MAIN, HOME and DEFAULT, the filter a home-screen resolution
     * query matches.
     */
    static void addHome(ShadowPackageManager pm, String packageName) {
        ComponentName home = new ComponentName(packageName, packageName + ".Home");
        pm.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, filter);
    }

    @Test
    public void packageButtonOpensThePackageTheme() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.rb_package).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The package button opens DetailActivity for theme id 12.
        assertEquals(12, intent.getIntExtra("theme_id", 0));
    }
}

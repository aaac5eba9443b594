/*
 * Robolectric tests of the theme detail screen against the local test server. They check how a
 * theme shows its text, price, tags, thumbnails and discount, and how the main button moves
 * through buying with a QR code, download, install and apply. Further tests cover an upgrade
 * download, the activation-code dialog, the image preview and tooltip, and cancelling a download
 * with the back key. Each test opens a detail through open, which waits for the order check that
 * sets the button text. Server state such as markPaid decides which theme counts as paid.
 */
package top.do1.thememarket;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.SPStaticUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okserver.OkDownload;
import com.previewlibrary.GPreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import app.theme2.ThemeConstants;
import app.theme2.ThemeType;
import stubserver.ThemeMarketServer;
import top.do1.thememarket.ui.theme.DetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Of the last detail opened. */
    private ActivityController<DetailActivity> controller;

    /**
     * Builds the intent a list item sends: the type, the id and a uuid made from the id, e.g.
     * uuid-3 for theme 3.
     */
    private Intent intent(ThemeType type, int id) {
        return new Intent(app, DetailActivity.class)
                .putExtra("theme_type", type).putExtra("theme_id", id).putExtra("theme_uuid", "uuid-" + id);
    }

    /** Opens the detail as a list item does and waits for the button that the order check gives. */
    private DetailActivity open(ThemeType type, int id, String button) {
        // The controller is reassigned on each open, so later calls on controller act only on the
        // newest detail.
        controller = Robolectric.buildActivity(DetailActivity.class, intent(type, id)).setup();
        DetailActivity activity = controller.get();
        // A filled-in name shows that the detail request has been answered.
        waitFor(() -> text(activity, R.id.tv_name).length() > 0);
        // Runs messages posted up to 600 ms ahead on the looper clock; 600 ms is also longer than
        // ClickGuard's 500 ms interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The order check is matched with an empty userId, and the button text is the state that
        // check gives.
        waitFor(() -> requested("order/check?userId=&themeId=" + id) && text(activity, R.id.btn_buy).equals(button));
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens a socket that never accepts, points the proxy at it and returns it for the caller to
     * close. Requests then connect but get no answer, unlike the refused port in
     * failedNextPageRetriesFromPageOne.
     */
    private static ServerSocket silentProxy() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        useProxyPort(socket.getLocalPort());
        // pooled connections would still reach the old proxy
        OkGo.getInstance().getOkHttpClient().connectionPool().evictAll();
        return socket;
    }

    @Test
    public void detailShowsTheThemeAndItsState() {
        // Theme 1 is not owned, so the button offers purchase by QR code.
        DetailActivity activity = open(ThemeType.CAR_HOME, 1, "扫码购买");
        assertEquals("蓝色星空", text(activity, R.id.tv_name));
        assertEquals("深邃星空主题", text(activity, R.id.tv_description));
        assertEquals("1.2", text(activity, R.id.tv_version_name));
        assertEquals("约 5 MB", text(activity, R.id.tv_size));
        assertEquals("￥9.9", text(activity, R.id.tv_price));
        // The original price is struck through beside the discounted one.
        assertTrue((((TextView) activity.findViewById(R.id.tv_price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("￥7.9", text(activity, R.id.tv_price_discounted));
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.ll_tag)).getChildCount());
        assertTrue(activity.findViewById(R.id.iv_thumbnail_3).isShown());
        assertTrue(text(activity, R.id.btn_discount_datetime_1).startsWith("限时特价剩"));
        // The discount icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.icon_discount_3, shadowOf(activity.findViewById(R.id.ib_discount_count).getBackground()).getCreatedFromResId());
        assertEquals("扫码购买", text(activity, R.id.btn_buy));

        // Theme 6's price keeps two decimals: ￥10.05.
        DetailActivity orange = open(ThemeType.CAR_HOME, 6, "扫码购买");
        assertEquals("￥10.05", text(orange, R.id.tv_price));
        // another theme comes as a new intent, and stays when the page comes back from the background
        controller.newIntent(intent(ThemeType.CAR_HOME, 3));
        // The same activity object now shows theme 3.
        waitFor(() -> text(orange, R.id.tv_name).equals("绿野"));
        // A full round trip through the background must not bring back the page's first theme.
        controller.pause().stop().start().resume();
        assertTrue(orange.findViewById(R.id.tv_name).isShown());
        assertEquals("绿野", text(orange, R.id.tv_name));

        // Installing the green package and registering it as a home app makes theme 3 the theme in
        // use, and its button is disabled.
        install("top.do1.thememarket.ch.green", 1);
        MainActivityTest.addHome(shadowOf(app.getPackageManager()), "top.do1.thememarket.ch.green");
        DetailActivity applied = open(ThemeType.CAR_HOME, 3, "当前正在使用");
        assertFalse(applied.findViewById(R.id.btn_buy).isEnabled());
    }

    @Test
    public void buyShowsQrCodeAndPollsUntilPaid() throws Exception {
        DetailActivity activity = open(ThemeType.CAR_HOME, 1, "扫码购买");
        // The buy button opens the QR dialog tagged qrcode_fragment.
        activity.findViewById(R.id.btn_buy).performClick();
        // the dialog asks for an order number; before the answer reaches it the server goes away, so the QR fails
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, sleeping while idle, for up to 2000 rounds until
        // the order-number request reaches the server; single steps keep its answer from being
        // handled yet.
        for (int i = 0; i < 2000 && !requested("order/getOrderUUID"); i++) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        // Gives the request time to be logged before the server that would answer it stops.
        Thread.sleep(300);
        server.stop();
        // The proxy is switched to the new server's port only further down, so requests made
        // before that still fail.
        server = ThemeMarketServer.start();
        // The failed QR shows exactly one refresh button.
        waitFor(() -> refreshButtons(activity).size() == 1);
        // a refresh that fails for want of an order number keeps the refresh button
        refreshButtons(activity).get(0).performClick();
        waitFor(() -> refreshButtons(activity).size() == 1);
        useProxyPort(server.port());
        // Moves the looper clock 600 ms, past ClickGuard's 500 ms interval, before the same
        // refresh button is tapped again.
        main.idleFor(Duration.ofMillis(600));
        refreshButtons(activity).get(0).performClick();
        // This refresh reaches the QR request, so the order number is known by now.
        waitFor(() -> requested("pay/qrcodeByOrderUUID"));
        // The dialog shows exactly one order-number line.
        assertEquals(1, shown(dialog(activity, "qrcode_fragment"), TextView.class, v -> v.getText().toString().startsWith("订单号：")).size());

        // markPaid(1) marks theme 1 as paid, and 5 seconds of looper time let the dialog's polling
        // see it.
        server.markPaid(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> text(activity, R.id.btn_buy).equals("下载主题"));
        // The QR dialog closes once the payment has been seen.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("qrcode_fragment") == null);
        assertEquals("付款成功或已拥有此主题，请下载使用...", toast());
    }

    private static List<View> refreshButtons(DetailActivity activity) {
        // Refresh buttons now on screen in the QR dialog; the list is empty while the dialog is
        // absent.
        return shown(dialog(activity, "qrcode_fragment"), View.class, v -> v.getId() == R.id.btn_refresh_qr_code);
    }

    private static Fragment dialog(DetailActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void downloadStartsTheInstallerAndAFailedInstallDeletesTheFile() {
        // Theme 3 is owned, so the button offers a download.
        DetailActivity activity = open(ThemeType.CAR_HOME, 3, "下载主题");
        assertEquals("下载主题", text(activity, R.id.btn_buy));
        activity.findViewById(R.id.btn_buy).performClick();
        // The finished download starts the installer for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 100 identifies the installer's result.
        assertEquals(100, installer.requestCode);
        // started for its result in this task, so the answer waits for the installer
        assertEquals(0, installer.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The installer is allowed to read the URI it is given.
        assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded file lies directly in OkDownload's folder.
        File apk = new File(OkDownload.getInstance().getFolder() + "ch_green.apk");
        assertTrue(apk.exists());
        assertEquals("安装主题", text(activity, R.id.btn_buy));
        // After the download, a record request carries the app version code, 56 here.
        waitFor(() -> requested("order/addRecord?userId=&themeId=3&appVersionCode=56"));

        // A result code of 1 counts as a failed install: the file is deleted and the toast gives
        // the code in brackets.
        shadowOf(activity).receiveResult(installer.intent, 1, null);
        assertFalse(apk.exists());
        assertEquals("安装失败，请重新下载安装或联系客服(1)。", toast());
    }

    @Test
    public void applyForEachThemeType() {
        // Each type needs its theme package installed before the apply button appears.
        install("top.do1.thememarket.ch.green", 1);
        DetailActivity carHome = open(ThemeType.CAR_HOME, 3, "使用此主题");
        carHome.findViewById(R.id.btn_buy).performClick();
        // A car home theme sends the user to the default-apps settings to pick the home app, and
        // the detail closes.
        assertEquals("请手动选择默认主屏幕应用", toast());
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(carHome.isFinishing());

        install("top.do1.thememarket.ah.fresh", 1);
        DetailActivity androidHome = open(ThemeType.ANDROID_HOME, 15, "使用此主题");
        androidHome.findViewById(R.id.btn_buy).performClick();
        // The app's last broadcast carries the skin change and the package to apply.
        Intent skin = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ThemeConstants.skinChangedAction, skin.getAction());
        assertEquals("top.do1.thememarket.ah.fresh", skin.getStringExtra("package_name"));

        install("top.do1.thememarket.te.star", 1);
        DetailActivity touch = open(ThemeType.TOUCH_EFFECT, 18, "使用此主题");
        touch.findViewById(R.id.btn_buy).performClick();
        // the page finishes at once; the effect is applied all the same
        controller.pause().stop().destroy();
        // The service start comes after the page is destroyed, so the test waits for it only after
        // destroy.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.android.quicksearchbox", "com.android.quicksearchbox.THService"), service.getComponent());
        // The service receives image bytes and a package name.
        assertTrue(service.getByteArrayExtra("bitmap").length > 0);
        assertTrue(service.getStringExtra("package_name").length() > 0);
        // The applied package is stored under touch_effect_package_name, and the button then shows
        // it as in use.
        waitFor(() -> service.getStringExtra("package_name").equals(SPStaticUtils.getString("touch_effect_package_name")));
        waitFor(() -> text(touch, R.id.btn_buy).equals("当前正在使用"));
    }

    @Test
    public void newerListedVersionIsDownloadedAsAnUpgrade() {
        // Theme 1 is paid and its package is installed at version 1 while the server lists a newer
        // version, so an upgrade button appears.
        server.markPaid(1);
        install("top.do1.thememarket.ch.blue", 1);
        DetailActivity activity = open(ThemeType.CAR_HOME, 1, "使用此主题");
        assertTrue(activity.findViewById(R.id.btn_upgrade).isShown());
        assertEquals("下载更新", text(activity, R.id.btn_upgrade));
        activity.findViewById(R.id.btn_upgrade).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The upgrade download also ends in the installer with request code 100, and the upgrade
        // button then reads as finished.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("下载完成", text(activity, R.id.btn_upgrade));
    }

    @Test
    public void activationCodeIsSentAndTheRefusalShown() {
        DetailActivity activity = open(ThemeType.CAR_HOME, 1, "扫码购买");
        activity.findViewById(R.id.btn_active).performClick();
        // The activation dialog is tagged active_fragment, and its button is found only once it is
        // on screen.
        waitFor(() -> shown(dialog(activity, "active_fragment"), View.class, v -> v.getId() == R.id.btn_activate).size() == 1);
        View activate = shown(dialog(activity, "active_fragment"), View.class, v -> v.getId() == R.id.btn_activate).get(0);
        // An empty code is rejected locally with a toast before any request is made.
        activate.performClick();
        assertEquals("请输入激活码", toast());
        ((EditText) shown(dialog(activity, "active_fragment"), EditText.class, v -> true).get(0)).setText("ABC123");
        activate.performClick();
        // The server refuses ABC123, and CDK_NONE's message comes back as a toast.
        waitFor(() -> "激活码不存在".equals(toast()));
        // The parameters arrive in the order ActivateDialog adds them: userId, themeId, cdk.
        assertTrue(requested("cdk/activate?userId=&themeId=1&cdk=ABC123"));
    }

    @Test
    public void thumbnailsPreviewAndDiscountTooltip() {
        DetailActivity activity = open(ThemeType.CAR_HOME, 1, "扫码购买");
        // Tapping the second thumbnail opens the preview activity with all three image URLs.
        activity.findViewById(R.id.iv_thumbnail_2).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(GPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(3, preview.getStringArrayListExtra("urls").size());

        // The discount icon shows the tooltip text from resources.
        activity.findViewById(R.id.ib_discount_count).performClick();
        waitFor(() -> shownText(activity, activity.getString(R.string.discount_tooltips)) != null);
    }

    @Test
    public void backDuringADownloadAsksAndCancels() throws Exception {
        DetailActivity activity = open(ThemeType.CAR_HOME, 3, "下载主题");
        // Inside this block the download connects but never gets data, so it is still running when
        // back is pressed.
        try (ServerSocket ignored = silentProxy()) {
            activity.findViewById(R.id.btn_buy).performClick();
            activity.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("正在下载中，确定取消下载？", shadowOf(dialog).getMessage().toString());
            assertFalse(activity.isFinishing());
            // Confirming cancels the download and closes the page.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(activity::isFinishing);
        }
        // With the socket closed and the download cancelled, no installer was ever started.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }
}

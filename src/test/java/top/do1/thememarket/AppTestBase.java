/*
 * Robolectric test base that starts a fresh ThemeMarketServer before each test and routes the
 * app's HTTPS traffic to it through the JVM proxy properties. Helpers install fake packages, start
 * MainActivity, run the main looper until a condition holds, and count logged requests by
 * substring. Other helpers find views that are really on screen and read the latest toast. The
 * request log is also kept statically so that the static waitFor can print it when it fails.
 */
package top.do1.thememarket;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lzy.okgo.OkGo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import click.ClickGuard;
import com.blankj.utilcode.util.SPUtils;
import stubserver.ThemeMarketServer;
import top.do1.thememarket.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh server stand-in, reached as the HTTPS proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ThemeMarketServer server;
    /** What the server saw, told when a wait fails. */
    private static Object seen;

    @Before
    public void startServer() {
        server = ThemeMarketServer.start();
        // The log is kept in a static field because waitFor is static and has no server to ask.
        seen = server.requests();
        useProxyPort(server.port());
        // these statics outlive a test: the guard's last click (clocks restart) and utilcodex's preferences
        ClickGuard.isFastClick(0);
        // clear(true) commits at once, so this test reads nothing the previous test saved.
        SPUtils.getInstance().clear(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void useProxyPort(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /**
     * Registers the package in the shadow package manager with the given versionCode and the name
     * 1.0, so the app sees it as installed.
     */
    protected static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected static MainActivity startMain() {
        // The storage permission is granted before setup, so the activity starts with it already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the network answers. */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 3000 rounds of a 10 ms sleep, about 30 seconds plus looper work. Answers arrive
        // from background threads, so each round idles the looper again to run what they posted.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached; requests: " + seen);
    }

    protected boolean requested(String part) {
        // Matching is by substring on each logged request, so themeId=1 also matches themeId=10.
        return server.requests().stream().anyMatch(r -> r.contains(part));
    }

    protected long count(String part) {
        return server.requests().stream().filter(r -> r.contains(part)).count();
    }

    /**
     * The next page of a list holding 12 fails and the error state shows: its retry loads page one
     * again, and the page that failed comes next.
     */
    protected void failedNextPageRetriesFromPageOne(Activity activity, RecyclerView rv, String list) throws IOException {
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) rv.getAdapter();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) rv.getParent();
        // The first page is expected to hold 10 items, and the next page brings the other 2.
        waitFor(() -> adapter.getData().size() == 10 && !swipe.isRefreshing());
        // The socket closes when the block ends, so the proxy port now refuses connections and the
        // next page fails fast.
        try (ServerSocket socket = new ServerSocket(0)) {
            useProxyPort(socket.getLocalPort());
        }
        // Evicting pooled connections forces the next request onto a new connection to the dead
        // port.
        OkGo.getInstance().getOkHttpClient().connectionPool().evictAll();
        // Scrolling to the last item makes the adapter ask for the next page.
        rv.scrollToPosition(adapter.getItemCount() - 1);
        waitFor(() -> shownText(activity, "加载失败，点击重试") != null);
        useProxyPort(server.port());
        // Counted before the click so the wait below can tell that a new page-one request was
        // made.
        long firstPages = count(list + "?pageNum=1");
        shownText(activity, "加载失败，点击重试").performClick();
        waitFor(() -> count(list + "?pageNum=1") > firstPages && !swipe.isRefreshing());
        // With page one reloaded, scrolling to the end loads page two again, which makes 12 items.
        rv.scrollToPosition(adapter.getItemCount() - 1);
        waitFor(() -> adapter.getData().size() == 12);
    }

    protected static <T extends View> List<T> shown(Activity activity, Class<T> type, Predicate<T> filter) {
        return shown(activity.getWindow().getDecorView(), type, filter);
    }

    /** In a dialog fragment's window. */
    protected static <T extends View> List<T> shown(Fragment dialog, Class<T> type, Predicate<T> filter) {
        // A null dialog, or one with no view yet, gives an empty list, so waits can poll before
        // the dialog exists.
        return dialog == null || dialog.getView() == null ? new ArrayList<>() : shown(dialog.getView(), type, filter);
    }

    private static <T extends View> List<T> shown(View root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        collect(root, type, filter, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> filter, List<T> found) {
        // kept pages lie beside the current one, out of sight
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Matches are collected depth-first, parent before children, so shownText returns the
        // first match in that order.
        if (type.isInstance(view) && filter.test((T) view)) {
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, filter, found);
            }
        }
    }

    protected static TextView shownText(Activity activity, String text) {
        List<TextView> views = shown(activity, TextView.class, v -> v.getText().toString().equals(text));
        return views.isEmpty() ? null : views.get(0);
    }

    protected static String toast() {
        // Idles the main looper first so that toasts posted but not yet shown are counted; returns
        // null when there is no toast.
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        // utilcodex shows its text in a view of its own
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }
}

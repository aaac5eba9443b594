/*
 * Shows one theme from the market and walks the user through buying, downloading, installing and
 * applying it. Each start reads the theme id and type from the intent extras, fetches the theme
 * over HTTP and binds its name, thumbnails, tags, price and discount views. A repeating handler
 * message polls the order endpoint, and each reply goes through updateButtonState. That method
 * sets the shared state field, which the buy button's click handler switches on to show a payment
 * QR code, download the APK, launch the installer or apply the theme. The installer's result comes
 * back through onActivityResult, which applies the theme or reports the failure.
 */
package top.do1.thememarket.ui.theme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;

import status.ResultCode;

import base.BaseActivity;
import base.BaseHandler;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.IntentUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gturedi.views.StatefulLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okrx2.adapter.ObservableResponse;
import com.previewlibrary.GPreviewBuilder;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;
import com.google.gson.reflect.TypeToken;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import app.theme2.ApiErrorObserver;
import app.theme2.ThemeState;
import app.theme2.ThemeType;

import convert.JsonConverter;

import app.order.ActivateDialog;

import click.ClickGuard;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.model.AppProduct;
import app.model.Order;

import preview.PreviewImage;

import api.ApiResponse;

import top.do1.thememarket.R;

import app.theme.ThemeUtils;
import app.theme.TouchEffectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Lifecycle order matters: onCreate binds views and listeners once, onStart loads the theme from
 * the current intent, onResume restarts order polling and onPause stops it.
 */
public class DetailActivity extends BaseActivity {
    private static final String TAG = "DetailActivity";
    /**
     * Decides which apply path runs and which installed check marks the theme as in use; taken
     * from the "theme_type" extra.
     */
    private ThemeType themeType;
    private int themeId;
    private String themeUuid;
    private AppProduct theme;
    /**
     * Id of the last theme whose load was started; handleIntent compares against it so a repeated
     * onStart with the same intent does not reload the page.
     */
    private int lastThemeId;
    /**
     * Set only when the payment QR dialog is shown; once an order reads as paid, updateButtonState
     * dismisses it and shows a toast.
     */
    private QrCodeDialogFragment qrcodeFragment;
    /**
     * Holds the most recent download, from either the buy or the upgrade path; onBackPressed reads
     * its status and onDestroy unregisters its listener.
     */
    private DownloadTask downloadTask;
    /**
     * Full-size image URLs, in thumbnail order, for each non-empty thumbnail path; rebuilt on
     * every bind and handed to the image previewer.
     */
    private List<PreviewImage> previewImages;
    /**
     * Drives handleBuyAction; updateButtonState rewrites it from the order reply and local install
     * state, and the download and upgrade listeners move it to DOWNLOADED when a file finishes.
     */
    private ThemeState state = ThemeState.NONE;

    /**
     * Shared so a new discount tooltip can dismiss any open one, and so onPause can close them
     * all.
     */
    private ToolTipsManager popupManager = new ToolTipsManager();

    private ViewGroup rootLayout;
    private StatefulLayout statefulLayout;
    private TextView nameView;
    private ImageView thumbnail1;
    private ImageView thumbnail2;
    private ImageView thumbnail3;
    private TextView discountDatetime1;
    private TextView discountDatetime2;
    private TextView discountDatetime3;
    private TextView description;
    private TextView versionNameLabel;
    private TextView versionName;
    private TextView sizeLabel;
    private TextView size;
    private TextView price;
    private TextView priceDiscounted;
    private ImageButton discountCountButton;
    private Button buyButton;
    private Button upgradeButton;
    private Button activeButton;
    private LinearLayout tagLayout;
    /**
     * Five background and text-colour pairs for tag buttons. bindTheme shuffles this list in
     * place, so the order carries over into the next bind.
     */
    private List<HashMap<String, Integer>> tagStyles = new ArrayList<HashMap<String, Integer>>() {{
        add(new HashMap<String, Integer>() {{
            put("bg", R.drawable.tag_bg_1);
            put("color", Color.parseColor("#000000"));
        }});
        add(new HashMap<String, Integer>() {{
            put("bg", R.drawable.tag_bg_2);
            put("color", Color.parseColor("#facccc"));
        }});
        add(new HashMap<String, Integer>() {{
            put("bg", R.drawable.tag_bg_3);
            put("color", Color.parseColor("#b2cce5"));
        }});
        add(new HashMap<String, Integer>() {{
            put("bg", R.drawable.tag_bg_4);
            put("color", Color.parseColor("#d5fad5"));
        }});
        add(new HashMap<String, Integer>() {{
            put("bg", R.drawable.tag_bg_5);
            put("color", Color.parseColor("#d3a7e2"));
        }});
    }};

    /**
     * Message 1 is the order-status poll: each run calls checkOrder and schedules the next run
     * five seconds later.
     */
    private Handler handler = new BaseHandler(this) {
        // Counts poll runs for the life of this handler, so at most 99 checks run through it
        // (count 1 to 99 passes, 100 stops), even across pause and resume.
        private int count = 0;

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (++count < 100) {
                        checkOrder();
                        // Clearing pending message 1 before rescheduling keeps a single poll chain
                        // alive when onResume or loadTheme has also queued one.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 5000);
                    }
                    break;
            }
        }
    };

    /**
     * Maps the theme and its order to a button label, button visibility and state. Any discount
     * other than zero with no order, or an unpaid one, means purchase. Otherwise the theme counts
     * as owned, and local files and installed packages decide the rest.
     */
    private void updateButtonState(Order order) {
        if (theme == null) {
            return;
        }
        // For example, discount 0.8 with a null order shows the buy-by-scan label and the price
        // views, while discount 0 skips straight to the owned branch.
        if (theme.getDiscount() != 0 && (null == order || order.getPayStatus() == 0)) {
            state = ThemeState.NONE;
            buyButton.setText("扫码购买");
            buyButton.setEnabled(true);
            activeButton.setVisibility(View.VISIBLE);
            price.setVisibility(View.VISIBLE);
            priceDiscounted.setVisibility(View.VISIBLE);
            discountCountButton.setVisibility(View.VISIBLE);
        } else {
            activeButton.setVisibility(View.INVISIBLE);
            price.setVisibility(View.INVISIBLE);
            priceDiscounted.setVisibility(View.INVISIBLE);
            discountCountButton.setVisibility(View.INVISIBLE);
            // An owned theme no longer needs order polling.
            handler.removeMessages(1);
            if (qrcodeFragment != null) {
                qrcodeFragment.dismiss();
                ToastUtils.showShort("付款成功或已拥有此主题，请下载使用...");
            }
            // Built-in themes have no APK, so the download and update checks are skipped for them.
            if (!TouchEffectManager.isBuiltInTheme(theme)) {
                // The update button appears only while an update exists and its APK has not
                // already been downloaded to the download folder plus the theme's APK path.
                if (TouchEffectManager.isUpdateAvailable(theme) && !FileUtils.isFileExists(OkDownload.getInstance().getFolder() + theme.getApkPath())) {
                    upgradeButton.setText("下载更新");
                    upgradeButton.setVisibility(View.VISIBLE);
                } else {
                    upgradeButton.setVisibility(View.GONE);
                }
                // A file at the download path makes the next buy click launch the installer; the
                // method returns here, before any installed-package checks.
                if (FileUtils.isFileExists(OkDownload.getInstance().getFolder() + theme.getApkPath())) {
                    state = ThemeState.DOWNLOADED;
                    buyButton.setText(TouchEffectManager.isUpdateAvailable(theme) ? "安装更新" : "安装主题");
                    buyButton.setEnabled(true);
                    return;
                }
            }
            // An installed, non-built-in package leads to "apply" or "in use", judged per theme
            // type. Car-home themes check whether the package is the default launcher, and
            // touch-effect themes compare the saved effect package with the theme UUID.
            if (!TouchEffectManager.isBuiltInTheme(theme) && AppUtils.isAppInstalled(theme.getPackageName())) {
                if (themeType == ThemeType.CAR_HOME) {
                    if (ThemeUtils.isDefaultHome(this, theme.getPackageName())) {
                        state = ThemeState.APPLIED;
                        buyButton.setText("当前正在使用");
                        buyButton.setEnabled(false);
                    } else {
                        state = ThemeState.INSTALLED;
                        buyButton.setText("使用此主题");
                        buyButton.setEnabled(true);
                    }
                } else if (themeType == ThemeType.ANDROID_HOME) {
                    state = ThemeState.INSTALLED;
                    buyButton.setText("使用此主题");
                    buyButton.setEnabled(true);
                } else if (themeType == ThemeType.TOUCH_EFFECT) {
                    if (TouchEffectManager.getTouchEffectPackage().equals(theme.getUuid()) && themeType == ThemeType.TOUCH_EFFECT) {
                        state = ThemeState.APPLIED;
                        buyButton.setText("当前正在使用");
                        buyButton.setEnabled(false);
                    } else {
                        state = ThemeState.INSTALLED;
                        buyButton.setText("使用此主题");
                        buyButton.setEnabled(true);
                    }
                }
            } else {
                // Owned but not on disk and not installed, so the next click downloads; for
                // built-in themes the button is hidden instead.
                state = ThemeState.PAYED;
                buyButton.setText("下载主题");
                buyButton.setEnabled(true);
                if (TouchEffectManager.isBuiltInTheme(theme)) {
                    buyButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows a loading view and requests the theme with the device serial, the screen width and
     * height in pixels, and the theme id. Both a network error and a non-success code show an
     * error view whose retry runs this method again.
     */
    private void loadTheme() {
        statefulLayout.showLoading("加载中...");
        DisplayMetrics metrics = ThemeUtils.getDisplayMetrics(DetailActivity.this);
        // The response body is parsed into ApiResponse<AppProduct> through the TypeToken. The work
        // runs on the io scheduler and its results arrive on the main thread, so the callbacks can
        // touch views.
        OkGo.<ApiResponse<AppProduct>>get("https://api.example/tms/theme/getById")
                .params("userId", ThemeUtils.getDeviceSerial())
                .params("w", metrics.widthPixels)
                .params("h", metrics.heightPixels)
                .params("id", themeId)
                .converter(new JsonConverter<>(new TypeToken<ApiResponse<AppProduct>>() {
                }.getType()))
                .adapt(new ObservableResponse<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiErrorObserver<Response<ApiResponse<AppProduct>>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Registering the subscription with addDisposable hands its lifetime to
                        // the base activity.
                        addDisposable(disposable);
                    }

                    @Override
                    public void onError(Throwable e) {
                        statefulLayout.showError(view -> retry(view));
                    }

                    @Override
                    public void onNext(Response<ApiResponse<AppProduct>> response) {
                        super.onNext(response);
                        if (response.body().code == ResultCode.SUCCESS.code()) {
                            theme = response.body().data;
                            statefulLayout.showContent();
                            bindTheme();
                            // Starts the first order check half a second after the content is
                            // bound, instead of waiting for the five-second poll.
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 500);
                        } else {
                            statefulLayout.showError(view -> retry(view));
                        }

                    }

                    private void retry(View view) {
                        loadTheme();
                    }
                });
    }

    /**
     * Fills every view from the loaded theme; does nothing if none has loaded yet. Thumbnails 2
     * and 3 are made visible only when their path is set.
     */
    private void bindTheme() {
        if (theme == null) {
            return;
        }
        nameView.setText(theme.getName());

        // A fresh list, so thumbnails from an earlier theme do not stay in the previewer after
        // onNewIntent loads a different one.
        previewImages = new ArrayList<PreviewImage>();
        String thumbnailPath1 = theme.getThumbnailPath1();
        String thumbnailPath2 = theme.getThumbnailPath2();
        String thumbnailPath3 = theme.getThumbnailPath3();

        // thumbnail1
        if (!StringUtils.isEmpty(thumbnailPath1)) {
            // Each slot shows the small URL, while the preview list gets the original URL. Every
            // filled slot also sets up its own discount countdown label.
            Glide.with(DetailActivity.this)
                    .load(theme.getThumbnailPath1ThumbnailUrl())
                    .placeholder(android.R.color.darker_gray)
                    .into(thumbnail1);
            previewImages.add(new PreviewImage(theme.getThumbnailPath1OriginalUrl()));
            bindDiscountCountdown(discountDatetime1);
        }
        // thumbnail2
        if (!StringUtils.isEmpty(thumbnailPath2)) {
            thumbnail2.setVisibility(View.VISIBLE);
            Glide.with(DetailActivity.this)
                    .load(theme.getThumbnailPath2ThumbnailUrl())
                    .placeholder(android.R.color.darker_gray)
                    .into(thumbnail2);
            previewImages.add(new PreviewImage(theme.getThumbnailPath2OriginalUrl()));
            bindDiscountCountdown(discountDatetime2);
        }
        // thumbnail3
        if (!StringUtils.isEmpty(thumbnailPath3)) {
            thumbnail3.setVisibility(View.VISIBLE);
            Glide.with(DetailActivity.this)
                    .load(theme.getThumbnailPath3ThumbnailUrl())
                    .placeholder(android.R.color.darker_gray)
                    .into(thumbnail3);
            previewImages.add(new PreviewImage(theme.getThumbnailPath3OriginalUrl()));
            bindDiscountCountdown(discountDatetime3);
        }
        // tags
        tagLayout.removeAllViews();

        // Tags arrive as one string separated by a pipe, e.g. "a|b|c" gives three buttons; the
        // pipe is escaped because split takes a regex.
        String tag = theme.getTag();
        if (!StringUtils.isEmpty(tag)) {
            List<String> tags = Arrays.asList(tag.split("\\|"));
            // Both the tag order and the style order are shuffled, so tags get different colours
            // on each bind.
            Collections.shuffle(tags);
            Collections.shuffle(tagStyles);
            for (int i = 0; i < tags.size(); i++) {
                Button button = new Button(this, null, 0);
                button.setText(tags.get(i));
                button.setTextSize(18);
                button.setHeight(24);
                button.setGravity(Gravity.CENTER);
                button.setPadding(4, 0, 4, 0);
                int index;
                // The first five tags get distinct styles; with seven tags, the sixth and seventh
                // each take a random style and may repeat one.
                if (i >= tagStyles.size()) {
                    Random r = new Random();
                    index = r.nextInt(tagStyles.size());
                } else {
                    index = i;
                }
                // The fallbacks apply only if a style map lacks a key, which none of the five
                // defined maps does.
                int bg = tagStyles.get(index).getOrDefault("bg", R.drawable.tag_bg_1);
                int color = tagStyles.get(index).getOrDefault("color", android.R.color.black);
                button.setBackground(AppCompatResources.getDrawable(this, bg));
                button.setTextColor(color);
                tagLayout.addView(button);
            }
        }

        // description
        description.setText(theme.getDescription());
        versionNameLabel.setVisibility(View.VISIBLE);
        versionName.setVisibility(View.VISIBLE);
        versionName.setText(theme.getVersionName());
        // Built-in themes hide the version label and value, overriding the VISIBLE set just above.
        versionNameLabel.setVisibility(TouchEffectManager.isBuiltInTheme(theme) ? View.GONE : View.VISIBLE);
        versionName.setVisibility(TouchEffectManager.isBuiltInTheme(theme) ? View.GONE : View.VISIBLE);

        // size
        size.setText(ThemeUtils.formatSize(theme.getSize()));
        // price
        price.setText(String.format(Locale.getDefault(), "￥%s", theme.getPrice()).replaceAll("\\.0$", ""));
        // A discount of exactly 1.0 leaves the original price unstyled; any other value greys it
        // and strikes it through.
        if (theme.getDiscount() != 1.0f) {
            price.setTextColor(Color.GRAY);
            price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // Formats to one decimal, then drops a trailing zero after either a dot or a comma to
        // cover both decimal separators. Price 20 at discount 0.75 gives 15.0, shown as ￥15; price
        // 10 at 0.85 gives ￥8.5.
        priceDiscounted.setText(String.format(Locale.getDefault(), "￥%.1f", theme.getPrice() * theme.getDiscount()).replaceAll("[.,]0$", ""));
        // discount count
        switch (theme.getDiscountCount()) {
            case 1:
                discountCountButton.setBackgroundResource(R.drawable.icon_discount_1);
                break;
            case 2:
                discountCountButton.setBackgroundResource(R.drawable.icon_discount_2);
                break;
            case 3:
                discountCountButton.setBackgroundResource(R.drawable.icon_discount_3);
                break;
            case 4:
                discountCountButton.setBackgroundResource(R.drawable.icon_discount_4);
                break;
            case 5:
                discountCountButton.setBackgroundResource(R.drawable.icon_discount_5);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the discount title and time left into one thumbnail's label, or hides it when the
     * theme has no end time.
     */
    private void bindDiscountCountdown(TextView discountDatetimeBtn) {
        if (theme == null || discountDatetimeBtn == null) {
            return;
        }
        String endTime = theme.getDiscountDatetimeEnd();
        if (StringUtils.isEmpty(endTime)) {
            discountDatetimeBtn.setVisibility(View.GONE);
        } else {
            String remaining;
            // Milliseconds from now to the end time; zero or less means the discount has ended.
            long ms = TimeUtils.getTimeSpanByNow(endTime, TimeConstants.MSEC);
            if (ms <= 0) {
                // 活动过期
                endTime = TimeUtils.millis2String(app.theme.TimeUtils.getEndOfDayMillis());
            }
            // 持续时间不论是否过期
            remaining = TimeUtils.getFitTimeSpanByNow(endTime, 3);
            // The label is hidden when the formatted span is "-" or empty, so an empty label never
            // shows.
            if ("-".equals(remaining) || "".equals(remaining)) {
                discountDatetimeBtn.setVisibility(View.GONE);
            } else {
                discountDatetimeBtn.setVisibility(View.VISIBLE);
                // The text is the theme's discount title joined to the span string, formatted to
                // at most three units.
                discountDatetimeBtn.setText(theme.getDiscountTitle() + "剩" + remaining);
            }
        }
    }

    /**
     * Each button delegates to a public action method, which applies its own fast-click guard.
     */
    private void bindClickListeners() {
        // 购买/下载/安装
        findViewById(R.id.btn_buy).setOnClickListener(v -> onBuyClick(v));
        // 预览样图
        findViewById(R.id.iv_thumbnail_1).setOnClickListener(v -> onThumbnail1Click(v));
        findViewById(R.id.iv_thumbnail_2).setOnClickListener(v -> onThumbnail2Click(v));
        findViewById(R.id.iv_thumbnail_3).setOnClickListener(v -> onThumbnail3Click(v));
        // 更新
        findViewById(R.id.btn_upgrade).setOnClickListener(v -> onUpgradeClick(v));
        // 优惠活动
        findViewById(R.id.ib_discount_count).setOnClickListener(v -> onDiscountCountClick(v));
        // 激活码
        findViewById(R.id.btn_active).setOnClickListener(v -> onActiveClick(v));
    }

    /**
     * Must run before any bind or state update, since those methods use these fields without null
     * checks.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.cl_main);
        statefulLayout = findViewById(R.id.stateful);
        nameView = findViewById(R.id.tv_name);
        thumbnail1 = findViewById(R.id.iv_thumbnail_1);
        thumbnail2 = findViewById(R.id.iv_thumbnail_2);
        thumbnail3 = findViewById(R.id.iv_thumbnail_3);
        discountDatetime1 = findViewById(R.id.btn_discount_datetime_1);
        discountDatetime2 = findViewById(R.id.btn_discount_datetime_2);
        discountDatetime3 = findViewById(R.id.btn_discount_datetime_3);
        description = findViewById(R.id.tv_description);
        price = findViewById(R.id.tv_price);
        priceDiscounted = findViewById(R.id.tv_price_discounted);
        discountCountButton = findViewById(R.id.ib_discount_count);
        buyButton = findViewById(R.id.btn_buy);
        versionNameLabel = findViewById(R.id.tv_version_name_label);
        versionName = findViewById(R.id.tv_version_name);
        sizeLabel = findViewById(R.id.tv_size_label);
        size = findViewById(R.id.tv_size);
        upgradeButton = findViewById(R.id.btn_upgrade);
        activeButton = findViewById(R.id.btn_active);
        tagLayout = findViewById(R.id.ll_tag);
    }

    /**
     * Reports a finished download to the order record endpoint with device serial, theme id and
     * app version code; the reply gets no handling beyond the base observer.
     */
    private void addOrderRecord() {
        OkGo.<ApiResponse<String>>get("https://api.example/tms/order/addRecord")
                .params("userId", ThemeUtils.getDeviceSerial())
                .params("themeId", themeId)
                .params("appVersionCode", AppUtils.getAppVersionCode())
                .converter(new JsonConverter<>(new TypeToken<ApiResponse<String>>() {
                }.getType()))
                .adapt(new ObservableResponse<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiErrorObserver<Response<ApiResponse<String>>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(Response<ApiResponse<String>> response) {
                        super.onNext(response);
                    }
                });
    }

    /**
     * Removes the downloaded APK, starts whichever apply step the theme type needs and finishes
     * the activity. The tracking call and finish() run for every type, and they run before the
     * touch-effect image has loaded.
     */
    private void applyTheme() {
        if (theme == null) {
            return;
        }
        // 清除缓存文件
        FileUtils.delete(OkDownload.getInstance().getFolder() + theme.getApkPath());
        // A car-home theme applies only by being the default launcher: if it already is, the home
        // screen opens; otherwise the user is sent to the default-apps settings.
        if (themeType == ThemeType.CAR_HOME) {
            String packageName = theme.getPackageName();
            if (ThemeUtils.isDefaultHome(this, packageName)) {
                ActivityUtils.startHomeActivity();
            } else {
                ThemeUtils.openDefaultAppsSettings();
                ToastUtils.showLong("请手动选择默认主屏幕应用");
            }
        } else if (themeType == ThemeType.ANDROID_HOME) {
            String packageName = theme.getPackageName();
            // An Android-home theme is applied by a broadcast-style notification to
            // TouchEffectManager with the package name.
            TouchEffectManager.notifySkinChanged(this, packageName);
        } else if (themeType == ThemeType.TOUCH_EFFECT) {
            // The touch effect needs the theme's first QR-code image as a bitmap. Loading it
            // through the application context keeps the request alive after this activity
            // finishes; the effect switches and the UUID is saved only once the image arrives.
            Glide.with(getApplicationContext()).asBitmap().load(theme.getQrCodePath1OriginalUrl()).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    TLogService.loge("tma", TAG, "onLoadFailed " + e.getMessage());
                    ToastUtils.showShort("资源下载失败，请稍微再试");
                    // Returning false from either callback lets Glide carry on with its normal
                    // handling.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    TLogService.logd("tma", TAG, "onResourceReady");
                    TouchEffectManager.notifyTouchEffectChanged(DetailActivity.this, theme, resource);
                    // 缓存触摸特效包名
                    TouchEffectManager.saveTouchEffectPackage(theme.getUuid());
                    buyButton.setText("当前正在使用");
                    buyButton.setEnabled(false);
                    ToastUtils.showShort("已更换触摸特效，请滑动手指");
                    return false;
                }
            }).preload();
        }
        // 埋点
        ThemeUtils.trackThemeHit("apply_theme_after_installed", themeId);
        // Runs right after the preload is queued, so the touch-effect callback's button updates
        // land on a finishing activity.
        finish();
    }

    /**
     * Asks whether this device has an order for the theme. "No data" means no order, and success
     * passes the order on; any other code leaves the buttons as they are.
     */
    private void checkOrder() {
        if (theme == null) {
            return;
        }
        OkGo.<ApiResponse<Order>>get("https://api.example/tms/order/check")
                .params("userId", ThemeUtils.getDeviceSerial())
                .params("themeId", themeId)
                .converter(new JsonConverter<>(new TypeToken<ApiResponse<Order>>() {
                }.getType()))
                .adapt(new ObservableResponse<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiErrorObserver<Response<ApiResponse<Order>>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(Response<ApiResponse<Order>> response) {
                        super.onNext(response);
                        if (response.body().code == ResultCode.RESULE_DATA_NONE.code()) {
                            updateButtonState(null);
                        } else if (response.body().code == ResultCode.SUCCESS.code()) {
                            Order order = response.body().data;
                            updateButtonState(order);
                        }
                    }
                });
    }

    /**
     * Reads theme type, id and UUID from the extras; with no extras at all the activity just
     * closes. It is called from both onStart and onNewIntent.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        themeType = (ThemeType) bundle.getSerializable("theme_type");
        themeId = bundle.getInt("theme_id");
        themeUuid = bundle.getString("theme_uuid");
        // Starting again with the same id skips the reload and keeps the current view state, e.g.
        // after coming back from the installer.
        if (lastThemeId == themeId) {
            return;
        }
        lastThemeId = themeId;
        // The id is recorded before loading so a failed load is not retried on the next onStart;
        // retry goes through the error view instead.
        ThemeUtils.updatePageThemeId(themeId);
        loadTheme();
    }

    private void onActiveClick(View v) {
        showActiveFragment();
    }

    private void onBuyClick(View v) {
        handleBuyAction();
    }

    private void onDiscountCountClick(View v) {
        showDiscountTooltip();
    }

    private void onThumbnail1Click(View v) {
        showPreview();
    }

    private void onThumbnail2Click(View v) {
        showPreview();
    }

    private void onThumbnail3Click(View v) {
        showPreview();
    }

    private void onUpgradeClick(View v) {
        upgradeTheme();
    }


    /**
     * Opens the activation-code dialog with the theme's id, name, price and discount. This reads
     * the theme directly, so it depends on a theme having loaded.
     */
    public void showActiveFragment() {
        if (ClickGuard.isFastClick(R.id.btn_active)) {
            return;
        }
        TLogService.logd("tma", TAG, "show active fragment");
        // 埋点
        ThemeUtils.trackThemeHit("show_active_by_user_click", -1);
        DialogFragment newFragment = ActivateDialog.newInstance(themeId, theme.getName(), theme.getPrice(), theme.getDiscount());
        newFragment.show(getSupportFragmentManager(), "active_fragment");
    }

    /**
     * Single entry point for the buy button; what a click does depends entirely on the state set
     * by updateButtonState or the download listener.
     */
    public void handleBuyAction() {
        if (ClickGuard.isFastClick(R.id.btn_buy)) {
            return;
        }
        if (theme == null) {
            return;
        }
        switch (state) {
            case NONE:
                TLogService.logd("tma", TAG, "show pay qrcode by user click");
                // 埋点
                ThemeUtils.trackThemeHit("show_pay_qrcode_by_user_click", themeId);
                // Create and show the dialog.
                qrcodeFragment = QrCodeDialogFragment.newInstance(theme.getPrice() * theme.getDiscount(), theme.getId(), theme.getName());
                // The QR dialog gets the discounted amount, price times discount, and is
                // remembered so a later paid order can dismiss it.
                qrcodeFragment.show(getSupportFragmentManager(), "qrcode_fragment");
                break;
            case PAYED:
                TLogService.logd("tma", TAG, "download theme");
                // 埋点
                ThemeUtils.trackThemeHit("download_theme_by_user_click", themeId);
                // 下载
                GetRequest<File> request = OkGo.get(theme.getApkPathUrl());
                // The download is keyed by the APK URL and its listener is tagged with the theme
                // UUID, the tag onDestroy uses to unregister it.
                downloadTask = OkDownload.request(theme.getApkPathUrl(), request);
                downloadTask.register(new DownloadListener(theme.getUuid()) {
                    @Override
                    public void onError(Progress progress) {
                        TLogService.loge("tma", TAG, "onError");
                        // Re-enabling the button lets the user retry, because state stays PAYED
                        // after an error.
                        buyButton.setEnabled(true);
                        ToastUtils.showLong("下载失败，请检查网络后重试或联系客服(" + progress.exception.getMessage() + ")。");
                    }

                    @Override
                    public void onFinish(File file, Progress progress) {
                        TLogService.logd("tma", TAG, "onFinish");
                        // Finishing moves to DOWNLOADED, records the order and opens the installer
                        // at once, so the buy button will reinstall if the install is abandoned.
                        state = ThemeState.DOWNLOADED;
                        buyButton.setText("安装主题");
                        buyButton.setEnabled(true);
                        // 记录
                        addOrderRecord();
                        // 埋点
                        ThemeUtils.trackThemeHit("install_theme_after_download", themeId);
                        // Request code 100 routes the installer's result to onActivityResult.
                        DetailActivity.this.startActivityForResult(IntentUtils.getInstallAppIntent(OkDownload.getInstance().getFolder() + theme.getApkPath()).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 100);
                    }

                    @Override
                    public void onProgress(Progress progress) {
                        TLogService.logd("tma", TAG, "onProgress--->" + progress.toString());
                        // Fraction is 0 to 1, so 0.4567 shows as 45.7%; the button stays disabled
                        // while bytes arrive.
                        buyButton.setText(String.format(Locale.getDefault(), "已下载%.1f%%", progress.fraction * 100));
                        buyButton.setEnabled(false);
                    }

                    @Override
                    public void onRemove(Progress progress) {
                        TLogService.logd("tma", TAG, "onRemove");
                    }

                    @Override
                    public void onStart(Progress progress) {
                        TLogService.logd("tma", TAG, "onStart");
                        buyButton.setText("开始下载");
                        buyButton.setEnabled(false);
                    }
                }).save();
                // Naming the file after the theme's APK path places it at the download folder plus
                // that path, the same location the file-exists checks and the installer use.
                downloadTask.fileName(theme.getApkPath());
                downloadTask.start();
                break;
            case DOWNLOADED:
                TLogService.logd("tma", TAG, "install theme by user click");
                // 埋点
                ThemeUtils.trackThemeHit("install_theme_by_user_click", themeId);
                DetailActivity.this.startActivityForResult(IntentUtils.getInstallAppIntent(OkDownload.getInstance().getFolder() + theme.getApkPath()).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 100);
                break;
            case INSTALLED:
                // Installed but not yet in use: apply it and close the page.
                applyTheme();
                break;
            default:
                break;

        }
    }

    public void showDiscountTooltip() {
        if (ClickGuard.isFastClick(R.id.ib_discount_count)) {
            return;
        }
        // The tooltip is anchored to the discount button and drawn inside the root layout.
        ToolTip.Builder builder = new ToolTip.Builder(DetailActivity.this, discountCountButton, rootLayout, getString(R.string.discount_tooltips), 0);
        popupManager.dismissAll();
        popupManager.show(builder.build());
    }

    public void showPreview() {
        // The three checks are joined with || and short-circuit, so only the first thumbnail's
        // guard is consulted unless it reports a fast click.
        if (ClickGuard.isFastClick(R.id.iv_thumbnail_1) ||
                ClickGuard.isFastClick(R.id.iv_thumbnail_2) ||
                ClickGuard.isFastClick(R.id.iv_thumbnail_3)) {
            return;
        }
        // Always opens at the first image, whichever thumbnail was tapped.
        if (previewImages != null && previewImages.size() > 0) {
            GPreviewBuilder.from(DetailActivity.this)
                    .setSingleFling(false)
                    .setData(previewImages)
                    .setCurrentIndex(0)
                    .setDrag(false)
                    .setType(GPreviewBuilder.IndicatorType.Dot)
                    .start();
        }
    }

    /**
     * Downloads the newer APK to the same path as a normal download. Progress is shown on the
     * update button, and both buttons stay disabled until the download finishes or fails.
     */
    public void upgradeTheme() {
        if (ClickGuard.isFastClick(R.id.btn_upgrade)) {
            return;
        }
        TLogService.logd("tma", TAG, "upgrade clicked");
        // 下载更新
        GetRequest<File> request = OkGo.get(theme.getApkPathUrl());
        downloadTask = OkDownload.request(theme.getApkPathUrl(), request);
        downloadTask.register(new DownloadListener(theme.getUuid()) {
            @Override
            public void onError(Progress progress) {
                TLogService.loge("tma", TAG, "onError");
                upgradeButton.setEnabled(true);
                buyButton.setEnabled(true);
            }

            @Override
            public void onFinish(File file, Progress progress) {
                TLogService.logd("tma", TAG, "onFinish");
                // After an update download the state becomes DOWNLOADED, so the buy button can
                // relaunch the installer if this attempt is dropped.
                state = ThemeState.DOWNLOADED;
                upgradeButton.setText("下载完成");
                upgradeButton.setEnabled(true);
                buyButton.setEnabled(true);
                // 埋点
                ThemeUtils.trackThemeHit("install_theme_after_upgrade", themeId);
                DetailActivity.this.startActivityForResult(IntentUtils.getInstallAppIntent(OkDownload.getInstance().getFolder() + theme.getApkPath()).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 100);
            }

            @Override
            public void onProgress(Progress progress) {
                TLogService.logd("tma", TAG, "onProgress--->" + progress.toString());
                upgradeButton.setText(String.format(Locale.getDefault(), "已下载%.1f%%", progress.fraction * 100));
                upgradeButton.setEnabled(false);
                buyButton.setEnabled(false);
            }

            @Override
            public void onRemove(Progress progress) {
                TLogService.logd("tma", TAG, "onRemove");
            }

            @Override
            public void onStart(Progress progress) {
                TLogService.logd("tma", TAG, "onStart");
                upgradeButton.setText("开始下载");
                upgradeButton.setEnabled(false);
                buyButton.setEnabled(false);
            }
        }).save();
        downloadTask.fileName(theme.getApkPath());
        downloadTask.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the installer launches, request code 100, are handled.
        if (requestCode == 100) {
            // RESULT_FIRST_USER is treated as a failed install: the APK is deleted so
            // updateButtonState will no longer offer to install it.
            if (resultCode == RESULT_FIRST_USER) {
                FileUtils.delete(OkDownload.getInstance().getFolder() + theme.getApkPath());
                ToastUtils.showLong("安装失败，请重新下载安装或联系客服(" + resultCode + ")。");
            } else {
                // Any other result, including a cancel, counts as success only if the package is
                // now installed and no update is pending; a successful check applies the theme,
                // which also finishes the page.
                if (AppUtils.isAppInstalled(theme.getPackageName()) && !TouchEffectManager.isUpdateAvailable(theme)) {
                    upgradeButton.setVisibility(View.GONE);
                    applyTheme();
                } else {
                    // Otherwise the installed copy is taken to block the update. The dialog cannot
                    // be cancelled, and its only button starts uninstalling the old package.
                    Dialog dialog = new AlertDialog.Builder(this)
                            .setTitle("更新失败")
                            .setMessage("请手动卸载该主题的旧版本，再重新安装。\n\n如多次失败请联系客服。")
                            .setPositiveButton(android.R.string.yes, (dialog1, which) -> uninstallOldVersion(dialog1, which))
                            .setCancelable(false)
                            .create();
                    // Showing a dialog on a finishing activity would fail, so it is skipped in
                    // that case.
                    if (!this.isFinishing()) {
                        dialog.show();
                    }
                }
            }
        }
    }

    private void uninstallOldVersion(DialogInterface dialog, int which) {
        AppUtils.uninstallApp(theme.getPackageName());
    }

    /**
     * While the current download is waiting or loading, Back asks for confirmation instead of
     * leaving; in every other case it behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (downloadTask != null) {
            int status = downloadTask.progress.status;
            if (status == Progress.WAITING || status == Progress.LOADING) {
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage("正在下载中，确定取消下载？")
                        .setPositiveButton(android.R.string.yes, (dialog1, which) -> cancelDownloadAndFinish(dialog1, which))
                        .setNegativeButton(android.R.string.no, (dialog1, which) -> dismissDialog(dialog1, which))
                        .create();
                if (!this.isFinishing()) {
                    dialog.show();
                }
                return;
            }
        }
        super.onBackPressed();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void cancelDownloadAndFinish(DialogInterface dialog, int which) {
        // Pausing stops the transfer and remove drops the task before the activity closes.
        downloadTask.pause();
        downloadTask.remove();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLogService.logd("tma", TAG, "onCreate");
        setContentView(R.layout.activity_detail);
        bindViews();
        bindClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadTask != null) {
            // Unregisters this page's listener by the theme UUID so the download task stops
            // calling back into the destroyed activity.
            downloadTask.unRegister(theme.getUuid());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TLogService.logd("tma", TAG, "onNewIntent");
        // setIntent makes the next onStart read the new intent; handleIntent here loads the new
        // theme at once if its id differs.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing every message stops order polling while the page is hidden.
        handler.removeCallbacksAndMessages(null);
        popupManager.dismissAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TLogService.logd("tma", TAG, "onResume");
        // Each resume restarts polling with a five-second delay, although count keeps its value
        // across restarts.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TLogService.logd("tma", TAG, "onStart");
        // Runs on every start; the lastThemeId check in handleIntent keeps it from reloading the
        // same theme.
        handleIntent(getIntent());
    }

}

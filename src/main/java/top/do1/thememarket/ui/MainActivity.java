/*
 * Hosts the app's bottom-tab home, where a RadioGroup drives a NoScrollViewPager holding car home,
 * Android home and touch effect theme tabs plus the user's own page. Storage permission is
 * requested on start: granting it leads to a daily update check, while denying it opens the app's
 * settings page and closes the activity. Some tabs depend on device conditions, and checkedId
 * keeps the last accepted tab so a refused click can restore the selection. The package tab never
 * stays selected; it fetches a package theme and hands the result to PackageThemeObserver.
 */
package top.do1.thememarket.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.blankj.utilcode.util.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okrx2.adapter.ObservableResponse;
import com.yanzhenjie.permission.AndPermission;

import api.ApiResponse;

import base.BaseActivity;

import app.model.AppProduct;

import app.order.MineFragment;

import app.theme.TouchEffectManager;
import app.theme.ThemeUtils;
import app.theme.UpdateChecker;

import convert.JsonConverter;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import top.do1.thememarket.R;
import top.do1.thememarket.ui.theme.ThemeTabFragment;
import top.do1.thememarket.ui.view.NoScrollViewPager;

import pager.ThemePagerAdapter;

import app.theme2.ThemeType;

/**
 * app首页
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    private RadioGroup radioGroup;
    private NoScrollViewPager viewPager;

    // 动态权限
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The request starts before the layout is set up, and its outcome arrives later through
        // onPermissionsGranted or onPermissionsDenied.
        AndPermission.with(this).runtime().permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(this::onPermissionsGranted)
                .onDenied(this::onPermissionsDenied)
                .start();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();

        // onTabClicked relies on this page order: index 0 is car home, 1 is Android home, 2 is
        // touch effect, and the last (index 3 with four pages) is the user's page.
        final List fragmentList = new ArrayList<>();
        fragmentList.add(ThemeTabFragment.newInstance(ThemeType.CAR_HOME));
        fragmentList.add(ThemeTabFragment.newInstance(ThemeType.ANDROID_HOME));
        fragmentList.add(ThemeTabFragment.newInstance(ThemeType.TOUCH_EFFECT));
        fragmentList.add(MineFragment.newInstance());

        ThemePagerAdapter themePagerAdapter = new ThemePagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(themePagerAdapter);

        // Click listeners, rather than a checked-change listener, let each handler refuse a tab
        // and re-check the previous one.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setOnClickListener(v -> onTabClicked(fragmentList, v));
        }

        // Set before the first check, so a refused first click falls back to the car home tab.
        checkedId = R.id.rb_car_home;
        radioGroup.check(R.id.rb_car_home);
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewpager);
        radioGroup = findViewById(R.id.rg_main);
    }

    /**
     * Id of the last tab whose page was actually shown; refused clicks and package clicks restore
     * it.
     */
    private int checkedId;

    private void onPermissionsGranted(List permissions) {
        TLogService.logd("tma", TAG, "permissions granted");
        ThemeUtils.trackThemeHit("permissions_granted", -1);

        UpdateChecker.checkUpdateOncePerDay(this);
    }

    private void onPermissionsDenied(List permissions) {
        TLogService.logd("tma", TAG, "permissions denied");
        ThemeUtils.trackThemeHit("permissions_denied", -1);

        ToastUtils.showLong("应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。");

        // 无权限，引导用户到设置中去进行设置
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);

        // The activity closes after opening settings, so it does not stay open without the
        // permission.
        finish();
    }

    /**
     * Only tabs that pass their checks update checkedId and move the pager, without scroll
     * animation.
     */
    private void onTabClicked(List fragmentList, View v) {
        switch (v.getId()) {
            case R.id.rb_my:
                checkedId = v.getId();
                viewPager.setCurrentItem(fragmentList.size() - 1, false);
                TLogService.logd("tma", TAG, "click my");
                ThemeUtils.trackThemeHit("click_my", -1);
                break;
            case R.id.rb_car_home:
                checkedId = v.getId();
                viewPager.setCurrentItem(0, false);
                TLogService.logd("tma", TAG, "click car home");
                ThemeUtils.trackThemeHit("click_car_home", -1);
                break;
            case R.id.rb_android_home:
                TLogService.logd("tma", TAG, "click android home");
                ThemeUtils.trackThemeHit("click_android_home", -1);

                // Android home needs a theme-market home app that is installed and set as the
                // default. Each failed check restores the previous tab instead of switching.
                if (!ThemeUtils.hasThemeMarketHome(this)) {
                    ToastUtils.showShort("请先购买车载桌面。");

                    radioGroup.check(checkedId);
                    return;
                }

                if (!ThemeUtils.isThemeMarketDefaultHome(this)) {
                    ToastUtils.showLong("请将购买的车载桌面设置为默认主屏幕应用。");

                    ThemeUtils.openDefaultAppsSettings();

                    radioGroup.check(checkedId);
                    return;
                }

                checkedId = v.getId();
                viewPager.setCurrentItem(1, false);
                break;
            case R.id.rb_touch_effect:
                TLogService.logd("tma", TAG, "click touch effect");
                ThemeUtils.trackThemeHit("click_touch_effect", -1);

                // Touch effects need a recent vendor build. Otherwise a version dialog appears and
                // the selection goes back.
                if (!TouchEffectManager.isVendorBuildRecent()) {
                    ThemeUtils.showSystemVersionDialog(this);
                    radioGroup.check(checkedId);
                    return;
                }

                checkedId = v.getId();
                viewPager.setCurrentItem(2, false);
                break;
            case R.id.rb_package:
                TLogService.logd("tma", TAG, "click package");
                ThemeUtils.trackThemeHit("click_package", -1);

                // The selection is restored at once because this tab only starts a request. On
                // success, PackageThemeObserver opens the detail screen.
                radioGroup.check(checkedId);

                OkGo.<ApiResponse<AppProduct>>get("https://api.example/tms/theme/getPackageTheme")
                        .params("userId", ThemeUtils.getDeviceSerial())
                        .converter(new JsonConverter<>(new ThemeTypeToken().getType()))
                        .adapt(new ObservableResponse<>())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new PackageThemeObserver(this));
                break;
            default:
                break;
        }
    }

}

/*
 * Shows one theme type as tabs over a pager of theme lists: three fixed tabs (newest, popular,
 * special price) are created first, and style tabs loaded from the server are added after them.
 * Each tab's position matches the position of its fragment in fragments, which the pager adapter
 * shares. Selecting a tab moves the pager and records a hit, and swiping the pager selects the tab
 * through TabLayoutOnPageChangeListener. The style list is read cache-first and then from the
 * network, so the style tabs can be built twice and each build replaces the previous style tabs.
 */
package top.do1.thememarket.ui.theme;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.ApiResponse;

import base.BaseFragment;

import com.blankj.utilcode.util.AppUtils;
import com.google.android.material.tabs.TabLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.Response;
import com.lzy.okrx2.adapter.ObservableResponse;
import com.google.gson.reflect.TypeToken;

import convert.JsonConverter;

import app.theme2.ApiErrorObserver;
import app.theme2.ThemeType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import model.AppCategory;

import pager.ThemePagerAdapter;

import status.ResultCode;

import top.do1.thememarket.R;
import top.do1.thememarket.ui.view.NoScrollViewPager;

import app.theme.ThemeUtils;

public class ThemeTabFragment extends BaseFragment {

    private static final String TAG = ThemeTabFragment.class.getSimpleName();
    private NoScrollViewPager viewPager;

    private ThemeType themeType;
    private TabLayout tabLayout;

    /**
     * Three fixed pages come first and style pages follow at the end; addStyleTabs relies on that
     * order when it removes style pages from the end.
     */
    private List<BaseFragment> fragments;
    private ThemePagerAdapter pagerAdapter;
    /**
     * Holds only the style tabs added by addStyleTabs, not the three fixed ones, so they can be
     * removed again on the next build.
     */
    private List<TabLayout.Tab> tabs = new ArrayList<>();

    private void bindViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewpager);
    }

    public static ThemeTabFragment newInstance(ThemeType themeType) {
        ThemeTabFragment fragment = new ThemeTabFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("themeType", themeType);
        fragment.setArguments(bundle);
        return fragment;
    }
    private void loadStyleTabs() {
        DisplayMetrics displayMetrics = ThemeUtils.getDisplayMetrics(context);

        // FIRST_CACHE_THEN_REQUEST can call onNext twice, first with the cached list and then with
        // the network list, and each success rebuilds the style tabs.
        OkGo.<ApiResponse<List<AppCategory>>>get("https://api.example/tms/style/listByTypeId")
                .params("typeId", themeType.getValue())
                .cacheKey("styles_" + themeType.getValue())
                .params("userId", ThemeUtils.getDeviceSerial())
                .params("w", displayMetrics.widthPixels)
                .params("h", displayMetrics.heightPixels)
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .converter(new JsonConverter<ApiResponse<List<AppCategory>>>(new TypeToken<ApiResponse<List<AppCategory>>>() {}.getType()))
                .adapt(new ObservableResponse<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiErrorObserver<Response<ApiResponse<List<AppCategory>>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<ApiResponse<List<AppCategory>>> response) {
                        // The base observer's handling runs only for the network answer, not for
                        // the cached replay.
                        if (!response.isFromCache()) {
                            super.onNext(response);
                        }
                        if (response.body().code == ResultCode.SUCCESS.code()) {
                            addStyleTabs(response.body().data);
                        }
                    }
                });
    }

    private void addStyleTabs(List<AppCategory> styles) {
        // A null list leaves the current style tabs as they are; an empty list removes them all.
        if (styles == null) {
            return;
        }
        // One fragment is removed from the end of the list for each old style tab, which drops
        // exactly the earlier style pages and keeps the three fixed ones. For example with 3 fixed
        // pages and 4 old styles, 7 pages become 3.
        for (int i = 0; i < tabs.size(); i++) {
            tabLayout.removeTab(tabs.get(i));
            fragments.remove(fragments.size() - 1);
        }
        tabs.clear();
        for (int i = 0; i < styles.size(); i++) {
            AppCategory style = styles.get(i);
            if (AppUtils.getAppVersionCode() >= 56 && "package".equals(style.getCode())) {
                // appVersionCode 56 及以上不显示 package 风格
                continue;
            }
            // A skipped style gets neither a tab nor a fragment, so tab and page positions stay
            // aligned. The style code is stored as the tab tag, which the selection listener uses
            // for tracking.
            TabLayout.Tab tab = tabLayout.newTab().setText(style.getName()).setTag(style.getCode());
            tabs.add(tab);
            tabLayout.addTab(tab);
            // Each style page is a list filtered by the style's id, with the style name used in
            // its page name.
            fragments.add(ThemeListFragment2.newInstanceWithStyle(themeType, style.getId(), style.getName()));
        }
        // The adapter gets the list after all removals and additions.
        pagerAdapter.setFragments(fragments);
    }

    @Override
    public void onAttach(Context context) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("themeType")) {
                themeType = (ThemeType) bundle.getSerializable("themeType");
            }
        }
        // themeType has to be in the arguments, since getKey is called on it before
        // super.onAttach; newInstance always puts it there.
        pageName = TAG + "_" + themeType.getKey();
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_themes, container, false);
        bindViews(view);
        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The fragments are built in the same order as the fixed tabs below: newest, the list with
        // false, then the list with true.
        fragments = new ArrayList<>();
        fragments.add(ThemeListFragment2.newInstance(themeType));
        fragments.add(ThemeListFragment.newInstance(themeType, false));
        fragments.add(ThemeListFragment.newInstance(themeType, true));

        // The child fragment manager ties the pages to this fragment's lifecycle.
        pagerAdapter = new ThemePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, false);

        // create Tabs
        tabLayout.addTab(tabLayout.newTab().setText("新品上线").setTag("newest"));
        tabLayout.addTab(tabLayout.newTab().setText("人气榜单").setTag("sell_well"));
        tabLayout.addTab(tabLayout.newTab().setText("限时特价").setTag("sell_well_free"));

        // The tab's position is used as the pager index, which works because tabs and fragments
        // are added in the same order. The tracking key is built from the theme type key and the
        // tab tag.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                viewPager.setCurrentItem(position, false);
                ThemeUtils.trackThemeHit("click_" + themeType.getKey() + "_" + tab.getTag(), -1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Keeps the selected tab in step when the pager changes page; style tabs are added later,
        // once loadStyleTabs returns.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        loadStyleTabs();
    }

}

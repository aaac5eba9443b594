package top.do1.thememarket.ui.theme;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.ApiResponse;

import base.BaseFragment;

import com.blankj.utilcode.util.c_2;
import com.google.android.material.tabs.TabLayout;

import convert.JsonConverter;

import core.ApiObserver;
import core.ThemeType;

import io.reactivex.disposables.Disposable;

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

    private List<BaseFragment> fragments;
    private ThemePagerAdapter pagerAdapter;
    private List<TabLayout.Tab> tabs = new ArrayList<>();

    private void bindViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewpager);
    }

    public static ThemeTabFragment newInstance(ThemeType themeType) {
        ThemeTabFragment fragment = new ThemeTabFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("themeType", themeType);
        fragment.L1(bundle);
        return fragment;
    }
    private void loadStyleTabs() {
        DisplayMetrics displayMetrics = ThemeUtils.getDisplayMetrics(context);

        y2.a_2.<ApiResponse<List<AppCategory>>>l("http://api.example/tms/style/listByTypeId")
                .params("typeId", themeType.getValue())
                .cacheKey("styles_" + themeType.getValue())
                .params("userId", ThemeUtils.getDeviceSerial())
                .params("w", displayMetrics.widthPixels)
                .params("h", displayMetrics.heightPixels)
                .cacheMode(a3.b_2.FIRST_CACHE_THEN_REQUEST)
                .converter(new JsonConverter<ApiResponse<List<AppCategory>>>(new w2.a_2<ApiResponse<List<AppCategory>>>() {}.e()))
                .adapt(new l3.b_2<>())
                .f(x4.a_2.a())
                .c(p4.a_2.a())
                .a(new ApiObserver<i3.e_2<ApiResponse<List<AppCategory>>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(i3.e_2<ApiResponse<List<AppCategory>>> response) {
                        if (!response.g()) {
                            super.onNext(response);
                        }
                        if (response.a().code == ResultCode.SUCCESS.code()) {
                            addStyleTabs(response.a().data);
                        }
                    }
                });
    }

    private void addStyleTabs(List<AppCategory> styles) {
        if (styles == null) {
            return;
        }
        for (int i = 0; i < tabs.size(); i++) {
            tabLayout.B(tabs.get(i));
        }
        tabs.clear();
        for (int i = 0; i < styles.size(); i++) {
            AppCategory style = styles.get(i);
            if (c_2.a() >= 56 && "package".equals(style.getCode())) {
                // appVersionCode 56 及以上不显示 package 风格
                continue;
            }
            TabLayout.Tab tab = tabLayout.w().q(style.getName()).p(style.getCode());
            tabs.add(tab);
            tabLayout.c(tab);
            fragments.add(ThemeListFragment2.newInstanceWithStyle(themeType, style.getId(), style.getName()));
        }
        pagerAdapter.setFragments(fragments);
    }

    @Override
    public void onAttach(Context context) {
        Bundle bundle = z();
        if (bundle != null) {
            if (bundle.containsKey("themeType")) {
                themeType = (ThemeType) bundle.getSerializable("themeType");
            }
        }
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

        fragments = new ArrayList<>();
        fragments.add(ThemeListFragment2.newInstance(themeType));
        fragments.add(ThemeListFragment.newInstance(themeType, false));
        fragments.add(ThemeListFragment.newInstance(themeType, true));

        pagerAdapter = new ThemePagerAdapter(A(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, false);

        // create Tabs
        tabLayout.c(tabLayout.w().q("新品上线").p("newest"));
        tabLayout.c(tabLayout.w().q("人气榜单").p("sell_well"));
        tabLayout.c(tabLayout.w().q("限时特价").p("sell_well_free"));

        tabLayout.b(new TabLayout.c_2() {
            @Override
            public void c(TabLayout.Tab tab) {
                int position = tab.e();
                viewPager.setCurrentItem(position, false);
                ThemeUtils.trackThemeHit("click_" + themeType.getKey() + "_" + tab.f(), -1);
            }

            @Override
            public void a(TabLayout.Tab tab) {
            }

            @Override
            public void b(TabLayout.Tab tab) {
            }
        });

        viewPager.c(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        loadStyleTabs();
    }

}

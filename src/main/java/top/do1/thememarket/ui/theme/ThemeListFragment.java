package top.do1.thememarket.ui.theme;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b4.j_2;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gturedi.views.StatefulLayout;

import app.model.AppProduct;
import app.theme.ThemeUtils;

import i3.e_2;

import io.reactivex.disposables.Disposable;

import java.util.List;

import top.do1.thememarket.R;
import top.do1.thememarket.adapter.ThemeAdapter;

import base.BaseFragment;

import helper.ClickUtils;

import convert.ResponseConverter;

import result.ResultCode;

import response.ApiResult;

import common.BaseObserver;
import common.ThemeType;

public class ThemeListFragment extends BaseFragment {
    private final static String TAG = ThemeListFragment.class.getSimpleName();

    private ThemeType themeType;
    private boolean isFree;
    private int pageNum = 1;

    private TextView tipsView;
    private StatefulLayout statefulLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FloatingActionButton refreshButton;
    private ThemeAdapter adapter;
    private j_2 tooltipManager = new j_2();

    public static ThemeListFragment newInstance(ThemeType themeType, boolean isFree) {
        ThemeListFragment fragment = new ThemeListFragment();
        Bundle args = new Bundle();
        args.putSerializable("themeType", themeType);
        args.putBoolean("isFree", isFree);
        fragment.setArguments(args);
        return fragment;
    }

    public ThemeListFragment() { }

    @Override
    public void onAttach(Context context) {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("themeType")) {
                themeType = (ThemeType) args.getSerializable("themeType");
            }
            if (args.containsKey("isFree")) {
                isFree = args.getBoolean("isFree");
            }
        }

        this.tag = TAG + "_" + themeType.getKey() + (isFree ? "_人气榜单" : "_限时特价");
        super.onAttach(context);
    }

    public void refresh() {
        if (ClickUtils.isFastDoubleClick(R.id.fab_refresh)) {
            return;
        }
        refreshData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_newest, container, false);
        bindViews(v);
        setupFab(v);
        return v;
    }

    @Override
    protected void initData() {
        super.initData();

        tipsView.setVisibility(isFree ? View.VISIBLE : View.GONE);
        if (isFree) {
            tipsView.setText("节假日活动之外，每小时再随机更新多款特价，遇到喜欢的就赶紧入手吧～");
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
        swipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.i(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        adapter = new ThemeAdapter(context);
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnLoadMoreListener(this::onLoadMore, recyclerView);
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemChildClickListener(this::onItemChildClick);
        adapter.setEmptyView(R.layout.list_empty);
        recyclerView.setAdapter(adapter);

        refreshData();
    }

    @Override
    protected void onLazyDestroy() {
        super.onLazyDestroy();

        tooltipManager.f();
    }

    private void setupFab(View view) {
        view.findViewById(R.id.fab_refresh).setOnClickListener(this::onRefreshClick);
    }

    private void bindViews(View view) {
        tipsView = (TextView) view.findViewById(R.id.tv_tips);
        statefulLayout = (StatefulLayout) view.findViewById(R.id.stateful);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_themes);
        refreshButton = (FloatingActionButton) view.findViewById(R.id.fab_refresh);
    }

    private void onRefreshClick(View v) {
        refresh();
    }

    private void onSwipeRefresh() {
        refreshData();
    }

    private void onLoadMore() {
        TLogService.logd("tma", TAG, "onLoadMoreRequested");
        loadNextPage();
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AppProduct theme = (AppProduct) adapter.getItem(position);
        if (theme == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("theme_type", themeType);
        bundle.putInt("theme_id", theme.getId());
        bundle.putString("theme_uuid", theme.getUuid());
        com.blankj.utilcode.util.a_2.c(bundle, DetailActivity.class);
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (view.getId() == R.id.ib_discount_count) {
            tooltipManager.f();

            View anchorView = adapter.getViewByPosition(position, R.id.ib_discount_count);
            View contentView = adapter.getViewByPosition(position, R.id.cl_main);
            b4.f_2.a_2 builder = new b4.f_2.a_2(context, anchorView,
                    (ViewGroup) contentView, getString(R.string.discount_tooltips), 0);
            tooltipManager.l(builder.o());
        }
    }

    private void refreshData() {
        pageNum = 1;
        swipeRefreshLayout.setRefreshing(true);
        adapter.setEnableLoadMore(false);
        loadThemes(true);
    }

    private void loadNextPage() {
        pageNum++;
        loadThemes(false);
    }

    private void loadThemes(boolean isRefresh) {
        DisplayMetrics dm = ThemeUtils.getDisplayMetrics(context);

        ((n4.d_2) ((j3.b_2) ((j3.b_2) ((j3.b_2) ((j3.b_2) ((j3.b_2) ((j3.b_2) ((j3.b_2) ((j3.b_2) ((j3.b_2)
                y2.a_2.l("http://api.example/tms/theme/listByPayedCount")
                        .params("pageNum", pageNum))
                        .params("userId", ThemeUtils.getDeviceSerial()))
                        .params("w", dm.widthPixels))
                        .params("h", dm.heightPixels))
                        .params("typeId", themeType.getValue()))
                        .params("isFree", isFree))
                        .cacheKey("themes_sellwell_" + (isFree ? "_free" : "") + themeType.getValue()))
                        .cacheMode(isRefresh ? a3.b_2.FIRST_CACHE_THEN_REQUEST : a3.b_2.NO_CACHE))
                        .converter(new ResponseConverter<>(new w2.a_2<ApiResult<List<AppProduct>>>() { }.e())))
                .adapt(new l3.b_2()))
                .f(x4.a_2.a()).c(p4.a_2.a())
                .a(new BaseObserver<e_2<ApiResult<List<AppProduct>>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(e_2<ApiResult<List<AppProduct>>> res) {
                        if (!res.g()) {
                            super.onNext(res);
                        }

                        if (!res.g() && res.a().code == ResultCode.PARAM_IS_INVALID.code()) {
                            adapter.loadMoreFail();
                        }
                        if (!res.g() && res.a().code == ResultCode.SYSTEM_INNER_ERROR.code()) {
                            adapter.loadMoreFail();
                        }

                        if (res.a().code == ResultCode.SUCCESS.code()) {
                            if (!res.g()) {
                                statefulLayout.h();
                            }
                            showThemes(isRefresh, res.a().data);
                        }

                        if (!res.g() && isRefresh) {
                            swipeRefreshLayout.setRefreshing(false);
                            adapter.setEnableLoadMore(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.setEnableLoadMore(true);
                        adapter.loadMoreFail();

                        statefulLayout.l(v -> onRetry(v));
                    }

                    private void onRetry(View v) {
                        swipeRefreshLayout.setRefreshing(true);
                        adapter.setEnableLoadMore(false);
                        loadThemes(true);
                    }
                });
    }

    private void showThemes(boolean isRefresh, List<AppProduct> themes) {
        int size = themes == null ? 0 : themes.size();

        if (isRefresh) {
            adapter.setNewData(themes);
        } else {
            if (size > 0) {
                adapter.addData(themes);
            }
        }

        if (size < 10) {
            adapter.loadMoreEnd(isRefresh);
        } else {
            adapter.loadMoreComplete();
        }
    }

}

/*
 * Shows a page-by-page grid of themes for one ThemeType and one free-or-popular flag, fetched from
 * the listByPayedCount endpoint. initData builds the adapter and calls refreshData, which resets
 * to page 1 and loads cache-first. Reaching the end calls loadNextPage, which moves pageNum
 * forward and loads without cache. One observer per request handles both cached and network
 * replies, updating pageNum, the swipe spinner, load-more state and the stateful layout. Item
 * clicks open DetailActivity, and the discount icon shows a single tooltip.
 */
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

import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.blankj.utilcode.util.ActivityUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.Response;
import com.lzy.okrx2.adapter.ObservableResponse;
import com.google.gson.reflect.TypeToken;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gturedi.views.StatefulLayout;

import app.model.AppProduct;
import app.theme.ThemeUtils;


import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import top.do1.thememarket.R;
import top.do1.thememarket.adapter.ThemeAdapter;

import base.BaseFragment;

import click.ClickGuard;

import convert.JsonConverter;

import status.ResultCode;

import api.ApiResponse;

import app.theme2.ApiErrorObserver;
import app.theme2.ThemeType;

public class ThemeListFragment extends BaseFragment {
    private final static String TAG = ThemeListFragment.class.getSimpleName();

    private ThemeType themeType;
    private boolean isFree;
    /**
     * One-based page number sent as pageNum. It is reset to 1 on refresh, raised before each
     * next-page load, and lowered back when that load fails.
     */
    private int pageNum = 1;

    private TextView tipsView;
    private StatefulLayout statefulLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FloatingActionButton refreshButton;
    private ThemeAdapter adapter;
    /**
     * Shared by all items, so opening one tooltip can dismiss any other; it is also cleared when
     * the fragment is lazily destroyed.
     */
    private ToolTipsManager tooltipManager = new ToolTipsManager();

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

        // Dereferences themeType, so it must have come from the arguments. A free list gives e.g.
        // ThemeListFragment_<key>_限时特价; otherwise the suffix is _人气榜单.
        this.pageName = TAG + "_" + themeType.getKey() + (isFree ? "_限时特价" : "_人气榜单");
        super.onAttach(context);
    }

    public void refresh() {
        // Uses the fab's id as the ClickGuard key, so a call that ClickGuard marks as a fast click
        // is dropped before any reload.
        if (ClickGuard.isFastClick(R.id.fab_refresh)) {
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
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        adapter = new ThemeAdapter(context);
        adapter.bindToRecyclerView(recyclerView);
        // Reaching the list end calls onLoadMore, which requests the next page.
        adapter.setOnLoadMoreListener(this::onLoadMore, recyclerView);
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemChildClickListener(this::onItemChildClick);
        adapter.setEmptyView(R.layout.list_empty);
        recyclerView.setAdapter(adapter);

        // The first load runs once the views and adapter exist, as a refresh of page 1.
        refreshData();
    }

    @Override
    protected void onLazyDestroy() {
        super.onLazyDestroy();

        tooltipManager.dismissAll();
    }

    private void setupFab(View view) {
        view.findViewById(R.id.fab_refresh).setOnClickListener(this::onRefreshClick);
    }

    private void bindViews(View view) {
        tipsView = view.findViewById(R.id.tv_tips);
        statefulLayout = view.findViewById(R.id.stateful);
        swipeRefreshLayout = view.findViewById(R.id.swipeLayout);
        recyclerView = view.findViewById(R.id.rv_themes);
        refreshButton = view.findViewById(R.id.fab_refresh);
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
        // The detail screen gets this list's themeType along with the id and uuid of the tapped
        // item.
        AppProduct theme = (AppProduct) adapter.getItem(position);
        if (theme == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("theme_type", themeType);
        bundle.putInt("theme_id", theme.getId());
        bundle.putString("theme_uuid", theme.getUuid());
        ActivityUtils.startActivity(bundle, DetailActivity.class);
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (view.getId() == R.id.ib_discount_count) {
            // Any open tooltip is dismissed first so at most one is visible. The new one anchors
            // to the tapped icon inside that cell's cl_main.
            tooltipManager.dismissAll();

            View anchorView = adapter.getViewByPosition(position, R.id.ib_discount_count);
            View contentView = adapter.getViewByPosition(position, R.id.cl_main);
            ToolTip.Builder builder = new ToolTip.Builder(context, anchorView,
                    (ViewGroup) contentView, getString(R.string.discount_tooltips), 0);
            tooltipManager.show(builder.build());
        }
    }

    /**
     * Load-more is disabled while page 1 loads, so the list cannot request page 2 at the same
     * time; the network reply turns it back on.
     */
    private void refreshData() {
        pageNum = 1;
        swipeRefreshLayout.setRefreshing(true);
        adapter.setEnableLoadMore(false);
        loadThemes(true);
    }

    private void loadNextPage() {
        // Raised before the request, e.g. 3 becomes 4, and a failed reply brings it back to 3.
        pageNum++;
        loadThemes(false);
    }

    /**
     * A refresh uses FIRST_CACHE_THEN_REQUEST, so onNext may run twice: first with the cached
     * copy, then with the network reply. Next pages use NO_CACHE and arrive once. The cache key
     * separates free and paid lists per type, e.g. type value 2 gives themes_sellwell__free2 or
     * themes_sellwell_2.
     */
    private void loadThemes(boolean isRefresh) {
        DisplayMetrics dm = ThemeUtils.getDisplayMetrics(context);

        OkGo.<ApiResponse<List<AppProduct>>>get("https://api.example/tms/theme/listByPayedCount")
                .params("pageNum", pageNum)
                .params("userId", ThemeUtils.getDeviceSerial())
                .params("w", dm.widthPixels)
                .params("h", dm.heightPixels)
                .params("typeId", themeType.getValue())
                .params("isFree", isFree)
                .cacheKey("themes_sellwell_" + (isFree ? "_free" : "") + themeType.getValue())
                .cacheMode(isRefresh ? CacheMode.FIRST_CACHE_THEN_REQUEST : CacheMode.NO_CACHE)
                .converter(new JsonConverter<>(new TypeToken<ApiResponse<List<AppProduct>>>() { }.getType()))
                .adapt(new ObservableResponse<>())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiErrorObserver<Response<ApiResponse<List<AppProduct>>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<ApiResponse<List<AppProduct>>> res) {
                        // Only network replies are passed to the base observer's onNext; cached
                        // copies skip it.
                        if (!res.isFromCache()) {
                            super.onNext(res);
                        }

                        // These two error codes from the network mark the pending next-page load
                        // as failed, which lets the user retry it.
                        if (!res.isFromCache() && res.body().code == ResultCode.PARAM_IS_INVALID.code()) {
                            adapter.loadMoreFail();
                        }
                        if (!res.isFromCache() && res.body().code == ResultCode.SYSTEM_INNER_ERROR.code()) {
                            adapter.loadMoreFail();
                        }
                        // Next-page requests use NO_CACHE, so this branch only sees network
                        // replies, and any code other than SUCCESS counts as a failure.
                        if (!isRefresh && res.body().code != ResultCode.SUCCESS.code()) {
                            // the page did not load: the next load asks for it again
                            pageNum--;
                        }

                        // Cached data is shown at once, but only the network reply switches the
                        // stateful layout to content.
                        if (res.body().code == ResultCode.SUCCESS.code()) {
                            if (!res.isFromCache()) {
                                statefulLayout.showContent();
                            }
                            showThemes(isRefresh, res.body().data);
                        }

                        // A refresh ends only with the network reply. Until then the cached copy
                        // leaves the spinner on and load-more off.
                        if (!res.isFromCache() && isRefresh) {
                            swipeRefreshLayout.setRefreshing(false);
                            adapter.setEnableLoadMore(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.setEnableLoadMore(true);
                        adapter.loadMoreFail();

                        statefulLayout.showError(v -> onRetry(v));
                    }

                    // Repeats refreshData's steps, reloading page 1 with the cache-first policy.
                    private void onRetry(View v) {
                        pageNum = 1;
                        swipeRefreshLayout.setRefreshing(true);
                        adapter.setEnableLoadMore(false);
                        loadThemes(true);
                    }
                });
    }

    /**
     * Fewer than 10 items is taken as the last page. For example, a refresh with 7 items replaces
     * the list and calls loadMoreEnd(true), which hides the end footer. A next page with 10 items
     * is appended, and loadMoreComplete allows another load. An empty next page appends nothing
     * and ends loading.
     */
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

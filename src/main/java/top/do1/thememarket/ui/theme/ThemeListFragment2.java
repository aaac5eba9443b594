/*
 * Shows a paged two-column grid of themes for one theme type, either the newest list or one style
 * when built with newInstanceWithStyle. A refresh (pull to refresh, the floating button, the error
 * view's retry, or the first call from initViews) resets to page 1 and first replays the cached
 * first page and then shows the network result. Scrolling to the end asks for the next page
 * without cache and appends it. pageNum is shared by all of these paths and is changed before each
 * request, so loadThemes always asks for the page it currently holds. Tapping a theme opens
 * DetailActivity, and tapping its discount icon shows a tooltip.
 */
package top.do1.thememarket.ui.theme;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiResponse;

import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import base.BaseFragment;

import click.ClickGuard;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.Response;
import com.lzy.okrx2.adapter.ObservableResponse;
import com.google.gson.reflect.TypeToken;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gturedi.views.StatefulLayout;

import convert.JsonConverter;

import app.theme2.ApiErrorObserver;
import app.theme2.ThemeType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import app.model.AppProduct;

import status.ResultCode;

import top.do1.thememarket.R;
import top.do1.thememarket.adapter.ThemeAdapter;

import app.theme.ThemeUtils;

public class ThemeListFragment2 extends BaseFragment {

    private static final String TAG = ThemeListFragment2.class.getSimpleName();
    private ThemeType themeType;
    private int styleId;
    private String styleName;

    /**
     * 1-based page being requested or last loaded; set to 1 on refresh, raised by loadNextPage and
     * lowered again when that page fails with a server code.
     */
    private int pageNum = 1;

    private StatefulLayout statefulLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FloatingActionButton fabRefresh;
    private ThemeAdapter themeAdapter;

    public static ThemeListFragment2 newInstanceWithStyle(ThemeType themeType, int styleId, String styleName) {
        ThemeListFragment2 fragment = new ThemeListFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("themeType", themeType);
        bundle.putInt("styleId", styleId);
        bundle.putString("styleName", styleName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Turns off load-more while the first page is being reloaded, so a scroll to the end cannot
     * start a next-page request on top of it; loadThemes turns it back on when the network answer
     * comes.
     */
    private void refreshFirstPage() {
        pageNum = 1;
        swipeRefreshLayout.setRefreshing(true);
        themeAdapter.setEnableLoadMore(false);//这里的作用是防止下拉刷新的时候还可以上拉加载
        loadThemes(true);
    }

    private void loadThemes(final boolean refresh) {
        DisplayMetrics displayMetrics = ThemeUtils.getDisplayMetrics(context);
        // The cache key holds the type and style but not the page, so only refresh requests
        // (always page 1) use the cache, and later pages use NO_CACHE. On a refresh onNext can
        // therefore run twice: first with the cached page, then with the network page.
        OkGo.<ApiResponse<List<AppProduct>>>get("https://api.example/tms/theme/listByDate")
                .params("pageNum", pageNum)
                .params("userId", ThemeUtils.getDeviceSerial())
                .params("w", displayMetrics.widthPixels)
                .params("h", displayMetrics.heightPixels)
                .params("typeId", themeType.getValue())
                .params("styleId", styleId)
                .cacheKey("themes_newest_" + themeType.getValue() + "_" + styleId)
                .cacheMode(refresh ? CacheMode.FIRST_CACHE_THEN_REQUEST : CacheMode.NO_CACHE)
                .converter(new JsonConverter<ApiResponse<List<AppProduct>>>(new TypeToken<ApiResponse<List<AppProduct>>>() {}.getType()))
                .adapt(new ObservableResponse<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiErrorObserver<Response<ApiResponse<List<AppProduct>>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<ApiResponse<List<AppProduct>>> response) {
                        // The base observer's handling is kept for network answers only, so a
                        // cached response never triggers it a second time.
                        if (!response.isFromCache()) {
                            super.onNext(response);
                        }
                        // Both PARAM_IS_INVALID and SYSTEM_INNER_ERROR from the network put the
                        // load-more footer into its failed state, from which the user can try
                        // again.
                        if (!response.isFromCache() && response.body().code == ResultCode.PARAM_IS_INVALID.code()) {
                            themeAdapter.loadMoreFail();
                        }
                        if (!response.isFromCache() && response.body().code == ResultCode.SYSTEM_INNER_ERROR.code()) {
                            themeAdapter.loadMoreFail();
                        }
                        if (!refresh && response.body().code != ResultCode.SUCCESS.code()) {
                            // the page did not load: the next load asks for it again
                            pageNum--;
                        }

                        // Cached and network data are both shown, but only the network answer
                        // switches the stateful layout to its content, so a cache hit does not
                        // hide an error view.
                        if (response.body().code == ResultCode.SUCCESS.code()) {
                            if (!response.isFromCache()) {
                                statefulLayout.showContent();
                            }
                            List<AppProduct> themes = response.body().data;
                            showThemes(refresh, themes);
                        }

                        // The spinner and load-more stay as they are after the cached answer and
                        // are reset only when the network answer arrives.
                        if (!response.isFromCache() && refresh) {
                            swipeRefreshLayout.setRefreshing(false);
                            themeAdapter.setEnableLoadMore(true);//恢复上拉加载
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a network or parse error the refresh state is cleared and the footer
                        // marked failed, then the full error view offers a retry.
                        swipeRefreshLayout.setRefreshing(false);
                        themeAdapter.setEnableLoadMore(true);//恢复上拉加载
                        themeAdapter.loadMoreFail();

                        // The retry repeats the steps of refreshFirstPage, starting again from
                        // page 1 with the cache replay.
                        statefulLayout.showError(view -> {
                            pageNum = 1;
                            swipeRefreshLayout.setRefreshing(true);
                            themeAdapter.setEnableLoadMore(false);
                            loadThemes(true);
                        });
                    }
                });
    }

    private void showThemes(boolean refresh, List<AppProduct> themes) {
        // A null list counts as empty; on refresh it is still passed to setNewData, which clears
        // the grid and lets the empty view show.
        int len = themes == null ? 0 : themes.size();
        if (refresh) {
            themeAdapter.setNewData(themes);
        } else if (len > 0) {
            themeAdapter.addData(themes);
        }
        // Fewer than ten items is taken as the last page, so load-more is ended instead of
        // completed: for example 7 items on page 3 call loadMoreEnd(false), while exactly 10 items
        // leave load-more on for page 4. The refresh flag is passed on as loadMoreEnd's gone
        // argument.
        if (len < 10) {
            themeAdapter.loadMoreEnd(refresh);
        } else {
            themeAdapter.loadMoreComplete();
        }
    }

    private void bindFabListener(View view) {
        view.findViewById(R.id.fab_refresh).setOnClickListener(this::onFabClick);
    }

    private void bindViews(View view) {
        statefulLayout = view.findViewById(R.id.stateful);
        swipeRefreshLayout = view.findViewById(R.id.swipeLayout);
        recyclerView = view.findViewById(R.id.rv_themes);
        fabRefresh = view.findViewById(R.id.fab_refresh);
    }

    private void onFabClick(View view) {
        refresh();
    }

    private void onRefreshAction() {
        refreshFirstPage();
    }

    private void onLoadMore() {
        TLogService.logd("tma", TAG, "onLoadMoreRequested");
        loadNextPage();
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The item can be null for a position outside the data, in which case nothing is opened.
        AppProduct theme = (AppProduct) adapter.getItem(position);
        if (theme == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("theme_type", themeType);
        bundle.putInt("theme_id", theme.getId());
        bundle.putString("theme_uuid", theme.getUuid());
        // DetailActivity gets the theme type, id and UUID under keys other than the ones this
        // fragment uses for its own arguments.
        ActivityUtils.startActivity(bundle, DetailActivity.class);
    }

    /**
     * Shared by all items so that only one discount tooltip is visible at a time.
     */
    private ToolTipsManager tooltipManager = new ToolTipsManager();

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.ib_discount_count:
                // Earlier tooltips are closed first, then the new one is anchored to this row's
                // discount icon and placed inside the row's main container.
                tooltipManager.dismissAll();
                View anchorView = adapter.getViewByPosition(position, R.id.ib_discount_count);
                View container = adapter.getViewByPosition(position, R.id.cl_main);
                ToolTip.Builder builder = new ToolTip.Builder(context,
                    anchorView,
                    (ViewGroup) container,
                    getString(R.string.discount_tooltips),
                    0);
                tooltipManager.show(builder.build());
                break;
        }
    }

    private void loadNextPage() {
        // The page number is raised before the request; if the server answers with a non-success
        // code, loadThemes lowers it again.
        pageNum++;
        loadThemes(false);
    }

    public static ThemeListFragment2 newInstance(ThemeType themeType) {
        ThemeListFragment2 fragment = new ThemeListFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("themeType", themeType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The arguments are read and pageName is set before super.onAttach. themeType has to be
        // present, since getKey is called on it; both factory methods set it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("themeType")) {
                themeType = (ThemeType) bundle.getSerializable("themeType");
            }
            if (bundle.containsKey("styleId")) {
                styleId = bundle.getInt("styleId");
            }
            if (bundle.containsKey("styleName")) {
                styleName = bundle.getString("styleName");
            }
        }

        // Without a style name the page name uses a fixed newest-list label, otherwise it gets the
        // style name and id.
        if (StringUtils.isEmpty(styleName)) {
            pageName = TAG + "_" + themeType.getKey()  + "_新品上线";
        } else {
            pageName = TAG + "_" + themeType.getKey()  + "_" + styleName + "_" + styleId;
        }
        super.onAttach(context);
    }

    public void refresh() {
        // 忽略快速重复点击
        if (ClickGuard.isFastClick(R.id.fab_refresh)) {
            return;
        }
        refreshFirstPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_newest, container, false);
        bindViews(view);
        bindFabListener(view);
        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Uses the fields that bindViews sets, so it has to run after onCreateView.
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
        swipeRefreshLayout.setOnRefreshListener(this::onRefreshAction);

        // Two columns, with a vertical divider decoration between rows.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        // The adapter is fully set up before refreshFirstPage, which turns off its load-more and
        // fills it.
        themeAdapter = new ThemeAdapter(context);
        themeAdapter.bindToRecyclerView(recyclerView);

        //启用加载更多事件监听
        themeAdapter.setOnLoadMoreListener(this::onLoadMore, recyclerView);

        // Item点击事件
        themeAdapter.setOnItemClickListener(this::onItemClick);
        // Item Child 点击事件
        themeAdapter.setOnItemChildClickListener(this::onItemChildClick);

        // This layout is shown when the adapter has no data, for example after a refresh that
        // returned an empty or null list.
        themeAdapter.setEmptyView(R.layout.list_empty);

        recyclerView.setAdapter(themeAdapter);

        // The first load is a refresh, so any cached page 1 shows at once while the network
        // request runs.
        refreshFirstPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any open tooltip is closed so it does not stay over the views being torn down.
        tooltipManager.dismissAll();
    }

}

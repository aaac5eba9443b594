/*
 * Shows the paged list of themes bought on this device and opens a theme's detail screen when a
 * row or its detail button is tapped. initViews wires the adapter and starts with refreshData,
 * which resets to page 1 and calls loadThemes(true). The adapter's load-more callback goes through
 * loadNextPage, which raises pageNum and calls loadThemes(false). Each load is a GET sent on an IO
 * thread whose reply is handled on the main thread and passed to bindData. bindData replaces or
 * appends rows and tells the adapter whether more pages exist. pageNum is the state all these
 * paths share.
 */
package app.order;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.blankj.utilcode.util.ActivityUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gturedi.views.StatefulLayout;

import io.reactivex.disposables.Disposable;

import java.util.List;

import api.ApiResponse;
import base.BaseFragment;
import app.theme2.ApiErrorObserver;
import app.theme2.ThemeType;
import convert.JsonConverter;
import app.model.AppProduct;
import status.ResultCode;
import app.theme.ThemeUtils;
import click.ClickGuard;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.OkGo;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.model.Response;
import com.lzy.okrx2.adapter.ObservableResponse;
import io.reactivex.schedulers.Schedulers;
import com.google.gson.reflect.TypeToken;
import top.do1.thememarket.R;
import top.do1.thememarket.adapter.BoughtAdapter;
import top.do1.thememarket.ui.theme.DetailActivity;

public class BoughtFragment extends BaseFragment {
    private static final String TAG = BoughtFragment.class.getSimpleName();

    private StatefulLayout statefulLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FloatingActionButton fabRefresh;
    private BoughtAdapter adapter;
    /**
     * 1-based page sent as pageNum; each refresh sets it to 1, loadNextPage raises it, and a
     * next-page load that comes back with a non-success code lowers it again.
     */
    private int pageNum = 1;

    /**
     * A null item is ignored. The detail screen gets the theme's type, mapped from its numeric
     * type id by ThemeType.getByValue, together with its id and uuid under fixed bundle keys.
     */
    private void openDetail(AppProduct theme) {
        if (theme == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("theme_type", ThemeType.getByValue(theme.getTypeId()));
        bundle.putInt("theme_id", theme.getId());
        bundle.putString("theme_uuid", theme.getUuid());
        ActivityUtils.startActivity(bundle, DetailActivity.class);
    }

    /**
     * Load-more is switched off while page 1 loads, so a scroll cannot request page 2 during a
     * refresh; onNext or onError switches it back on.
     */
    private void refreshData() {
        pageNum = 1;
        swipeRefreshLayout.setRefreshing(true);
        adapter.setEnableLoadMore(false);
        loadThemes(true);
    }

    /**
     * isFirst marks a page-1 load that replaces the list; false means the page in pageNum is
     * appended. The screen's width and height in pixels are sent with the user id, and the cache
     * key includes the device serial, so each device keeps its own cached first page.
     */
    private void loadThemes(boolean isFirst) {
        DisplayMetrics dm = ThemeUtils.getDisplayMetrics(context);

        TypeToken<ApiResponse<List<AppProduct>>> typeToken = new TypeToken<ApiResponse<List<AppProduct>>>() {
        };

        // Only a refresh reads the cache first; further pages always go to the network
        GetRequest<ApiResponse<List<AppProduct>>> httpRequest = OkGo.<ApiResponse<List<AppProduct>>>get("https://themes.example/tms/theme/listByBuyerId")
            .params("pageNum", pageNum)
            .params("userId", ThemeUtils.getDeviceSerial())
            .params("w", dm.widthPixels)
            .params("h", dm.heightPixels)
            .cacheKey("themes_bought_" + ThemeUtils.getDeviceSerial())
            .cacheMode(isFirst ? CacheMode.FIRST_CACHE_THEN_REQUEST : CacheMode.NO_CACHE)
            .converter(new JsonConverter<>(typeToken.getType()));

        // The request runs on the IO scheduler and every callback below runs on the main thread,
        // since the callbacks touch views and the adapter.
        Observable<Response<ApiResponse<List<AppProduct>>>> observable = httpRequest.adapt(new ObservableResponse<>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

        ApiErrorObserver<Response<ApiResponse<List<AppProduct>>>> consumer = new ApiErrorObserver<Response<ApiResponse<List<AppProduct>>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(Response<ApiResponse<List<AppProduct>>> data) {
                // With FIRST_CACHE_THEN_REQUEST a refresh can call onNext twice, first with the
                // cached page and then with the network reply. Only the network reply is passed to
                // the base observer and can mark load-more as failed.
                if (!data.isFromCache()) {
                    super.onNext(data);
                }

                if (!data.isFromCache()
                    && data.body().code == ResultCode.PARAM_IS_INVALID.code()) {
                    adapter.loadMoreFail();
                }

                if (!data.isFromCache()
                    && data.body().code == ResultCode.SYSTEM_INNER_ERROR.code()) {
                    adapter.loadMoreFail();
                }

                // Example: page 3 is shown, loadNextPage sends 4, the server answers with an error
                // code, and pageNum falls back to 3 so the next scroll asks for 4 again. Page-1
                // loads never decrement.
                if (!isFirst && data.body().code != ResultCode.SUCCESS.code()) {
                    // the page did not load: the next load asks for it again
                    pageNum--;
                }

                // Cached and network successes both bind rows, so a cached first page shows at
                // once and the network page then replaces it; only the network reply switches the
                // layout to content.
                if (data.body().code == ResultCode.SUCCESS.code()) {
                    if (!data.isFromCache()) {
                        statefulLayout.showContent();
                    }

                    bindData(isFirst, data.body().data);
                }

                // After a cached reply the spinner keeps turning and load-more stays off; only the
                // network reply releases them.
                if (!data.isFromCache() && isFirst) {
                    swipeRefreshLayout.setRefreshing(false);
                    adapter.setEnableLoadMore(true);
                }
            }

            // Any failure resets the spinner and load-more. The error view's retry repeats
            // refreshData's steps from page 1, without the fast-click check that refresh makes.
            @Override
            public void onError(Throwable e) {
                swipeRefreshLayout.setRefreshing(false);
                adapter.setEnableLoadMore(true);
                adapter.loadMoreFail();
                statefulLayout.showError(v -> {
                    pageNum = 1;
                    swipeRefreshLayout.setRefreshing(true);
                    adapter.setEnableLoadMore(false);
                    loadThemes(true);
                });
            }
        };

        observable.subscribe(consumer);
    }

    /**
     * themes may be null, in which case size counts as 0. On page 1 setNewData replaces the list
     * even when it is empty, so old rows are cleared, while an empty later page adds nothing.
     */
    private void bindData(boolean isFirst, List<AppProduct> themes) {
        int size = themes == null ? 0 : themes.size();

        if (isFirst) {
            adapter.setNewData(themes);
        } else {
            if (size > 0) {
                adapter.addData(themes);
            }
        }

        // A page shorter than 10 items means there is nothing more to load
        if (size < 10) {
            // Example: a first page of 7 rows calls loadMoreEnd(true), a later page of 4 calls
            // loadMoreEnd(false), and a page of exactly 10 calls loadMoreComplete, so scrolling
            // may fetch the next one.
            adapter.loadMoreEnd(isFirst);
        } else {
            adapter.loadMoreComplete();
        }
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.fab_refresh).setOnClickListener(v -> onFabClick(v));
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

    private void onRefresh() {
        refreshData();
    }

    private void onLoadMore() {
        TLogService.logd("tma", TAG, "onLoadMoreRequested");
        loadNextPage();
    }

    /**
     * The position comes from the adapter's click callback; openDetail handles a null item.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AppProduct theme = (AppProduct) adapter.getItem(position);
        openDetail(theme);
    }

    /**
     * Of a row's child views, only the detail button opens the theme; clicks on other child views
     * are ignored.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.btn_detail:
                AppProduct theme = (AppProduct) adapter.getItem(position);
                openDetail(theme);
                break;
            default:
                break;
        }
    }

    /**
     * Moves to the following page before loading; onNext undoes the step if that page fails.
     */
    private void loadNextPage() {
        pageNum++;
        loadThemes(false);
    }

    public static BoughtFragment newInstance() {
        return new BoughtFragment();
    }

    @Override
    public void onAttach(Context context) {
        // pageName is set before super.onAttach, so the value is already in place when the base
        // class's attach code runs.
        pageName = TAG;

        super.onAttach(context);
    }

    /**
     * Public entry, also used by the floating button. A tap that ClickGuard, keyed on the button's
     * id, counts as too fast does nothing.
     */
    public void refresh() {
        if (ClickGuard.isFastClick(R.id.fab_refresh)) {
            return;
        }

        refreshData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_bought, container, false);
        // bindViews must run before initViews, which uses swipeRefreshLayout and recyclerView
        // without null checks.
        bindViews(view);
        bindClickListeners(view);

        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();

        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        adapter = new BoughtAdapter(context);
        // The adapter is bound to the RecyclerView before setEmptyView, which inflates the empty
        // layout against the bound view.
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnLoadMoreListener(() -> onLoadMore(), recyclerView);
        adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> onItemClick(baseQuickAdapter, view, i));
        adapter.setOnItemChildClickListener((baseQuickAdapter, view, i) -> onItemChildClick(baseQuickAdapter, view, i));
        adapter.setEmptyView(R.layout.list_empty);
        recyclerView.setAdapter(adapter);

        // The first page is requested as soon as the list is wired.
        refreshData();
    }
}

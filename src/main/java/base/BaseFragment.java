/*
 * Fragment base that defers setup until the fragment is first resumed. initViews and then initData
 * run once per view, and onLazyDestroy runs when a view that had this setup is destroyed. Every
 * resume and pause reports pageName to the analytics page tracker. Subscriptions added through
 * addDisposable are disposed with the view.
 */
package base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.alibaba.sdk.android.man.MANServiceProvider;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Fragment 基类：第一次显示时才初始化（initViews / initData），视图销毁时 onLazyDestroy，
 * 页面名 pageName 上报给统计的页面埋点
 */
public class BaseFragment extends Fragment {
    protected Context context;
    protected String pageName;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean initialized;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Under ThemePagerAdapter only the current page is resumed, so pages not yet shown stay
        // uninitialised.
        if (!initialized) {
            initialized = true;
            initViews();
            initData();
        }
        MANServiceProvider.getService().getMANPageHitHelper().pageAppear(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MANServiceProvider.getService().getMANPageHitHelper().pageDisAppear(pageName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
        // Resetting the flag makes the next view run initViews and initData again; a view
        // destroyed before any resume skips onLazyDestroy.
        if (initialized) {
            initialized = false;
            onLazyDestroy();
        }
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    protected void onLazyDestroy() {
    }
}

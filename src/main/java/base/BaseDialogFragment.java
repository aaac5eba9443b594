/*
 * Dialog fragment base that holds subscriptions, such as ActivateDialog's request, and disposes
 * them when its view is destroyed.
 */
package base;

import androidx.fragment.app.DialogFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * DialogFragment 基类：视图销毁时取消它的网络请求
 */
public class BaseDialogFragment extends DialogFragment {
    /**
     * This holds the runtime subclass name, e.g. ActivateDialog, and not the base class's name.
     */
    protected String logTag = getClass().getSimpleName();
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onDestroyView() {
        // clear keeps the container usable, since the fragment can build a new view after this.
        disposables.clear();
        super.onDestroyView();
    }
}

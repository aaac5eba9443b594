/*
 * Activity base that collects RxJava subscriptions and disposes all of them when the activity is
 * destroyed.
 */
package base;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Activity 基类：页面销毁时取消它的网络请求
 */
public class BaseActivity extends AppCompatActivity {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    protected void onDestroy() {
        // clear, unlike dispose, disposes the current entries but still accepts new ones.
        disposables.clear();
        super.onDestroy();
    }
}

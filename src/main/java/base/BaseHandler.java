/*
 * Main-thread handler that holds its Activity weakly, so subclasses must expect get() to return
 * null once the activity is collected.
 */
package base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * 主线程 Handler，只弱引用它的 Activity，不让延时消息拖住已关闭的页面
 */
public class BaseHandler extends Handler {
    protected final WeakReference<Activity> activity;

    public BaseHandler(Activity activity) {
        super(Looper.getMainLooper());
        this.activity = new WeakReference<>(activity);
    }
}

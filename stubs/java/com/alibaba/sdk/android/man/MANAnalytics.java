// Stand-in for Alibaba Mobile Analytics' MANAnalytics: init and the default tracker, logging only.
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MANAnalytics {
    private final MANTracker tracker = new MANTracker();

    public void init(Application application, Context context) {
        Log.d("MAN", "init");
    }

    public MANTracker getDefaultTracker() {
        return tracker;
    }
}

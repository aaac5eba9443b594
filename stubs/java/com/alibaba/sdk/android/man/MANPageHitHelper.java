// Stand-in for Alibaba Mobile Analytics' MANPageHitHelper: logs page views and their properties.
package com.alibaba.sdk.android.man;

import android.util.Log;

import java.util.Map;

public class MANPageHitHelper {
    public void updatePageProperties(Map<String, String> properties) {
        Log.d("MAN", "page properties " + properties);
    }

    public void pageAppear(String pageName) {
        Log.d("MAN", "page appear " + pageName);
    }

    public void pageDisAppear(String pageName) {
        Log.d("MAN", "page disappear " + pageName);
    }
}

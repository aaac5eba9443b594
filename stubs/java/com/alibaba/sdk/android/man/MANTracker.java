// Stand-in for Alibaba Mobile Analytics' MANTracker: logs the hits sent.
package com.alibaba.sdk.android.man;

import android.util.Log;

import java.util.Map;

public class MANTracker {
    public void send(Map<String, String> hit) {
        Log.d("MAN", "send " + hit);
    }
}

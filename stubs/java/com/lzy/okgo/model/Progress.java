// Stand-in for OkGo 3's Progress: the state of one download.
package com.lzy.okgo.model;

public class Progress {
    public static final int NONE = 0, WAITING = 1, LOADING = 2, PAUSE = 3, ERROR = 4, FINISH = 5;
    public String tag, url, fileName, filePath;
    public long totalSize = -1, currentSize;
    public volatile float fraction;
    public volatile int status = NONE;
    public volatile Throwable exception;

    @Override
    public String toString() {
        return "Progress{tag=" + tag + ", status=" + status + ", fraction=" + fraction + ", currentSize=" + currentSize
                + ", totalSize=" + totalSize + ", filePath=" + filePath + ", exception=" + exception + "}";
    }
}

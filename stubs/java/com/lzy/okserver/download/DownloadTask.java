// Stand-in for OkServer's DownloadTask: downloads a URL into OkDownload's folder on OkHttp's threads, telling listeners on the main thread.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;

public class DownloadTask {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    public final Progress progress = new Progress();
    private final Request<File, ?> request;
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Call call;

    public DownloadTask(String tag, Request<File, ?> request) {
        this.request = request;
        progress.tag = tag;
        progress.url = request.getUrl();
        progress.fileName = progress.url.substring(progress.url.lastIndexOf('/') + 1);
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.add(listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.removeIf(l -> tag.equals(l.tag));
    }

    /**
     * Does nothing here; OkServer writes the task's Progress to its download database so tasks can
     * be restored later.
     */
    public DownloadTask save() {
        return this;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    /**
     * Always restarts from byte zero: the sizes are reset and the file is overwritten. OkServer
     * instead resumes a paused task from the bytes already on disk with a Range request.
     */
    public synchronized void start() {
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
            return;
        }
        progress.status = Progress.WAITING;
        progress.exception = null;
        progress.fraction = 0;
        progress.currentSize = 0;
        progress.filePath = OkDownload.getInstance().getFolder() + progress.fileName;
        tell(l -> l.onStart(progress));
        Call c = call = request.getRawCall();
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                fail(c, e);
            }

            @Override
            public void onResponse(Call c, okhttp3.Response response) {
                try (response) {
                    write(c, response);
                } catch (Throwable t) {
                    fail(c, t);
                }
            }
        });
    }

    public synchronized void pause() {
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
            progress.status = Progress.PAUSE;
        }
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    /**
     * Always deletes the file; OkServer's remove() keeps it and deletes only through remove(true).
     */
    public void remove() {
        pause();
        new File(progress.filePath == null ? OkDownload.getInstance().getFolder() + progress.fileName : progress.filePath).delete();
        tell(l -> l.onRemove(progress));
    }

    private void write(Call c, okhttp3.Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " for " + progress.url);
        }
        if (!loading(c)) {
            return;
        }
        progress.totalSize = response.body().contentLength();
        File file = new File(progress.filePath);
        file.getParentFile().mkdirs();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            int percent = -1;
            while ((n = in.read(buffer)) != -1) {
                if (!loading(c)) {
                    return;
                }
                out.write(buffer, 0, n);
                progress.currentSize += n;
                progress.fraction = progress.totalSize > 0 ? Math.min(1f, (float) progress.currentSize / progress.totalSize) : 0;
                if ((int) (progress.fraction * 100) != percent) {
                    percent = (int) (progress.fraction * 100);
                    tell(l -> l.onProgress(progress));
                }
            }
        }
        synchronized (this) {
            if (call != c) {
                return;
            }
            progress.fraction = 1;
            progress.totalSize = progress.currentSize;
            progress.status = Progress.FINISH;
            call = null;
        }
        tell(l -> {
            l.onProgress(progress);
            l.onFinish(file, progress);
        });
    }

    private synchronized boolean loading(Call c) {
        if (call != c) {
            return false;
        }
        progress.status = Progress.LOADING;
        return true;
    }

    private void fail(Call c, Throwable t) {
        synchronized (this) {
            if (call != c) {
                return;
            }
            progress.status = Progress.ERROR;
            progress.exception = t;
            call = null;
        }
        tell(l -> l.onError(progress));
    }

    private void tell(Consumer<DownloadListener> event) {
        MAIN.post(() -> {
            for (DownloadListener l : listeners) {
                event.accept(l);
            }
        });
    }
}

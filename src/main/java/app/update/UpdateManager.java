/*
 * Asks a URL for the newest app version and, if it is newer than the installed one, offers to
 * download and install it. A Builder fixes the context, the URL and two switches. When enabled,
 * check sends one GET, parses an ApiResponse<UpdateInfo>, reports one of onUpdateFound, onNoUpdate
 * or onError to the listener, and then sends onFinish. If an update is found, a dialog lets the
 * user start an OkDownload task, and the finished file is handed to the system installer.
 */
package app.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.IntentUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okrx2.adapter.ObservableResponse;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;

import java.io.File;

import api.ApiResponse;
import app.update.listener.UpdateListener;
import app.update.model.UpdateInfo;
import convert.JsonConverter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import status.ResultCode;

/**
 * 检查应用更新：向服务器查询最新版本，比应用新就提示下载安装
 */
public class UpdateManager {
    private final Context context;
    private final String url;
    /**
     * This is false unless set on the Builder, and then check does nothing but call onFinish.
     */
    private final boolean enabled;
    private final boolean showProgress;

    private UpdateManager(Builder builder) {
        context = builder.context;
        url = builder.url;
        enabled = builder.enabled;
        showProgress = builder.showProgress;
    }

    public void check(UpdateListener listener) {
        // A disabled check skips the network and sends only onFinish, so callers that wait for
        // onFinish still go on.
        if (!enabled) {
            listener.onFinish();
            return;
        }
        // The dialog is created on the calling thread before the request and dismissed in
        // onComplete, which also runs after a failure.
        ProgressDialog dialog = showProgress ? ProgressDialog.show(context, null, "正在检查更新...") : null;
        OkGo.<ApiResponse<UpdateInfo>>get(url)
                .converter(new JsonConverter<>(new TypeToken<ApiResponse<UpdateInfo>>() {
                }.getType()))
                .adapt(new ObservableResponse<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ApiResponse<UpdateInfo>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Response<ApiResponse<UpdateInfo>> response) {
                        ApiResponse<UpdateInfo> result = response.body();
                        // An update needs a success code, data present and a server versionCode
                        // above the installed one: with 56 installed, a server value of 57 is an
                        // update and 56 is not.
                        if (result.code == ResultCode.SUCCESS.code() && result.data != null
                                && result.data.versionCode > AppUtils.getAppVersionCode()) {
                            // The listener hears of the update before the offer dialog appears.
                            listener.onUpdateFound(result.data);
                            offerUpdate(result.data);
                        } else if (result.code == ResultCode.SUCCESS.code() || result.code == ResultCode.RESULE_DATA_NONE.code()) {
                            // Success without a newer version and the data-not-found code both
                            // count as no update.
                            listener.onNoUpdate();
                        } else {
                            // Any other server code is passed on unchanged.
                            listener.onError(result.code);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // -1 marks a failure that carries no server code, such as a network error.
                        listener.onError(-1);
                        // RxJava calls no onComplete after onError, so it is called here to
                        // dismiss the progress dialog and send onFinish.
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        listener.onFinish();
                    }
                });
    }

    /**
     * The negative button only closes the dialog, and no download starts.
     */
    private void offerUpdate(UpdateInfo info) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + info.versionName)
                .setMessage(info.description)
                .setPositiveButton("下载安装", (dialog, which) -> download(info))
                .setNegativeButton("以后再说", null)
                .show();
    }

    private void download(UpdateInfo info) {
        // The download URL serves both as the request and as the task tag, so one URL always names
        // the same download task.
        GetRequest<File> request = OkGo.get(info.downloadUrl);
        // save stores the task, fileName names the file, e.g. thememarket_57.apk for versionCode
        // 57 in the folder the application set on OkDownload, and start begins the download.
        OkDownload.request(info.downloadUrl, request).register(new DownloadListener(info.downloadUrl) {
            @Override
            public void onStart(Progress progress) {
                ToastUtils.showShort("开始下载新版本");
            }

            @Override
            public void onProgress(Progress progress) {
            }

            @Override
            public void onError(Progress progress) {
                // A failed download only shows a toast.
                ToastUtils.showLong("下载失败，请检查网络后重试");
            }

            @Override
            public void onFinish(File file, Progress progress) {
                // The finished file goes to utilcode's install intent, which is started from the
                // builder's context.
                context.startActivity(IntentUtils.getInstallAppIntent(file));
            }

            @Override
            public void onRemove(Progress progress) {
            }
        }).save().fileName("thememarket_" + info.versionCode + ".apk").start();
    }

    /**
     * Fields left unset stay null or false, so a Builder given only a context builds a disabled
     * manager with no progress dialog.
     */
    public static class Builder {
        private final Context context;
        private String url;
        private boolean enabled;
        private boolean showProgress;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }

        public UpdateManager build() {
            return new UpdateManager(this);
        }
    }
}

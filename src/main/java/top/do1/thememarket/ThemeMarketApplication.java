/*
 * Application setup: it initialises utilcode, gives OkGo an OkHttp client built with SslFactories'
 * socket factory, trust manager and hostname verifier, sets the shared download folder and starts
 * analytics.
 */
package top.do1.thememarket;

import android.app.Application;
import android.os.Environment;

import com.alibaba.sdk.android.man.MANServiceProvider;
import com.blankj.utilcode.util.Utils;
import com.lzy.okgo.OkGo;
import com.lzy.okserver.OkDownload;

import java.io.File;

import app.ssl.SslFactories;
import okhttp3.OkHttpClient;

public class ThemeMarketApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so that the utilcode helpers used elsewhere, such as the toasts, have the
        // application context.
        Utils.init(this);

        SslFactories.SslConfig sslConfig = SslFactories.createDefault();
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager)
                .hostnameVerifier(SslFactories.defaultHostnameVerifier)
                .build();
        OkGo.getInstance().init(this).setOkHttpClient(client);
        // The trailing separator means getFolder() plus a file name is a full path, as the tests
        // use it.
        OkDownload.getInstance().setFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator);

        // Analytics receives the page reports that BaseFragment sends on resume and pause.
        MANServiceProvider.getService().getMANAnalytics().init(this, getApplicationContext());
    }
}

/*
 * Reports whether the device is online and over which kind of link, from a snapshot of the active
 * network taken once in the constructor; later calls read that snapshot, so a new instance is
 * needed to see changes.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络辅助类
 */
public class NetworkHelper {
    private Context context;

    private ConnectivityManager connectivityManager;

    private NetworkInfo networkInfo;

    public NetworkHelper(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    /**
     * 获取网络状态
     *
     * @return int     0：离线，1：WIFI，2：移动
     */
    public int getNetworkType() {
        if (!isNetworkConnected()) {
            return 0;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        } else {
            // Any connected link that is not Wi-Fi, mobile or otherwise, yields 2.
            return 2;
        }
    }

    /**
     * 判断网络是否连接
     */
    public boolean isNetworkConnected() {
        return networkInfo != null && networkInfo.isConnected();
    }
}

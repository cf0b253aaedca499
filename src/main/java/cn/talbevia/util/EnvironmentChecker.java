/*
 * Answers whether the device has a connected active network, which decides whether crash logs can
 * be uploaded.
 */
package cn.talbevia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 崩溃日志能否上报：有可用网络时为 true
 */
public class EnvironmentChecker {

    public static boolean isEnvironmentOk(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline and
        // return false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

/*
 * Android helpers: whether the active network is Wi-Fi.
 */
package com.alibaba.android.dingtalkbase.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AndTools {
    public static boolean isWifi(Context context) {
        // False when there is no connectivity service or no active network; only TYPE_WIFI counts,
        // so mobile data or Ethernet give false. A null context throws.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

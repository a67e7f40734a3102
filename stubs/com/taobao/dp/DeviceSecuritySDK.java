// Stand-in for the device security SDK: no device token service is reached, so init reports an error.
package com.taobao.dp;

import android.content.Context;

import com.taobao.dp.client.IInitResultListener;

public class DeviceSecuritySDK {
    public static final int ERROR_UNAVAILABLE = -1;
    private static final DeviceSecuritySDK INSTANCE = new DeviceSecuritySDK();

    public static DeviceSecuritySDK getInstance(Context context) {
        return INSTANCE;
    }

    public void initAsync(String appKey, int env, String extra, final IInitResultListener listener) {
        if (listener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onInitFinished(null, ERROR_UNAVAILABLE);
                }
            }, "DeviceSecurityInit").start();
        }
    }
}

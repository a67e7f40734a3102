// Stand-in for the device security SDK's init callback.
package com.taobao.dp.client;

public interface IInitResultListener {
    void onInitFinished(String token, int errorCode);
}

// Stand-in for the Gaea engine's accelerated HTTP client (native, no registry serves it). Its library never loads
// here: needSpeed answers no for every request, so callers send it over their plain HTTP stack, and a request
// executed anyway fails at once with the engine's "not loaded" error.
package com.dingtalk.gaea.http;

import com.dingtalk.gaea.http.jni.GaeaHttpCallback;
import com.dingtalk.gaea.http.jni.GaeaHttpConfig;
import com.dingtalk.gaea.http.jni.GaeaHttpError;
import com.dingtalk.gaea.http.jni.GaeaHttpRequest;

public class GaeaHttp {
    private static final GaeaHttp INSTANCE = new GaeaHttp();

    public static GaeaHttp getInstance() {
        return INSTANCE;
    }

    public boolean needSpeed(GaeaHttpRequest request) {
        return false;
    }

    public void execute(GaeaHttpRequest request, GaeaHttpConfig config, GaeaHttpCallback callback) {
        if (callback != null) {
            callback.onFailure(new GaeaHttpError(-1, "-1", "gaea http engine not loaded"));
        }
    }
}

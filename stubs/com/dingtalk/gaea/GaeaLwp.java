// Stand-in for the Gaea network engine (a native LWP engine no registry serves). Its library never loads here:
// it opens no connection, isReady-style queries answer no, and a request handed to it is dropped, so the
// program's Java transports carry the traffic.
package com.dingtalk.gaea;

import android.content.Context;

import com.dingtalk.gaea.jni.GaeaAladdinService;
import com.dingtalk.gaea.jni.GaeaAppInfo;
import com.dingtalk.gaea.jni.GaeaConfig;
import com.dingtalk.gaea.jni.GaeaFastConfigUpdateInterface;
import com.dingtalk.gaea.jni.GaeaI18nInterface;
import com.dingtalk.gaea.jni.GaeaLogInterface;
import com.dingtalk.gaea.jni.GaeaLwpCallback;
import com.dingtalk.gaea.jni.GaeaMessageId;
import com.dingtalk.gaea.jni.GaeaProxyInfoDelegate;
import com.dingtalk.gaea.jni.GaeaRequest;
import com.dingtalk.gaea.jni.GaeaSendCallback;
import com.dingtalk.gaea.jni.GaeaTokenDelegate;
import com.dingtalk.gaea.jni.GaeaTraceInterface;

public class GaeaLwp {
    /** Base of the config service it reads switches from. */
    public static class GaeaConfigInterfaceAdapter {
    }

    public static GaeaLwp create() {
        return new GaeaLwp();
    }

    public void init(Context context, GaeaConfig config) {
    }

    public void register(String topic) {
    }

    public void setLogService(GaeaLogInterface service) {
    }

    public void setI18nService(GaeaI18nInterface service) {
    }

    public void setBifrostConfig(GaeaConfigInterfaceAdapter config) {
    }

    public void setConfigService(GaeaConfigInterfaceAdapter service) {
    }

    public void setTokenService(GaeaTokenDelegate service) {
    }

    public void setTraceService(GaeaTraceInterface service) {
    }

    public void setProxyService(GaeaProxyInfoDelegate service) {
    }

    public void setFastConfigService(GaeaFastConfigUpdateInterface service) {
    }

    public void updateDualChannelSetting(boolean enabled) {
    }

    public void setAladdinService(GaeaAladdinService service) {
    }

    public void setUriLimit(String uri, int remaining, boolean allowed) {
    }

    public void setCallback(GaeaLwpCallback callback) {
    }

    public void addNoAckPushTopic(String topic) {
    }

    public void setAppInfo(GaeaAppInfo info) {
    }

    public void start() {
    }

    public void send(GaeaRequest request) {
    }

    public void send(GaeaRequest request, GaeaSendCallback callback) {
    }

    public void cancel(GaeaMessageId id) {
    }

    public void disconnect(String reason) {
    }

    public void updateAppStatus(boolean background) {
    }

    public boolean isIdle() {
        return false;
    }
}

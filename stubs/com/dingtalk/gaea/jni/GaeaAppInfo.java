// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): the app identity it is given.
package com.dingtalk.gaea.jni;

public class GaeaAppInfo {
    public final String deviceId;
    public final String appKey;

    public GaeaAppInfo(String deviceId, String appKey) {
        this.deviceId = deviceId;
        this.appKey = appKey;
    }
}

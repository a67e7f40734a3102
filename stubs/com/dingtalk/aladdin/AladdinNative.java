// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the engine itself. Its library
// never loads here, so it hands out no route (handle 0, no answer to a lookup) and the Java router runs instead.
package com.dingtalk.aladdin;

import com.dingtalk.aladdin.jni.AladdinDelegateOpen;
import com.dingtalk.aladdin.jni.ConfigInterfaceOpen;
import com.dingtalk.aladdin.jni.GetBestUriCallbackOpen;
import com.dingtalk.aladdin.jni.GetSuitableUrisCallbackOpen;
import com.dingtalk.aladdin.jni.HttpInterfaceOpen;
import com.dingtalk.aladdin.jni.NetworkStatusOpen;
import com.dingtalk.aladdin.jni.SettingOpen;
import com.dingtalk.aladdin.jni.TraceInterfaceOpen;
import com.dingtalk.aladdin.jni.UriStatusOpen;

public class AladdinNative {
    public static boolean getLibraryHasLoad() {
        return false;
    }

    public void setTraceService(TraceInterfaceOpen service) {
    }

    public void setConfigService(ConfigInterfaceOpen service) {
    }

    public void setDelegate(AladdinDelegateOpen delegate) {
    }

    public void setHttpService(HttpInterfaceOpen service) {
    }

    public void initialize(SettingOpen setting) {
    }

    public long getAladdinServiceHandle() {
        return 0;
    }

    public void getBestUri(String host, GetBestUriCallbackOpen callback) {
    }

    public void getSuitableUris(String host, GetSuitableUrisCallbackOpen callback) {
    }

    public void updateUriStatus(UriStatusOpen status) {
    }

    public void updateNetworkStatus(NetworkStatusOpen status) {
    }

    public void reset() {
    }
}

// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): its file download settings.
package com.dingtalk.gaea.jni;

public class ConfigFileDownload {
    public int fragTimeout;
    public int connPoolSize;
    public int hugeConnPoolSize;
}

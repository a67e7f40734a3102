// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): its file upload settings.
package com.dingtalk.gaea.jni;

public class ConfigFileUpload {
    public int fragTimeout;
    public int ciTimeout;
    public int fragRetryTimes;
    public int connPoolSize;
    public int hugeConnPoolSize;
}

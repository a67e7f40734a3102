// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): its file settings.
package com.dingtalk.gaea.jni;

public class ConfigFileSetting {
    public int maxIdleTimeout;
    public int hugeFileSize;
    public ConfigFileDownload downloadSetting;
    public ConfigFileUpload uploadSetting;
}

// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): the settings of one backup channel.
package com.dingtalk.gaea.jni;

public class ConfigBackupChannel {
    public int timeout;
    public int retryInterval;
    public int retryTimes;
}

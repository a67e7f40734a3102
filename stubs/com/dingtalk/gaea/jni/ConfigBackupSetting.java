// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): its backup settings.
package com.dingtalk.gaea.jni;

public class ConfigBackupSetting {
    public int backupDelay;
    public ConfigBackupChannel udpChannel;
}

// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): its start settings.
package com.dingtalk.gaea.jni;

import java.util.ArrayList;
import java.util.HashMap;

public class GaeaConfig {
    public boolean appBoostrapInitOpt;
    public boolean masterConnectionDisableOpt;
    public ConfigInitFlag initFlag;
    public String cacheAbsPath;
    public String defaultMainAddr;
    public String defaultDomain;
    public boolean smartHeartbeatEnable;
    public boolean rpcTimeoutHeartbeatDetect;
    public String appKey;
    public String deviceId;
    public ConfigBackupSetting backupSetting;
    public ConfigFileSetting fileSetting;
    public ArrayList<String> endPoints;
    public HashMap<String, String> configExtInfo;
    public Object proxyInfo;
}

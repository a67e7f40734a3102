// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): its start settings.
package com.dingtalk.aladdin.jni;

import java.util.ArrayList;

public class SettingOpen {
    public String baseUrl;
    public String sdkVersion;
    public String clientVersion;
    public String os;
    public String appKey;
    public String uid;
    public NetworkStatusOpen networkStatus;
    public ArrayList<UriOpen> defaultUris;
    public String storageRootPath;
    public boolean requireUnit;
    public boolean requireSlave;
    public boolean defaultEndPointsEnable;
}

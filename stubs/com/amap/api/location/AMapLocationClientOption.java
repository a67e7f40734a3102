// Stand-in for the AMap location SDK: request options, kept as given; the stand-in answers every start once.
package com.amap.api.location;

/**
 * Each setter returns this same object. setOnceLocationLatest and setLocationCacheEnable ignore
 * their argument here, unlike AMap, which records both options.
 */
public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    boolean onceLocation;
    boolean needAddress;
    long httpTimeOut = 30000L;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) { this.mode = mode; return this; }

    public AMapLocationClientOption setOnceLocationLatest(boolean latest) { return this; }

    public AMapLocationClientOption setOnceLocation(boolean once) { this.onceLocation = once; return this; }

    public AMapLocationClientOption setNeedAddress(boolean need) { this.needAddress = need; return this; }

    public AMapLocationClientOption setLocationCacheEnable(boolean enable) { return this; }

    public AMapLocationClientOption setHttpTimeOut(long timeoutMs) { this.httpTimeOut = timeoutMs; return this; }
}

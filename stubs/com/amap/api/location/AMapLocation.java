// Stand-in for the AMap location SDK: one location result, filled from Android's LocationManager and Geocoder.
package com.amap.api.location;

/**
 * The real AMapLocation extends android.location.Location; this one does not, so only these
 * getters exist.
 */
public class AMapLocation {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;
    public static final int ERROR_CODE_FAILURE_PARSER = 8;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    int errorCode;
    String errorInfo = "";
    String locationDetail = "";
    String poiName;
    String address;
    String district;
    double latitude;
    double longitude;
    float accuracy;
    int locationType;

    public int getErrorCode() { return errorCode; }

    public String getErrorInfo() { return errorInfo; }

    public String getLocationDetail() { return locationDetail; }

    public String getPoiName() { return poiName; }

    public String getAddress() { return address; }

    public String getDistrict() { return district; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public float getAccuracy() { return accuracy; }

    public int getLocationType() { return locationType; }
}

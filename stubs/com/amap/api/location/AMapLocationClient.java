// Stand-in for the AMap location SDK: answers from Android's last known location and Geocoder instead of AMap's servers.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    public interface ReGeoLocationCallback {
        void onReGeoLocation(AMapLocation location);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private ReGeoLocationCallback reGeoCallback;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private volatile boolean started;

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) throw new IllegalArgumentException("context is null");
        this.context = context.getApplicationContext();
    }

    /**
     * Both privacy calls do nothing here; the real SDK requires them before a client is built, and
     * its constructor throws otherwise, while this one throws only on a null context.
     */
    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
    }

    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

    public void setReGeoLocationCallback(ReGeoLocationCallback callback) { this.reGeoCallback = callback; }

    public void setLocationOption(AMapLocationClientOption option) { this.option = option; }

    /**
     * Reports one cached fix and ignores the option from setLocationOption, whereas the real
     * client locates afresh and keeps reporting at the option's interval unless set to locate
     * once.
     */
    public void startLocation() {
        started = true;
        new Thread(() -> {
            AMapLocation result = lastKnownLocation();
            handler.post(() -> {
                if (started && listener != null) listener.onLocationChanged(result);
            });
        }, "amap-location").start();
    }

    public void getReGeoLocation(AMapLocation location) {
        new Thread(() -> {
            AMapLocation result = new AMapLocation();
            result.latitude = location.latitude;
            result.longitude = location.longitude;
            result.accuracy = location.accuracy;
            result.locationType = location.locationType;
            fillAddress(result);
            handler.post(() -> {
                if (started && reGeoCallback != null) reGeoCallback.onReGeoLocation(result);
            });
        }, "amap-regeo").start();
    }

    public void stopLocation() { started = false; }

    public void onDestroy() {
        started = false;
        listener = null;
        reGeoCallback = null;
    }

    private AMapLocation lastKnownLocation() {
        AMapLocation result = new AMapLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            if (manager != null) {
                for (String provider : manager.getProviders(true)) {
                    Location candidate = manager.getLastKnownLocation(provider);
                    if (candidate != null && (best == null || candidate.getTime() > best.getTime())) best = candidate;
                }
            }
        } catch (SecurityException e) {
            result.errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION;
            result.errorInfo = "location permission missing";
            return result;
        }
        if (best == null) {
            result.errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION;
            result.errorInfo = "no location available";
            return result;
        }
        result.latitude = best.getLatitude();
        result.longitude = best.getLongitude();
        result.accuracy = best.getAccuracy();
        result.locationType = LocationManager.GPS_PROVIDER.equals(best.getProvider()) ? 1 : 5;
        result.locationDetail = best.getProvider();
        return result;
    }

    private void fillAddress(AMapLocation result) {
        try {
            List<Address> addresses = Geocoder.isPresent()
                    ? new Geocoder(context, Locale.getDefault()).getFromLocation(result.latitude, result.longitude, 1) : null;
            if (addresses == null || addresses.isEmpty()) {
                result.errorCode = AMapLocation.ERROR_CODE_FAILURE_PARSER;
                result.errorInfo = "no address for location";
                return;
            }
            Address address = addresses.get(0);
            result.poiName = address.getFeatureName();
            result.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            result.district = address.getSubLocality();
        } catch (Exception e) {
            result.errorCode = AMapLocation.ERROR_CODE_FAILURE_PARSER;
            result.errorInfo = String.valueOf(e.getMessage());
        }
    }
}

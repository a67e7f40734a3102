/*
 * Static checks made before Bluetooth LE work: runtime permissions, adapter power state, system
 * location mode and LE hardware support. checkPermission chooses which permissions to test by API
 * level. It returns 0 when all are granted, or else a PERMISSION_ code naming the permission to
 * request.
 */
package com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.log.CommonSwitchHelper;

public class PreConditionChecker {

    public static final String TAG = "Bluetooth#PreConditionChecker";

    /**
     * Result codes of checkPermission; 0 means nothing is missing.
     */
    public static final int PERMISSION_ACCESS_COARSE_LOCATION = 2;
    public static final int PERMISSION_ACCESS_FINE_LOCATION = 3;
    public static final int PERMISSION_BLUETOOTH = 4;

    public static boolean enableBluetoothPermissionCheck(Context context) {
        CommonSwitchHelper.logSwitchBooleanNotImpl();
        return false;
    }

    public static int checkPermission(Context context) {
        // The Android 12 branch runs only when the switch also returns true. Otherwise API 31 and
        // up fall through to the API 29 branch and test fine location alone.
        if (enableBluetoothPermissionCheck(context) && Build.VERSION.SDK_INT >= 31) {
            // All three Bluetooth runtime permissions and fine location must be granted. Any gap
            // is reported as PERMISSION_ACCESS_FINE_LOCATION.
            boolean bluetoothPermissionGranted = checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    && checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    && checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE);
            boolean locationPermissionGranted = checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (!bluetoothPermissionGranted || !locationPermissionGranted) {
                return PERMISSION_ACCESS_FINE_LOCATION;
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            boolean locationPermissionGranted = checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (!locationPermissionGranted) {
                return PERMISSION_ACCESS_FINE_LOCATION;
            }
        } else {
            // Below API 29 either location grant is enough, so holding only coarse location
            // passes.
            boolean locationPermissionGranted = checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (!locationPermissionGranted) {
                return PERMISSION_ACCESS_COARSE_LOCATION;
            }
        }
        return 0;
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        int bluetoothAdapterState = bluetoothAdapter.getState();
        return BluetoothAdapter.STATE_ON == bluetoothAdapterState;
    }

    public static boolean isGPSEnabled(Context context) {
        // A missing setting reads as 0, which equals LOCATION_MODE_OFF, so it counts as disabled.
        // Any other mode counts as enabled.
        int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * A null context or package manager yields false instead of throwing.
     */
    public static boolean isSupported(Context context) {
        return context != null && context.getPackageManager() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

}

/*
 * Adds a location-permission check on top of the base readiness codes. It also asks the system for
 * every matching advertisement in low-latency mode.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.log.CommonSwitchHelper;

public class LocationScanner extends LollipopScanner {

    public LocationScanner(BluetoothAdapter adapter) {
        super(adapter);
    }

    @Override
    public final ScanSettings createSettings() {
        return new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    @Override
    public int checkScanReady(Context ctx) {
        // Codes 1 and 2 from the base check win over the location check.
        int ret = super.checkScanReady(ctx);
        if (ret != 0) {
            return ret;
        }
        // 3: no location permission
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != 0
                && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
            // Returned only when neither coarse nor fine location is granted. Either one alone
            // passes here.
            return 3;
        }
        // Location mode being off does not block the scan. It only triggers the switch logging
        // call, and 0 is still returned.
        int mode = Settings.Secure.getInt(ctx.getContentResolver(), "location_mode", Settings.Secure.LOCATION_MODE_OFF);
        if (mode == Settings.Secure.LOCATION_MODE_OFF) {
            CommonSwitchHelper.logSwitchBooleanNotImpl();
        }
        return 0;
    }
}

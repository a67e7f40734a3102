/*
 * Tightens the readiness check on Android 10 and above: after the inherited checks pass, fine
 * location must be granted, and coarse alone now returns 3.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import androidx.core.app.ActivityCompat;

public final class Api29Scanner extends Api24Scanner {
    public Api29Scanner(BluetoothAdapter adapter) {
        super(adapter);
    }

    @Override
    public final int checkScanReady(Context ctx) {
        int ret = super.checkScanReady(ctx);
        if (ret != 0) {
            return ret;
        }
        if (ActivityCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            return 0;
        }
        return 3;
    }
}

/*
 * Builds and caches one process-wide scanner, choosing the subclass by Android version.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import scan.ScanFilter2;
import scan.ScanListener;

import java.util.ArrayList;

public abstract class ScannerDelegate {

    /**
     * Null until the first getInstance call. Every later call returns this same object, so the
     * Android version check runs only once.
     */
    public static LegacyScanner instance;

    public static ScannerDelegate getInstance() {
        if (instance != null) {
            return instance;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Android 10 (Q) and above gets Api29Scanner. Older versions get Api24Scanner. Both are
        // built on the default Bluetooth adapter.
        instance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29Scanner(adapter) : new Api24Scanner(adapter);
        return instance;
    }

    public abstract void startScan(Context ctx, ArrayList<ScanFilter2> filters, ScanListener listener);

    public abstract void stopScan(ScanListener listener);
}

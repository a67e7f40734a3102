/*
 * Runs scans through the older BluetoothAdapter.startLeScan call and keeps one LeScanForwarder per
 * listener, so stopScan can stop exactly that callback. Before a scan starts, checkScanReady
 * returns a status code. Any nonzero code goes to the listener's onScanError, and no scan is
 * started.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import androidx.collection.ArrayMap;

import scan.ScanFilter2;
import scan.ScanListener;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;


import java.util.ArrayList;

public class LegacyScanner extends ScannerDelegate {

    public final BluetoothAdapter adapter;

    /**
     * Maps each listener to the callback that was handed to the adapter. stopScan looks the
     * callback up here and removes the entry once the scan is stopped.
     */
    public final ArrayMap<ScanListener, BluetoothAdapter.LeScanCallback> callbacks = new ArrayMap<ScanListener, BluetoothAdapter.LeScanCallback>();

    public LegacyScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    // 0: ready, 1: no BLE support, 2: adapter not on
    public int checkScanReady(Context ctx) {
        // Subclasses call this first and return its nonzero result as is, so codes 1 and 2 take
        // priority over their own codes.
        if (!ctx.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            return 1;
        }
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            return 2;
        }
        return 0;
    }

    @Override
    public void startScan(Context ctx, ArrayList<ScanFilter2> filters, ScanListener listener) {
        if (adapter == null) {
            return;
        }
        int ret = checkScanReady(ctx);
        if (ret != 0) {
            listener.onScanFailed(ret);
            return;
        }
        BluetoothAdapter.LeScanCallback cb = new LeScanForwarder(listener, filters);
        BluetoothAdapter.LeScanCallback old = callbacks.put(listener, cb);
        if (old != null) {
            adapter.stopLeScan(old);
        }
        // Both branches start a system scan with no service filter, so filtering happens only
        // inside LeScanForwarder. filters must not be null here, or isEmpty throws.
        if (filters.isEmpty()) {
            adapter.startLeScan(null, cb);
        } else {
            TaggedLogger.log("Bluetooth#ScannerDelegateImpl", "Scanner startScan " + Integer.toHexString(listener.hashCode()) + ",current size:" + callbacks.size());
            CommonSwitchHelper.logSwitchBooleanNotImpl();
            TaggedLogger.log("Bluetooth#ScannerDelegateImpl", "enableSystemFilter:" + false);
            adapter.startLeScan(null, cb);
        }
    }

    @Override
    public void stopScan(ScanListener listener) {
        if (adapter == null) {
            return;
        }
        // A listener with no entry is ignored. Otherwise the adapter stops its callback before the
        // entry is removed.
        if (callbacks.containsKey(listener)) {
            BluetoothAdapter.LeScanCallback cb = callbacks.get(listener);
            if (cb == null) {
                return;
            }
            TaggedLogger.log("Bluetooth#ScannerDelegateImpl", "startScan:" + listener);
            adapter.stopLeScan(cb);
            callbacks.remove(listener);
        }
    }
}

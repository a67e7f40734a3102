/*
 * Scans through BluetoothLeScanner and tracks one ScanCallback per listener in its own concurrent
 * map. startScan checks readiness, restarts an existing scan for the same listener, then builds
 * the callback and the settings through overridable factory methods. It always starts the scan
 * with no system filter. stopScan removes the listener's callback and stops it, reporting code 5
 * when Bluetooth is unusable.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import scan.ScanFilter2;
import scan.ScanListener;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;


import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class LollipopScanner extends LegacyScanner {

    /**
     * Built by createSettings on the first startScan and reused after that. An override of
     * createSettings is therefore read only once per instance.
     */
    public ScanSettings settings;

    public final ConcurrentHashMap<ScanListener, ScanCallback> scanCallbacks = new ConcurrentHashMap<ScanListener, ScanCallback>();

    public LollipopScanner(BluetoothAdapter adapter) {
        super(adapter);
    }

    /**
     * Factory hook, so subclasses can supply their own callback type.
     */
    public ScanCallback createCallback(ArrayList<ScanFilter2> filters, ScanListener listener) {
        return new ScanResultForwarder(listener, filters);
    }

    public ScanSettings createSettings() {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    @Override
    public final void startScan(Context ctx, ArrayList<ScanFilter2> filters, ScanListener listener) {
        if (adapter == null) {
            return;
        }
        int ret = checkScanReady(ctx);
        if (ret != 0) {
            listener.onScanFailed(ret);
            return;
        }

        BluetoothLeScanner sn = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can return null, for example while Bluetooth is off. That case is
        // reported as code 5.
        if (sn == null) {
            listener.onScanFailed(5);
            return;
        }

        // A listener that is already scanning is stopped first, so it never has two live
        // callbacks.
        if (scanCallbacks.containsKey(listener)) {
            stopScan(listener);
        }

        ScanCallback cb = createCallback(filters, listener);
        scanCallbacks.put(listener, cb);
        TaggedLogger.log("Bluetooth#ScannerDelegateImplV21", "Scanner startScan @" + Integer.toHexString(listener.hashCode()) + ",current size:" + scanCallbacks.size());
        CommonSwitchHelper.logSwitchBooleanNotImpl();
        TaggedLogger.log("Bluetooth#ScannerDelegateImpl", "enableSystemFilter:" + false);
        if (settings == null) {
            settings = createSettings();
        }
        // A null filter list lets every advertisement reach the callback, which then applies the
        // ScanFilter2 list itself.
        sn.startScan(null, settings, cb);
    }

    @Override
    public void stopScan(ScanListener listener) {
        if (adapter == null || listener == null)
            return;
        if (scanCallbacks.containsKey(listener)) {
            // The entry is removed before the checks below. If stopping then fails with code 5,
            // the listener has already been forgotten.
            ScanCallback cb = scanCallbacks.remove(listener);
            if (cb == null) {
                listener.onScanFailed(5);
                return;
            }
            if (!adapter.isEnabled()) {
                listener.onScanFailed(5);
                return;
            }

            BluetoothLeScanner sn = adapter.getBluetoothLeScanner();
            if (sn == null) {
                listener.onScanFailed(5);
                return;
            }
            TaggedLogger.log("Bluetooth#ScannerDelegateImplV21", "Scanner stopScan @" + listener.toString());
            sn.stopScan(cb);
        }
    }
}

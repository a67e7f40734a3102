/*
 * Adapts the legacy BluetoothAdapter.LeScanCallback to a ScanListener. Each scan hit is passed on
 * to onDeviceFound, either unfiltered or only for matching devices.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import scan.ScanFilter2;
import scan.ScanListener;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;


import java.util.ArrayList;
import java.util.List;

public final class LeScanForwarder implements BluetoothAdapter.LeScanCallback {
    public final ScanListener listener;
    public final List<ScanFilter2> filters;
    public LeScanForwarder(ScanListener listener, ArrayList<ScanFilter2> filters) {
        this.listener = listener;
        this.filters = filters;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // A hit with a null device or a null listener is dropped without any report.
        if (device == null || listener == null) {
            return;
        }

        TaggedLogger.log("Bluetooth#ScannerDelegateImpl", "Scanner onLeScan device, name:" + device.getName());
        CommonSwitchHelper.isBluetoothNewImplEnabled();
        CommonSwitchHelper.logSwitchBooleanNotImpl();
        // With no filters, every device is reported. Otherwise the listener is called once
        // if at least one filter matches, even when several filters match.
        if (filters == null || filters.isEmpty()) {
            listener.onScanResult(device, rssi, scanRecord);
        }else {
            for (ScanFilter2 next : filters) {
                if (next.matches(device)) {
                    listener.onScanResult(device, rssi, scanRecord);
                    break;
                }
            }
        }
    }
}

/*
 * Adapts the Lollipop-style ScanCallback to a ScanListener. Each ScanResult is split into device,
 * RSSI and raw advertisement bytes and sent to onDeviceFound, and a platform scan failure is sent
 * to onScanError.
 */
package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import scan.ScanFilter2;
import scan.ScanListener;
import app.log.CommonSwitchHelper;


import java.util.ArrayList;
import java.util.List;

public final class ScanResultForwarder extends ScanCallback {
    public final ScanListener listener;
    public final List<ScanFilter2> filters;

    public ScanResultForwarder(ScanListener listener, ArrayList<ScanFilter2> filters) {
        this.listener = listener;
        this.filters = filters;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        if (listener == null || result.getDevice() == null) {
            return;
        }

        // The bytes are null when the result has no scan record, so listeners must accept a null
        // array.
        byte[] scanRecord = (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) ?
                result.getScanRecord().getBytes() : null;

        CommonSwitchHelper.isBluetoothNewImplEnabled();
        CommonSwitchHelper.logSwitchBooleanNotImpl();
        // With no filters, every device is reported. Otherwise there is one report if any filter
        // matches, even when several filters match.
        if (filters == null || filters.isEmpty()) {
            this.listener.onScanResult(result.getDevice(), result.getRssi(), scanRecord);
        } else {
            //逐条分析Filter
            for (ScanFilter2 next : this.filters) {
                if (next.matches(result.getDevice())) {//只有符合条件的设备才上报
                    this.listener.onScanResult(result.getDevice(), result.getRssi(), scanRecord);
                    break;
                }
            }
        }
    }

    /**
     * Batch results are ignored. The scan settings built in this package leave the report delay at
     * its default, so results come one at a time through onScanResult.
     */
    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
    }

    @Override
    public final void onScanFailed(int errorCode) {
        // The platform's error code is passed on unchanged, in the same channel as the readiness
        // codes.
        if (listener == null) {
            return;
        }
        listener.onScanFailed(errorCode);
    }
}

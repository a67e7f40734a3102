/*
 * Scan callback: a failure code, or a found device with RSSI and raw scan record.
 */
package scan;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
    void onScanFailed(int errorCode);

    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}

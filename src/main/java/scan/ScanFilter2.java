/*
 * Predicate over a scanned Bluetooth device: matches returns true when it qualifies.
 */
package scan;

import android.bluetooth.BluetoothDevice;

public interface ScanFilter2 {
    boolean matches(BluetoothDevice device);
}

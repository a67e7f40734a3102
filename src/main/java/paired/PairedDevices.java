/*
 * The devices the system has bonded with, read from the default adapter; empty when the device
 * has no Bluetooth or the connect permission is missing.
 */
package paired;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Collections;
import java.util.Set;

public final class PairedDevices {
    public final Context context;

    public PairedDevices(Context context) {
        this.context = context;
    }

    public Set<BluetoothDevice> getPairedDevices() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        try {
            Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
            return devices == null ? Collections.<BluetoothDevice>emptySet() : devices;
        } catch (SecurityException e) {
            return Collections.emptySet();
        }
    }
}

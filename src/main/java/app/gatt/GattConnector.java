/*
 * Opens GATT connections for a device proxy with the application context it was obtained with.
 */
package app.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

public final class GattConnector {
    public final Context context;

    private GattConnector(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GattConnector obtain(Context context) {
        return new GattConnector(context);
    }

    /** Starts a direct (not auto) connection; the callback gets the state changes. */
    public BluetoothGatt connect(BluetoothDevice device, BluetoothGattCallback callback) {
        return device.connectGatt(context, false, callback);
    }
}

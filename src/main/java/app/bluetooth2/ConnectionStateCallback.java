/*
 * Reduces gatt connection events to a flag: onConnectionChanged(true) only when newState is 2
 * (STATE_CONNECTED), whatever the status; subclasses cannot override the final method.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public abstract class ConnectionStateCallback extends BluetoothGattCallback {
    public abstract void onConnectionChanged(boolean connected);

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        onConnectionChanged(newState == 2);
    }
}

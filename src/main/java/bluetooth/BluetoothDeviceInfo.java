/*
 * A serializable record that keeps a Bluetooth device's address and uses it as its identity.
 * fromDevice copies only the address; the name and type reads store nothing.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public final class BluetoothDeviceInfo implements Serializable {
    private static final long serialVersionUID = -4941062601005410513L;
    public String address;

    public BluetoothDeviceInfo() {
    }

    public static BluetoothDeviceInfo fromDevice(BluetoothDevice device) {
        BluetoothDeviceInfo info = new BluetoothDeviceInfo();
        info.address = device.getAddress();
        device.getName();
        device.getName();
        device.getName();
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            device.getType();
        }

        return info;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal only when this address is non-null and matches the other's; hashCode uses the same
        // address, or 0 when it is null.
        return obj instanceof BluetoothDeviceInfo && this.address != null && this.address.equals(((BluetoothDeviceInfo)obj).address);
    }

    @Override
    public final int hashCode() {
        return this.address == null ? 0 : this.address.hashCode();
    }
}

/*
 * Operations on one BLE peripheral: connection control, state queries, MTU negotiation,
 * characteristic reads and writes, and enabling notifications or indications through a given
 * descriptor. Most methods return a boolean success flag.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.UUID;

public interface BluetoothLeMaster {

    void disconnect();

    void close();

    boolean connect();

    boolean discoverServices();

    boolean refreshServiceCache();

    boolean connectGatt();

    boolean requestMtu(int mtu);

    boolean readCharacteristic(UUID serviceId, UUID characteristicId);

    boolean setNotify(UUID serviceId, UUID characteristicId, UUID descriptorId, boolean enable);

    boolean setIndication(UUID serviceId, UUID characteristicId, UUID descriptorId, boolean enable);

    boolean writeCharacteristic(UUID serviceId, UUID characteristicId, byte[] data);

    BluetoothDevice getDevice();

    BluetoothGatt getGatt();

    BluetoothGattProfile getProfile();
}

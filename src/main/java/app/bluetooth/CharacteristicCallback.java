/*
 * Adapts the Bluetooth GATT callback so that every characteristic-change notification reaches one
 * abstract handler; the gatt argument is dropped.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 特征中枢
 */
public abstract class CharacteristicCallback extends BluetoothGattCallback {
    /**
     * Final, so subclasses can react only through handleCharacteristic.
     */
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        handleCharacteristic(characteristic);
    }

    /**
     * @param characteristic 特征
     */
    public abstract void handleCharacteristic(BluetoothGattCharacteristic characteristic);
}

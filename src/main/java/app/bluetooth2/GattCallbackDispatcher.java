/*
 * Fans each GATT event from one BluetoothGattCallback out to a list of callbacks, in list order.
 * Every forwarded call sits in its own try block, so a callback that throws, even with an Error,
 * is logged and the rest still run. The copy-on-write list lets callbacks be added or removed
 * while an event is being dispatched; each loop walks the snapshot taken when it started. Only
 * characteristic changes are filtered. Every other event reaches all callbacks unchanged.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import app.bluetooth.CharacteristicCallback;
import app.log.TaggedLogger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards every GATT event to the registered callbacks one by one, logging anything they throw.
 * onCharacteristicChanged reaches every callback that is not a {@link CharacteristicCallback};
 * of the {@link CharacteristicCallback}s only the first one gets it.
 */
public class GattCallbackDispatcher extends BluetoothGattCallback {

    /**
     * Insertion order decides who is called first, and so which CharacteristicCallback is the one
     * that gets characteristic changes. A callback added during a dispatch only sees later events.
     */
    public final CopyOnWriteArrayList<BluetoothGattCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Worked example: with callbacks [plain A, CharacteristicCallback C1, plain B,
        // CharacteristicCallback C2], A, C1 and B receive the change and C2 is skipped.
        boolean isFirstToRespond = true;
        for (BluetoothGattCallback callback : callbacks) {
            if (!(callback instanceof CharacteristicCallback)) {
                try {
                    callback.onCharacteristicChanged(gatt, characteristic);
                } catch (Throwable e) {
                    TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onCharacteristicChanged",
                            Log.getStackTraceString(e));
                }
                // Skipping ahead here keeps plain callbacks from using up the first-responder
                // slot.
                continue;
            }
            // only handle the first characteristic callback
            if (isFirstToRespond) {
                try {
                    callback.onCharacteristicChanged(gatt, characteristic);
                } catch (Throwable e) {
                    TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onCharacteristicChanged", Log.getStackTraceString(e));
                }
                // Cleared even when the first CharacteristicCallback threw, so a failing one still
                // keeps later CharacteristicCallbacks from getting the event.
                isFirstToRespond = false;
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Unlike characteristic changes, reads reach every callback whatever its type. The status
        // is passed through unchanged.
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onCharacteristicRead(gatt, characteristic, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onCharacteristicRead", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onCharacteristicWrite", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onConnectionStateChange(gatt, status, newState);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onConnectionStateChange", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onDescriptorRead(gatt, descriptor, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onDescriptorRead", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onDescriptorWrite(gatt, descriptor, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onDescriptorWrite", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The MTU and status reach every callback as the stack reported them; a failure in one
        // callback doesn't alter what the later ones receive.
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onMtuChanged(gatt, mtu, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onMtuChanged", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onPhyRead(gatt, txPhy, rxPhy, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onPhyRead", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onPhyUpdate(gatt, txPhy, rxPhy, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onPhyUpdate", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onReadRemoteRssi(gatt, rssi, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onReadRemoteRssi", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onReliableWriteCompleted(gatt, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onReliableWriteCompleted", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Callbacks that want to react after discovery, for example by refreshing a cached
        // profile, all see the same status in list order.
        for (BluetoothGattCallback callback : callbacks) {
            try {
                callback.onServicesDiscovered(gatt, status);
            } catch (Throwable e) {
                TaggedLogger.log("Bluetooth#BluetoothGattCallback", "onServicesDiscovered", Log.getStackTraceString(e));
            }
        }
    }
}

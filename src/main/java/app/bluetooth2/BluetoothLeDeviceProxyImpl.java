/*
 * Wraps one BLE device and its BluetoothGatt behind BluetoothLeMaster, guarding each GATT request
 * with checks on connection state, the gatt handle and characteristic properties before issuing
 * it. Connection and discovery events arrive through a callback added to the shared dispatcher
 * list. That callback moves the ConnectionState2 value and fills the profile with discovered
 * services. Calls have an order: connectGatt opens the link, state 3 then makes connect() return
 * true, discoverServices starts service discovery, and only after the profile is filled can reads,
 * writes, notifications and indications find their characteristics. Failures return false and are
 * logged, not thrown.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import app.gatt.GattConnector;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;
import bluetooth2.BluetoothUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public final class BluetoothLeDeviceProxyImpl implements BluetoothLeMaster {
    public final BluetoothDevice device;
    public final GattConnector connector;
    public final BluetoothGattProfile characteristics;
    public final GattCallbackDispatcher callbacks;
    /**
     * Null before connectGatt and after close, and every operation checks it; being volatile, a
     * write here is seen at once by other threads.
     */
    public volatile BluetoothGatt gatt;
    public final ConnectionState2 state;

    /**
     * The connection and discovery callback is registered here, so state and profile track the
     * link before any connect starts.
     */
    public BluetoothLeDeviceProxyImpl(Context context, BluetoothDevice device, GattCallbackDispatcher callback) {
        this.device = device;
        this.connector = GattConnector.obtain(context);
        this.characteristics = new BluetoothGattProfile(this);
        this.callbacks = callback;
        this.state = new ConnectionState2(device);
        registerGattCallback();
    }

    public BluetoothLeDeviceProxyImpl(Context context, String address, GattCallbackDispatcher callback) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and on hardware
        // without Bluetooth getDefaultAdapter returns null.
        this(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), callback);
    }

    public final void registerGattCallback() {
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Status 0 (GATT_SUCCESS) with newState 2 (STATE_CONNECTED) marks the link up;
                // state 3 is what connect() tests.
                if (status == 0 && newState == 2) {
                    BluetoothLeDeviceProxyImpl.this.state.updateState(3, -1);
                    return;
                }
                ConnectionState2 connectionState = BluetoothLeDeviceProxyImpl.this.state;
                // A drop to STATE_DISCONNECTED from state 3 records state 5 with the raw status,
                // which logs the session length; any other event, including a failed connect,
                // becomes state 4.
                if (connectionState.state == 3 && newState == 0) {
                    connectionState.updateState(5, status);
                } else {
                    connectionState.updateState(4, -1);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Only successful discovery refreshes the profile; on a failed status the profile
                // is left untouched.
                if (status == 0) {
                    BluetoothLeDeviceProxyImpl.this.characteristics.updateServices(gatt);
                }
            }
        };
        if (!this.callbacks.callbacks.contains(gattCallback)) {
            this.callbacks.callbacks.add(gattCallback);
        }
    }

    @Override
    public BluetoothDevice getDevice() {
        return this.device;
    }

    @Override
    public boolean connect() {
        // Opens nothing: it only reports whether the callback has reached state 3, and every GATT
        // operation below uses it as its first guard.
        if (this.state.state == 3) {
            return true;
        }
        return false;
    }

    @Override
    public boolean connectGatt() {
        // Opens the link. State 2 is set before the connector call so that a following connection
        // callback replaces it. True means a gatt handle exists, not that the link is up.
        this.state.updateState(2, -1);
        this.gatt = this.connector.connect(this.device, this.callbacks);
        if (this.gatt == null) {
            logError("gatt is null");
            return false;
        }
        logError(StringUtils2.joinStrings("connect:", this.device != null ? this.device.getAddress() : "null", "").toString());
        return true;
    }

    @Override
    public void disconnect() {
        if (this.gatt != null) {
            // Only requests the disconnect; the handle stays open until close, and the state
            // changes when onConnectionStateChange reports it.
            this.gatt.disconnect();
            logError(StringUtils2.joinStrings("disconnect:", this.device != null ? this.device.getAddress() : "null", "").toString());
        }
    }

    @Override
    public boolean refreshServiceCache() {
        // Refreshes the GATT service cache through BluetoothGatt.refresh,
        // which is not public API and is reached by reflection. It needs state 3, and any
        // reflection or invocation failure is swallowed, leaving result false.
        if (!connect()) {
            return false;
        }
        boolean result = false;
        if (this.gatt == null) {
            logError("gatt is null");
        } else {
            try {
                Method localMethod = BluetoothGatt.class.getMethod("refresh");
                localMethod.setAccessible(true);
                result = ((Boolean) localMethod.invoke(this.gatt)).booleanValue();
            }catch (Throwable th){}
            logError(StringUtils2.joinStrings("refreshServiceCache result:", String.valueOf(result), "").toString());
        }
        return result;
    }

    @Override
    public boolean discoverServices() {
        // Only starts service discovery; true means discovery began, and the profile is filled
        // later in onServicesDiscovered.
        if (!connect()) {
            logError("device not connected");
            return false;
        } else if (this.gatt == null) {
            logError("gatt is null");
            return false;
        } else if (this.gatt.discoverServices()) {
            return true;
        } else {
            logError(" the remote service discovery has not been started");
            return false;
        }
    }

    @Override
    public boolean requestMtu(int desiredMtu) {
        if (!connect()) {
            logError("device not connected");
            return false;
        } else if (this.gatt == null) {
            logError("gatt is null");
            return false;
        } else if (this.gatt.requestMtu(desiredMtu)) {
            return true;
        } else {
            logError("request mtu failed");
            return false;
        }
    }

    @Override
    public void close() {
        if (this.gatt != null) {
            // The service cache is refreshed before closing, but only in state 3, and its result
            // is ignored. The handle is checked again before close because this volatile field may
            // have been cleared meanwhile.
            refreshServiceCache();
            if (this.gatt != null) {
                this.gatt.close();
            }
            logError(StringUtils2.joinStrings("close:", this.device != null ? this.device.getAddress() : "null", "").toString());
            this.gatt = null;
        }
    }

    @Override
    public BluetoothGattProfile getProfile() {
        return this.characteristics;
    }

    @Override
    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    @Override
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        if (!connect()) {
            logError("device not connected");
            return false;
        } else if (this.gatt == null) {
            logError("gatt is null");
            return false;
        }
        // Lookups go through the profile, so a characteristic is found only after services were
        // discovered and stored.
        BluetoothGattCharacteristic characteristic = this.characteristics.getCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            logError("characteristic not existed!");
            return false;
        }
        // Bits 8 (PROPERTY_WRITE) and 4 (PROPERTY_WRITE_NO_RESPONSE); a characteristic with
        // neither is rejected before its write type is touched.
        if ((characteristic.getProperties() & 8) == 0 && (characteristic.getProperties() & 4) == 0) {
            logError("characteristic not writable!");
            return false;
        }
        // prefer write-without-response when the characteristic supports it
        characteristic.setWriteType(0);
        // Type 1 is WRITE_TYPE_NO_RESPONSE and 2 is WRITE_TYPE_DEFAULT; properties 12 have both
        // bits, and 12 & 4 = 4 selects type 1.
        if ((characteristic.getProperties() & 4) != 0) {
            characteristic.setWriteType(1);
        } else if ((characteristic.getProperties() & 8) != 0) {
            characteristic.setWriteType(2);
        }
        characteristic.setValue(value);
        // The handle is captured once so the write and the reflective read use one object even if
        // close clears the field meanwhile.
        BluetoothGatt currentGatt = this.gatt;
        if (currentGatt == null) {
            logError("gatt is null");
            return false;
        }
        if (currentGatt.writeCharacteristic(characteristic)) {
            return true;
        }
        // read the hidden mDeviceBusy flag for diagnostics
        Object deviceBusy = null;
        try {
            Field busyField = currentGatt.getClass().getDeclaredField("mDeviceBusy");
            busyField.setAccessible(true);
            deviceBusy = busyField.get(currentGatt);
        } catch (Exception e) {}
        // The logged value is null when the field cannot be read.
        logError(StringUtils2.joinStrings("writeCharacteristic failed#busy=", String.valueOf(deviceBusy), "").toString());
        return false;
    }

    @Override
    public boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        if (!connect()) {
            logError("device not connected");
            return false;
        } else if (this.gatt == null) {
            logError("gatt is null");
            return false;
        } else {
            BluetoothGattCharacteristic characteristic = this.characteristics.getCharacteristic(serviceUuid, characteristicUuid);
            if (characteristic == null) {
                logError("characteristic not existed!");
                return false;
            } else if ((characteristic.getProperties() & 2) == 0) {
                logError("characteristic not readable!");
                return false;
            }
            BluetoothGatt currentGatt = this.gatt;
            if (currentGatt == null) {
                logError("gatt is null");
                return false;
            } else if (currentGatt.readCharacteristic(characteristic)) {
                return true;
            } else {
                // read the hidden mDeviceBusy flag for diagnostics
                Object deviceBusy = null;
                try {
                    Field busyField = currentGatt.getClass().getDeclaredField("mDeviceBusy");
                    busyField.setAccessible(true);
                    deviceBusy = busyField.get(currentGatt);
                } catch (Exception e) {}
                logError(StringUtils2.joinStrings("readCharacteristic failed#busy=", String.valueOf(deviceBusy), "").toString());
                return false;
            }
        }
    }

    @Override
    public boolean setNotify(UUID serviceUuidString, UUID characteristicUuid, UUID descriptorUuid, boolean enabled) {
        if (!connect()) {
            logError("device not connected");
        } else if (this.gatt == null) {
            logError("gatt is null");
        } else {
            BluetoothGattCharacteristic characteristic = this.characteristics.getCharacteristic(serviceUuidString, characteristicUuid);
            if (characteristic == null) {
                logError("characteristic not existed!");
            } else if ((characteristic.getProperties() & 16) == 0) {
                logError("characteristic not notifiable!");
            } else if (this.gatt == null || this.gatt.setCharacteristicNotification(characteristic, enabled)) {
                // Without a descriptor UUID, the new-implementation switch returns success after
                // only the local step; otherwise the UUID from BluetoothUtils.getDescriptorUuid is
                // written.
                if (descriptorUuid == null) {
                    if (CommonSwitchHelper.isBluetoothNewImplEnabled()) {
                        logError("setCharacteristicIndication descriptorUUID is null");
                        return true;
                    }
                    descriptorUuid = BluetoothUtils.getDescriptorUuid();
                }
                if (writeDescriptor(serviceUuidString, characteristicUuid, descriptorUuid, enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    return true;
                }
                logError("writeDescriptor failed");
            } else {
                logError("setCharacteristicNotification failed");
            }
        }
        return false;
    }

    @Override
    public boolean setIndication(UUID serviceUuidString, UUID characteristicUuid, UUID descriptorUuid, boolean enabled) {
        if (!connect()) {
            logError("device not connected");
        } else if (this.gatt == null) {
            logError("gatt is null");
        } else {
            BluetoothGattCharacteristic characteristic = this.characteristics.getCharacteristic(serviceUuidString, characteristicUuid);
            if (characteristic == null) {
                logError("characteristic not existed!");
            } else if ((characteristic.getProperties() & 32) == 0) {
                logError("characteristic not indictable!");
            } else if (this.gatt == null || this.gatt.setCharacteristicNotification(characteristic, enabled)) {
                if (descriptorUuid == null) {
                    if (CommonSwitchHelper.isBluetoothNewImplEnabled()) {
                        logError("setCharacteristicIndication descriptorUUID is null");
                        return true;
                    }
                    descriptorUuid = BluetoothUtils.getDescriptorUuid();
                }
                if (writeDescriptor(serviceUuidString, characteristicUuid, descriptorUuid, enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    return true;
                }
                logError("writeDescriptor failed");
            } else {
                logError("setCharacteristicIndication failed:");
            }
        }
        return false;
    }

    /**
     * Repeats the state, handle and lookup checks itself. The value is stored on the descriptor
     * object before the write is queued, so that object carries what is sent.
     */
    public boolean writeDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] value) {
        if (!connect()) {
            logError("device not connected");
            return false;
        } else if (this.gatt == null) {
            logError("gatt is null");
            return false;
        } else {
            BluetoothGattCharacteristic characteristic = this.characteristics.getCharacteristic(serviceUuid, characteristicUuid);
            if (characteristic == null) {
                logError("characteristic not existed!");
                return false;
            } else {
                // Null when the characteristic lacks that descriptor, e.g. a notifying
                // characteristic without a configuration descriptor.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                if (descriptor == null) {
                    logError("descriptor not exist");
                    return false;
                }
                descriptor.setValue(value);
                BluetoothGatt currentGatt = this.gatt;
                if (currentGatt == null) {
                    logError("gatt is null");
                    return false;
                }
                if (currentGatt.writeDescriptor(descriptor)) {
                    return true;
                }
                // read the hidden mDeviceBusy flag for diagnostics
                Object deviceBusy = null;
                try {
                    Field busyField = currentGatt.getClass().getDeclaredField("mDeviceBusy");
                    busyField.setAccessible(true);
                    deviceBusy = busyField.get(currentGatt);
                } catch (Exception e) {}
                logError(StringUtils2.joinStrings("writeDescriptor failed#busy=", String.valueOf(deviceBusy), "").toString());
                return false;
            }
        }
    }

    /**
     * Every message of this class passes through here under one tag, progress messages such as
     * connect and close as well as failures.
     */
    public static void logError(String errorMessage) {
        TaggedLogger.log("Bluetooth#BluetoothLeDeviceProxyImpl",
                "errorLog errorMessage=" + errorMessage);
    }
}

/*
 * Reads one characteristic, identified by service and characteristic UUID, and returns the
 * characteristic object itself from the read callback. onDeviceReady logs the parameters and
 * issues the read. onCharacteristicRead then completes the request with the characteristic, or
 * with an exception on a non-success status.
 */
package ble.gatt.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.SystemException;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import app.bluetooth2.BluetoothLeMaster;
import app.bluetooth2.OperationCallback;
import app.log.TaggedLogger;

public final class ReadCharacteristicRequest extends OperationCallback<BluetoothGattCharacteristic> {
    private final static String TAG = "Bluetooth#ReadCharacteristicRequest";
    public final ReadCharacteristicConfig config;

    public ReadCharacteristicRequest(ReadCharacteristicConfig config) {
        this.config = config;
    }

    @Override
    public String getKey() {
        return "readCharacteristic";
    }

    @Override
    public void onDeviceReady(BluetoothLeMaster connection) {
        JSONObject paramJson = new JSONObject();
        paramJson.put("characteristicUUID", config.characteristicUuid.toString());
        paramJson.put("serviceUUID", config.serviceUuid.toString());
        TaggedLogger.log(TAG, "onProcess param=" + paramJson);
        // A false return means the read was never started, so the error is dispatched at once.
        if (!connection.readCharacteristic(config.serviceUuid, config.characteristicUuid)) {
            dispatchResult(new SystemException("readCharacteristic failed"));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Both UUIDs must match. A read callback for any other characteristic is logged and
        // ignored, and the request keeps waiting.
        if (config.serviceUuid.equals(characteristic.getService().getUuid())
                && config.characteristicUuid.equals(characteristic.getUuid())) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchResult(characteristic);
            } else {
                dispatchResult(new SystemException("read failed#status=" + status));
            }
        } else {
            TaggedLogger.log(TAG, "unknown serviceUUID:" + characteristic.getService().getUuid()
                    + ",characteristicUUID:" + characteristic.getUuid());
        }
    }

    /**
     * Both UUIDs are required, since onDeviceReady calls toString on each and the callback
     * compares against them.
     */
    public static final class ReadCharacteristicConfig {
        public UUID serviceUuid;
        public UUID characteristicUuid;
    }
}

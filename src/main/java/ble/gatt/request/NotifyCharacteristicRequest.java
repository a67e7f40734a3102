/*
 * Turns notifications or indications on or off for one characteristic. It reports TRUE once the
 * descriptor write for that characteristic succeeds, or right away when there is no descriptor to
 * write. Which of two code paths runs is chosen once in the constructor from the new-impl switch.
 * Both paths look up the characteristic in the connection's profile, use notify when it is
 * supported and setNotify succeeds, and otherwise use indicate. They then either finish at once or
 * wait for onDescriptorWrite. The newer path keeps the descriptor UUID it actually used in
 * descriptorUuid so the callback can match against it.
 */
package ble.gatt.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.SystemException;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import app.bluetooth.CharacteristicCallback;
import app.bluetooth2.BluetoothGattProfile;
import app.bluetooth2.BluetoothLeMaster;
import app.bluetooth2.OperationCallback;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;
import bluetooth2.BluetoothUtils;

public final class NotifyCharacteristicRequest extends OperationCallback<Boolean> {
    private static final String TAG = "Bluetooth#NotifyCharacteristicRequest";
    public final NotifyCharacteristicConfig config;
    /**
     * Read once, so a switch change mid-request cannot mix the two paths between onDeviceReady and
     * onDescriptorWrite.
     */
    public final boolean newImplEnabled;
    /**
     * Set in onDeviceReady on the newer path. It stays null when the characteristic lacks the
     * descriptor, and then onDescriptorWrite only logs each callback.
     */
    public UUID descriptorUuid = null;

    public NotifyCharacteristicRequest(NotifyCharacteristicConfig config) {
        this.config = config;
        this.newImplEnabled = CommonSwitchHelper.isBluetoothNewImplEnabled();
    }

    @Override
    public String getKey() {
        return "notifyCharacteristic";
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (newImplEnabled) {
            // Writes to other descriptors are only logged, leaving the request waiting for its own
            // descriptor.
            if (descriptor.getUuid() != null && descriptor.getUuid().equals(descriptorUuid)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    dispatchResult(Boolean.TRUE);
                } else {
                    dispatchResult(new SystemException("setCharacteristicNotification failed#status=" + status));
                }
            } else {
                TaggedLogger.log(TAG, "onDescriptorWrite mDescriptorUUID:" + descriptorUuid + " not equals with descriptor uuid:" + descriptor.getUuid());
            }
        } else {
            // The older path matches against the configured UUID directly and silently ignores
            // other descriptors.
            if (!config.descriptorUuid.equals(descriptor.getUuid())) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchResult(Boolean.TRUE);
            } else {
                dispatchResult(new SystemException("setCharacteristicNotification failed#status=" + status));
            }
        }
    }

    public void logParams() {
        JSONObject params = new JSONObject();
        params.put("characteristicUUID", this.config.characteristicUuid.toString());
        params.put("serviceUUID", this.config.serviceUuid.toString());
        params.put("descriptorUUID", String.valueOf(this.config.descriptorUuid));
        params.put("enable", this.config.enable);
        TaggedLogger.log(TAG, "analyseParam param=" + params);
    }

    @Override
    public void onDeviceReady(BluetoothLeMaster connection) {
        if (newImplEnabled) {
            logParams();
            BluetoothGattProfile profile = connection.getProfile();
            BluetoothGattCharacteristic characteristic = profile.getCharacteristic(config.serviceUuid, config.characteristicUuid);
            if (characteristic == null) {
                dispatchResult(new SystemException("characteristic not existed"));
                return;
            }
            // A null config UUID falls back to BluetoothUtils.getDescriptorUuid().
            descriptorUuid = config.descriptorUuid != null ? config.descriptorUuid : BluetoothUtils.getDescriptorUuid();
            // without the descriptor no write callback will come, so the request finishes right away
            boolean succeed = characteristic.getDescriptor(descriptorUuid) == null;
            // Clearing the UUID means null is passed to setNotify or setIndication, and
            // succeedIf(true) below finishes the request.
            if (succeed) descriptorUuid = null;
            // Notify is tried first. Indication is tried only if the characteristic lacks notify
            // or setNotify returned false. For example, properties with only INDICATE skip
            // setNotify and call setIndication.
            if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    && connection.setNotify(config.serviceUuid, config.characteristicUuid, descriptorUuid, config.enable))
                    || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && connection.setIndication(config.serviceUuid, config.characteristicUuid, descriptorUuid, config.enable)) {
                // When the descriptor exists, nothing is sent here and onDescriptorWrite completes
                // the request.
                succeedIf(succeed);
                return;
            }
            dispatchResult(new SystemException("setCharacteristicNotification failed"));
        } else {
            logParams();
            BluetoothGattProfile profile = connection.getProfile();
            BluetoothGattCharacteristic characteristic = profile.getCharacteristic(config.serviceUuid, config.characteristicUuid);
            if (characteristic == null) {
                dispatchResult(new SystemException("characteristic not existed"));
                return;
            }
            // empty plays the same role as succeed above: with no descriptor there is no write
            // callback, so success is reported right after the enable call.
            boolean empty = characteristic.getDescriptors() == null || characteristic.getDescriptor(config.descriptorUuid) == null;
            if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    && connection.setNotify(config.serviceUuid, config.characteristicUuid, config.descriptorUuid, config.enable))
                    || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && connection.setIndication(config.serviceUuid, config.characteristicUuid, config.descriptorUuid, config.enable))) {
                succeedIf(empty);
                return;
            }
            dispatchResult(new SystemException("setCharacteristicNotification failed"));
        }
    }

    /**
     * Dispatches TRUE only when b is set; otherwise the result is left to onDescriptorWrite.
     */
    public void succeedIf(boolean b) {
        if (b) {
            dispatchResult(Boolean.TRUE);
        }
    }

    /**
     * descriptorUuid starts at BluetoothUtils.getDescriptorUuid(), so the newer path's null
     * fallback only matters if a caller clears it.
     */
    public static final class NotifyCharacteristicConfig {
        public UUID characteristicUuid;
        public UUID serviceUuid;
        public UUID descriptorUuid;
        public boolean enable;
        public CharacteristicCallback callbackOption;

        public NotifyCharacteristicConfig() {
            this.descriptorUuid = BluetoothUtils.getDescriptorUuid();
        }
    }
}

/*
 * Asks the connection for an ATT MTU of config.mtu and reports the value the onMtuChanged callback
 * delivers. It dispatches an exception instead when the request cannot be sent or the callback
 * reports a non-success status; the result comes only from those two points.
 */
package ble.gatt.request;

import android.bluetooth.BluetoothGatt;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.SystemException;
import com.alibaba.fastjson.JSONObject;

import app.bluetooth2.BluetoothLeMaster;
import app.bluetooth2.OperationCallback;
import app.log.TaggedLogger;

public final class RequestMtuRequest extends OperationCallback<Integer> {

    private final static String TAG = "Bluetooth#MTURequest";
    public final RequestMtuConfig config;

    public RequestMtuRequest(RequestMtuConfig config) {
        this.config = config;
    }

    @Override
    public String getKey() {
        return "requestMTU";
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            dispatchResult(mtu);
        } else {
            // The mtu in the message is the value the stack reported, which need not equal
            // config.mtu.
            dispatchResult(new SystemException("mtu failed#mtu=" + mtu));
        }
    }

    @Override
    public void onDeviceReady(BluetoothLeMaster connection) {
        JSONObject paramJson = new JSONObject();
        paramJson.put("mtu", config.mtu);
        TaggedLogger.log(TAG, "analyse param=" + paramJson);
        // A false return means no onMtuChanged will follow, so the error is dispatched at once.
        if (!connection.requestMtu(config.mtu)) {
            dispatchResult(new SystemException("requestMtu failed"));
        }
    }

    public static final class RequestMtuConfig {
        /**
         * Passed to requestMtu as is; nothing here checks its range.
         */
        public int mtu = 0;
    }
}

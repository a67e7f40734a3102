/*
 * Closes a GATT link and reports the device, driven by whichever comes first: the system's
 * disconnected callback or a delayed fallback message. onDeviceReady asks for the disconnect and
 * arms the fallback. A matching disconnected state swaps that fallback for an immediate message,
 * so the result is always dispatched from handleMessage on the main thread.
 */
package ble.gatt.request;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.android.dingtalkbase.utils.ConvertVoUtil;

import app.bluetooth2.BluetoothLeMaster;
import app.bluetooth2.OperationCallback;
import app.log.CommonSwitchHelper;

public final class DisconnectGattRequest extends OperationCallback<BluetoothDevice> implements Handler.Callback {
    private static final int MSG_DISCONNECT_GATT = 1;
    public final Handler handler;
    public BluetoothLeMaster connection;

    public DisconnectGattRequest() {
        handler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public String getKey() {
        return "disconnectGatt";
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_DISCONNECT_GATT) {
            // Covers a fallback that fires before onDeviceReady has stored a connection.
            if (connection == null) {
                return true;
            }
            connection.close();
            dispatchResult(connection.getDevice());
        }
        return true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only a disconnected state (newState 0) for this request's own device counts. Removing
        // the queued message before sending a new one keeps at most one dispatch pending.
        if (connection.getDevice().equals(gatt.getDevice()) && newState == BluetoothProfile.STATE_DISCONNECTED) {
            connection.close();
            handler.removeMessages(MSG_DISCONNECT_GATT);
            handler.sendEmptyMessage(MSG_DISCONNECT_GATT);
        }
    }

    @Override
    public void onDeviceReady(BluetoothLeMaster connection) {
        this.connection = connection;
        connection.disconnect();
        CommonSwitchHelper.logSwitchStringNotImpl();
        handler.sendEmptyMessageDelayed(MSG_DISCONNECT_GATT, ConvertVoUtil.toLong(null));
    }
}

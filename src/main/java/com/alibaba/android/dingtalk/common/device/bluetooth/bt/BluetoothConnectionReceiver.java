/*
 * Listens for classic Bluetooth link-level connect and disconnect broadcasts and logs the device
 * address with its new state. Other actions, broadcasts without a device, and devices of any other
 * type are dropped before logging, so the log only ever shows classic devices.
 */
package com.alibaba.android.dingtalk.common.device.bluetooth.bt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.TaggedLogger;

public class BluetoothConnectionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only ACL connect and disconnect get past this check, which also means the switch below
        // never reaches its default case.
        if (!BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && !BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            return;
        }
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (bluetoothDevice == null) {
            return;
        }
        // Dual-mode, LE and unknown-type devices all differ from DEVICE_TYPE_CLASSIC, so they are
        // logged as intercepted and skipped.
        if (bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            TaggedLogger.log("Bluetooth#BluetoothConnectionReceiver", "intercept bluetooth type except classic.");
            return;
        }
        boolean isConnected;
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                isConnected = true;
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                isConnected = false;
                break;
            default:
                isConnected = false;
                break;
        }
        TaggedLogger.log("Bluetooth#BluetoothConnectionReceiver", "address:" + bluetoothDevice.getAddress()
                + "; isConnected:" + isConnected
        );
    }

}

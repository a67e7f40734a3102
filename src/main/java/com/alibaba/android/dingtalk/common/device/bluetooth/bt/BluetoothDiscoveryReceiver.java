/*
 * Handles Bluetooth discovery broadcasts. For each ACTION_FOUND device it builds a
 * BluetoothDeviceInfo and reads the signal strength from the extras. It logs the start and end of
 * a discovery run. An empty or null action returns at once.
 */
package com.alibaba.android.dingtalk.common.device.bluetooth.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import bluetooth.BluetoothDeviceInfo;

import app.log.TaggedLogger;

public class BluetoothDiscoveryReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case BluetoothDevice.ACTION_FOUND:
                // An ACTION_FOUND broadcast that carries no device falls through to break and does
                // nothing more.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (null != device) {
                    BluetoothDeviceInfo info = BluetoothDeviceInfo.fromDevice(device);
                    // EXTRA_RSSI is read only when the intent has an extras bundle. getShort
                    // yields 0 when the key is absent.
                    if (null != intent.getExtras()) {
                        short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                    }
                    info.getClass();
                }

                break;
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                TaggedLogger.log("Bluetooth#BluetoothDiscoveryReceiver", "start discovery");
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                TaggedLogger.log("Bluetooth#BluetoothDiscoveryReceiver", "finish discovery");
                break;
        }
    }
}

/*
 * Receives the A2DP and headset proxies for a ConnectAttempt and asks each to connect the
 * attempt's device. It then closes the proxy and reports that profile as done. The work runs on
 * the main thread, where the attempt's state lives.
 */
package com.obtaren.qwnote.iot.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils;

/**
 * 经典蓝牙连接过程中使用的 Profile ServiceListener。
 */
public final class ConnectAttemptProfileListener implements BluetoothProfile.ServiceListener {

    public final ClassicBluetoothClient.ConnectAttempt attempt;

    public ConnectAttemptProfileListener(ClassicBluetoothClient.ConnectAttempt attempt) {
        this.attempt = attempt;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        attempt.outerClient().runOnMainThread(() -> {
            try {
                if (!attempt.isAvailable()) {
                    return;
                }
                // Any profile other than A2DP is treated as the headset.
                Class<?> proxyClass = profile == BluetoothProfile.A2DP
                        ? BluetoothA2dp.class
                        : BluetoothHeadset.class;
                // connect(BluetoothDevice) is looked up by reflection; a missing or throwing
                // method is only logged and the flow continues.
                proxyClass.getMethod("connect", BluetoothDevice.class)
                        .invoke(proxy, attempt.device);
            } catch (ReflectiveOperationException e) {
                QuabezoTraceUtils.w("ClassicBluetoothClient",
                    "profile connect unavailable: ", e.getClass().getSimpleName());
            } finally {
                // This always runs, even for a cancelled attempt, where markProfileDone ignores
                // the report.
                attempt.outerClient().adapter.closeProfileProxy(profile, proxy);
                attempt.markProfileDone(profile);
            }
        });
    }

    @Override
    public void onServiceDisconnected(int profile) {}
}

/*
 * Adapts a ClassicBluetoothClient.State result to the service's State and decides per device
 * whether A2DP counts toward being connected. It also replaces any client error code with the code
 * chosen by the caller, so each request path reports one fixed code.
 */
package com.obtaren.qwnote.quabezo.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.obtaren.qwnote.iot.bluetooth.ClassicBluetoothClient;
import com.obtaren.qwnote.iot.callback.Callback;

/**
 * Classic Bluetooth state query callback.
 *
 * <p>Converts the client state into a {@link QuabezoClassicBluetoothService.State} and reports
 * failures with a fixed error code.
 */
public final class ClassicStateCallback implements Callback<ClassicBluetoothClient.State> {

    public final QuabezoClassicBluetoothServiceImpl service;
    /**
     * Raw Callback, so the State it receives is not type-checked.
     */
    public final Callback delegate;
    public final BluetoothDevice device;
    public final String failureCode;

    public ClassicStateCallback(QuabezoClassicBluetoothServiceImpl service, Callback delegate,
                                BluetoothDevice device, String failureCode) {
        this.service = service;
        this.delegate = delegate;
        this.device = device;
        this.failureCode = failureCode;
    }

    @Override
    public void onSuccess(ClassicBluetoothClient.State state) {
        // The fourth argument is requireA2dp: true unless the device name starts with "OBE".
        delegate.onSuccess(new QuabezoClassicBluetoothService.State(
                state.isBound,
                state.a2dpConnected,
                state.hfpConnected,
                QuabezoClassicBluetoothServiceImpl.requiresA2dp(service, device)));
    }

    @Override
    public void onException(String errorCode, String message) {
        // The client's errorCode is dropped; only its message is forwarded.
        delegate.onException(failureCode, message);
    }

}

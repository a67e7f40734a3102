/*
 * Public entry point for classic Bluetooth work on a device: callers get an implementation through
 * create, ask for a state check or a connection, and receive a State snapshot or an error through
 * a Callback.
 */
package com.obtaren.qwnote.quabezo.bluetooth;

import android.content.Context;

import com.obtaren.qwnote.iot.callback.Callback;

/** Facade for the Quabezo Classic Bluetooth connection flow. */
public interface QuabezoClassicBluetoothService {
    /**
     * Each call builds a new implementation with its own client and main-thread handler.
     */
    static QuabezoClassicBluetoothService create(Context context) {
        return new QuabezoClassicBluetoothServiceImpl(context);
    }

    void connect(String devMac, Callback<State> callback);

    void preCheck(String devMac, String sn, String devName, Callback<State> callback);

    void close();

    /** Classic Bluetooth connection state of a device. */
    final class State {
        public final boolean isBound;
        public final boolean a2dpConnected;
        public final boolean hfpConnected;
        public final boolean isConnected;

        public State(boolean isBound, boolean a2dpConnected, boolean hfpConnected, boolean requireA2dp) {
            this.isBound = isBound;
            this.a2dpConnected = a2dpConnected;
            this.hfpConnected = hfpConnected;
            // HFP is always required and A2DP only when requireA2dp is true, so hfp=true with
            // a2dp=false gives isConnected false when requireA2dp is true and true when it is
            // false.
            this.isConnected = hfpConnected && (!requireA2dp || a2dpConnected);
        }
    }
}

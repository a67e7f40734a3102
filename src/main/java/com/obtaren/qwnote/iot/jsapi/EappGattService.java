/*
 * GATT service of the JS bridge: the open links by device id, the MTU each device negotiated, and
 * the listener that gets connection and characteristic events on the main thread.
 */
package com.obtaren.qwnote.iot.jsapi;

import android.os.Handler;
import android.os.Looper;

import app.bluetooth2.BluetoothRequestHost;

import java.util.concurrent.ConcurrentHashMap;

public class EappGattService {

    /** Receives GATT events, always on the main thread. */
    public interface EventListener {
        void onConnectionStateChange(String deviceId, boolean connected);

        void onCharacteristicValueChange(String deviceId, String serviceId, String characteristicId, String value);
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ConcurrentHashMap<String, BluetoothRequestHost> connections = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> mtuByDevice = new ConcurrentHashMap<>();
    public volatile EventListener eventListener;
}

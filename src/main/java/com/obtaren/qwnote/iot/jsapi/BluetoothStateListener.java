/*
 * Told of each Bluetooth adapter on/off change; listeners sit in BluetoothContext.listeners and the
 * adapter-state receiver calls them.
 */
package com.obtaren.qwnote.iot.jsapi;

public interface BluetoothStateListener {
    void onConnectionChanged(boolean enabled);
}

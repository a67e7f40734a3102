/*
 * Holds the values from the moment the change happened, so that GattConnectionListener can post
 * them and the listener receives them unchanged later on the main thread.
 */
package com.obtaren.qwnote.iot.jsapi;

/** Delivers one device's connection-state change to the event listener on the main thread. */
public final class ConnectionStateRunnable implements Runnable {
    public final EappGattService.EventListener listener;
    public final String deviceId;
    public final boolean connected;

    public ConnectionStateRunnable(EappGattService.EventListener listener, String deviceId, boolean connected) {
        this.listener = listener;
        this.deviceId = deviceId;
        this.connected = connected;
    }

    @Override
    public final void run() {
        this.listener.onConnectionStateChange(this.deviceId, this.connected);
    }
}

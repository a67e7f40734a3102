/*
 * Reacts to a connection-state change for one device that is held by an Owner. The event is posted
 * to the service's main handler, while the cleanup of the device's connection and MTU entries and
 * the destruction of its gatt happen at once on the calling thread.
 */
package com.obtaren.qwnote.iot.jsapi;

import app.bluetooth2.ConnectionStateCallback;

/** Forwards GATT connection-state changes to the event listener; on disconnect drops the device's entries and destroys its connection. */
public final class GattConnectionListener extends ConnectionStateCallback {
    public final Owner owner;

    public GattConnectionListener(Owner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onConnectionChanged(boolean connected) {
        EappGattService service = this.owner.service;
        String deviceId = this.owner.deviceId;
        EappGattService.EventListener listener = service.eventListener;
        if (listener != null) {
            // With no event listener, nothing is posted, but a disconnect still removes the
            // device's entries and destroys its connection.
            service.mainHandler.post(new ConnectionStateRunnable(listener, deviceId, connected));
        }
        if (!connected) {
            this.owner.service.connections.remove(this.owner.deviceId);
            this.owner.service.mtuByDevice.remove(this.owner.deviceId);
            this.owner.gatt.destroy();
        }
    }
}

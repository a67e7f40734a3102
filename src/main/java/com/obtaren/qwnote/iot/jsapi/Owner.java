/*
 * One device held by an EappGattService: the service, the device id and the request host of its
 * gatt link, which GattConnectionListener destroys when the link drops.
 */
package com.obtaren.qwnote.iot.jsapi;

import app.bluetooth2.BluetoothRequestHost;

public final class Owner {
    public final EappGattService service;
    public final String deviceId;
    public final BluetoothRequestHost gatt;

    public Owner(EappGattService service, String deviceId, BluetoothRequestHost gatt) {
        this.service = service;
        this.deviceId = deviceId;
        this.gatt = gatt;
    }
}

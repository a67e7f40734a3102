/*
 * Captures the device, service and characteristic ids and the value as strings when it is created.
 * These are passed unchanged to onCharacteristicValueChange when the runnable is run, so later
 * changes cannot alter what is delivered.
 */
package com.obtaren.qwnote.iot.jsapi;

/** Delivers one characteristic value-change notification to the event listener on the main thread. */
public final class CharacteristicChangeRunnable implements Runnable {
    public final EappGattService.EventListener listener;
    public final String deviceId;
    public final String serviceId;
    public final String characteristicId;
    public final String value;

    public CharacteristicChangeRunnable(EappGattService.EventListener listener, String deviceId, String serviceId, String characteristicId, String value) {
        this.listener = listener;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.characteristicId = characteristicId;
        this.value = value;
    }

    @Override
    public final void run() {
        this.listener.onCharacteristicValueChange(this.deviceId, this.serviceId, this.characteristicId, this.value);
    }
}

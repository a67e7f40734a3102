// Stand-in for the card's native SDK: events the app reports to the native layer.
package com.android.dingersdk.nativeInterface;

public enum DtIotEvent {
    BleDisconnect(1);

    public final int value;

    DtIotEvent(int value) {
        this.value = value;
    }
}

// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the NetworkTypeOpen values.
package com.dingtalk.aladdin.jni;

public enum NetworkTypeOpen {
    KUNKNOWNNETWORK(0),
    KNONETWORK(1),
    KWIFI(2),
    K2G(3),
    K3G(4),
    K4G(5),
    K5G(6);

    private final int value;

    NetworkTypeOpen(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the LocalIPStackTypeOpen values.
package com.dingtalk.aladdin.jni;

public enum LocalIPStackTypeOpen {
    KLOCALIPSTACKNONE(0),
    KLOCALIPSTACKIPV4(1),
    KLOCALIPSTACKIPV6(2),
    KLOCALIPSTACKDUAL(3);

    private final int value;

    LocalIPStackTypeOpen(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

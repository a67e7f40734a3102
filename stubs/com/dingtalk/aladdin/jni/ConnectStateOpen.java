// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the ConnectStateOpen values.
package com.dingtalk.aladdin.jni;

public enum ConnectStateOpen {
    KCONNECTSUCCESS(0),
    KCONNECTFAILED(1),
    KDISCONNECTEXCEPTION(2),
    KFATALERROR(3);

    private final int value;

    ConnectStateOpen(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the Scene values.
package com.dingtalk.aladdin.jni;

public enum Scene {
    KUNSPECIFICADDRESS(0),
    KMAINADDRESS(1),
    KBACKUPREQUESTADDRESS(2);

    private final int value;

    Scene(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

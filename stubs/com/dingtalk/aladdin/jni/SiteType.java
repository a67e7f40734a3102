// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the SiteType values.
package com.dingtalk.aladdin.jni;

public enum SiteType {
    KUNDEFINESITE(0),
    KMAINSITE(1),
    KDOWNLOADSITE(2),
    KHUGEDOWNLOADSITE(3),
    KUPLOADSITE(4),
    KHUGEUPLOADSITE(5);

    private final int value;

    SiteType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): the route engine handle it is given.
package com.dingtalk.gaea.jni;

public class GaeaAladdinService {
    public final long handle;

    public GaeaAladdinService(long handle) {
        this.handle = handle;
    }
}

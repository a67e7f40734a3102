// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the network it is told of.
package com.dingtalk.aladdin.jni;

public class NetworkStatusOpen {
    public final NetworkTypeOpen type;
    public final LocalIPStackTypeOpen ipStack;

    public NetworkStatusOpen(NetworkTypeOpen type, LocalIPStackTypeOpen ipStack) {
        this.type = type;
        this.ipStack = ipStack;
    }
}

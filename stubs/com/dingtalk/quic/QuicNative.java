// Stand-in for the QUIC engine's JNI layer (a native engine no registry serves): the library itself. It never loads here,
// so getLibraryHasLoad answers false and the program keeps to its TCP transports.
package com.dingtalk.quic;

public class QuicNative {
    public interface OnLogListener {
    }

    public interface OnNetworkListener {
    }

    public interface OnTraceListener {
    }

    public static boolean getLibraryHasLoad() {
        return false;
    }

    public static void setLogHandler(OnLogListener listener) {
    }

    public static void setNetworkHandler(OnNetworkListener listener) {
    }

    public static void setTraceHandler(OnTraceListener listener) {
    }

    public static void setup() {
    }
}

/*
 * Static Java facade over the native QuabezoSdk library. Outgoing strings are UTF-8 encoded to byte
 * arrays before each native call, and incoming native calls arrive as bytes at CallbackBridge and
 * AudioSinkBridge, which decode them back to strings for the app's Callback and AudioSink. The
 * library is loaded in the static initializer, so the first use of the class fails if the library
 * cannot be found.
 */
package com.android.dingersdk.nativeInterface;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Quabezo SDK Runtime Agent
 */
public final class QuabezoAgent {
    /**
     * Returned by setCallback and setAudioSink instead of a native result when allocating a bridge
     * throws OutOfMemoryError.
     */
    private static final int BRIDGE_ERROR = -3099;

    public interface Callback {
        void onAgentEvent(String eventParams);
        void onRequestServerParams(String svrKey);
    }

    /**
     * Receives audio per session, with each call keyed by svrKey; the data bytes arrive as the
     * native side gives them.
     */
    public interface AudioSink {
        int open(String svrKey);
        int write(String svrKey, byte[] data);
        int close(String svrKey, boolean hasEof);
    }

    private static native int nativeInit(byte[] configJsonStr);

    private static native int nativeSetCallback(CallbackBridge callback);

    private static native int nativeSetAudioSink(AudioSinkBridge sink);

    private static native void nativeCancelSession(byte[] svrKey);

    private static native int nativeSetServerParams(byte[] params);

    private static native int nativeSetOpusDumpConfig(byte[] opusDumpConfig);

    private static native int nativeSetCurrentDevice(byte[] deviceName);

    private static native void nativeRelease();

    public static int init(String configJsonStr) {
        return nativeInit(encode(configJsonStr));
    }

    public static int setCallback(Callback callback) {
        try {
            // A null callback is passed to native as null; otherwise a new bridge wraps it on
            // every call.
            return nativeSetCallback(callback != null ? new CallbackBridge(callback) : null);
        } catch (OutOfMemoryError error) {
            Log.e("QuabezoAgent", "Callback bridge allocation failed", error);
            return BRIDGE_ERROR;
        }
    }

    public static int setAudioSink(AudioSink sink) {
        try {
            return nativeSetAudioSink(sink != null ? new AudioSinkBridge(sink) : null);
        } catch (OutOfMemoryError error) {
            Log.e("QuabezoAgent", "Audio sink bridge allocation failed", error);
            return BRIDGE_ERROR;
        }
    }

    public static void cancelSession(String svrKey) {
        nativeCancelSession(encode(svrKey));
    }

    public static int setServerParams(String params) {
        return nativeSetServerParams(encode(params));
    }

    public static int setOpusDumpConfig(String opusDumpConfig) {
        return nativeSetOpusDumpConfig(encode(opusDumpConfig));
    }

    public static int setCurrentDevice(String deviceName) {
        return nativeSetCurrentDevice(encode(deviceName));
    }

    public static void release() {
        nativeRelease();
    }

    private QuabezoAgent() {
    }

    /**
     * Malformed UTF-8 is replaced rather than rejected; null data throws NullPointerException.
     */
    private static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] encode(String text) {
        // Null text stays null instead of throwing.
        return text != null ? text.getBytes(StandardCharsets.UTF_8) : null;
    }

    static {
        System.loadLibrary("QuabezoSdk");
    }

    /**
     * The private constructor means only setCallback creates these; its private methods have no
     * Java caller in this class.
     */
    public static final class CallbackBridge {
        private final Callback callback;

        private CallbackBridge(Callback callback) {
            this.callback = callback;
        }

        private void onAgentEvent(byte[] eventParams) {
            callback.onAgentEvent(decode(eventParams));
        }

        private void onRequestServerParams(byte[] svrKey) {
            callback.onRequestServerParams(decode(svrKey));
        }
    }

    public static final class AudioSinkBridge {
        private final AudioSink sink;

        private AudioSinkBridge(AudioSink sink) {
            this.sink = sink;
        }

        private int open(byte[] svrKey) {
            return sink.open(decode(svrKey));
        }

        /**
         * Only the key is decoded; audio bytes go to the sink unchanged.
         */
        private int write(byte[] svrKey, byte[] data) {
            return sink.write(decode(svrKey), data);
        }

        private int close(byte[] svrKey, boolean hasEof) {
            return sink.close(decode(svrKey), hasEof);
        }
    }
}

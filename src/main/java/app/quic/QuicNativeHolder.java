/*
 * Sets up the QUIC native layer once and holds a lazily created QuicNative instance. init
 * registers the handlers and calls setup, and isLoaded reports success only if both that setup and
 * the library load went through.
 */
package app.quic;

import android.content.Context;

import com.dingtalk.quic.QuicNative;

import app.logging.LwpLog;
import app.lwp.support.LogStorage;
import app.lwp.support.LwpFeatureConfig;
import app.lwp.support.PlatformConstants;

public final class QuicNativeHolder {
    public static volatile QuicNative nativeInstance;
    public static volatile boolean loaded;

    public static QuicNative getNative() {
        // Double-checked locking on a volatile field, so at most one instance is created even
        // under concurrent first calls.
        if (nativeInstance == null) {
            synchronized (QuicNativeHolder.class) {
                if (nativeInstance == null) {
                    nativeInstance = new QuicNative();
                }
            }
        }


        return nativeInstance;
    }

    public static void init(Context context, LogStorage logStorage, boolean isAsync) {
        // Does nothing unless the feature is enabled and an earlier init has not finished.
        if (LwpFeatureConfig.isBackupRequestV2Enabled() && !loaded) {

            try {
                // Async callers skip the logger setup and the log handler; the network and trace
                // handlers are always registered.
                if (!isAsync) {
                    LwpLog.initQuicLogger(context, logStorage, PlatformConstants.version);
                    QuicNative.setLogHandler(new QuicLogListener());
                }
                QuicNative.setNetworkHandler(new QuicNetworkListener());
                QuicNative.setTraceHandler(new QuicTraceListener());

                QuicNative.setup();
                // Set only after setup returns, so a failed init is logged and a later call tries
                // again.
                loaded = true;
            } catch (Throwable th) {
                LwpLog.logError(new StringBuilder("[backup] quic native init: ").append(th.getMessage()).toString());
            }
        }
    }

    public static boolean isLoaded() {
        return loaded && QuicNative.getLibraryHasLoad();
    }
}

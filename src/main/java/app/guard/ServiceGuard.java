/*
 * Checks that the native sync service can run before a sync manager is built over it.
 */
package app.guard;

import com.alibaba.wukong.syncv2.SyncException;

import sync.SyncUtils;

public final class ServiceGuard {
    public static void checkAvailable() throws SyncException {
        if (!SyncUtils.ensureLibraryLoaded()) {
            throw new SyncException("sync service unavailable");
        }
    }

    public static void checkAvailableFallback() throws SyncException {
        checkAvailable();
    }

    public static void check() throws SyncException {
        checkAvailable();
    }
}

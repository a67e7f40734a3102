/*
 * Holds one process-wide registry of configuration listeners plus a single-thread executor,
 * created lazily on the first getInstance call.
 */
package app.config3;

import java.util.concurrent.CopyOnWriteArrayList;

import app.scheduler.SingleThreadExecutor;

public final class ConfManager {
    public static ConfManager instance;

    /**
     * Copy-on-write so ConfNotifyTask can iterate it while other threads register or remove
     * listeners.
     */
    public final CopyOnWriteArrayList listeners;

    public final SingleThreadExecutor dispatcher;

    public static synchronized ConfManager getInstance() {
        if (instance == null) {
            instance = new ConfManager();
        }
        return instance;
    }

    public ConfManager() {
        this.listeners = new CopyOnWriteArrayList();
        this.dispatcher = new SingleThreadExecutor();
    }
}

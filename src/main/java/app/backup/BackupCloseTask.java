/*
 * Closes every backup sender and connection opened for one request. Under proxy.lock it takes that
 * request's list out of proxy.pendingCallbacks, so a second run for the same id finds nothing.
 * Outside the lock it calls onError with the closed exception on each non-null entry and then
 * empties the list.
 */
package app.backup;

import app.scheduler.TaskExecutor;

import com.selrovel.protocol.android.lwp.Connection;

import java.util.List;

public final class BackupCloseTask
        extends TaskExecutor.Task {

    public final BackupProxy proxy;
    public final String requestId;

    public BackupCloseTask(BackupProxy proxy, String requestId) {
        super("bakcup-close");
        this.proxy = proxy;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        List<BackupCallback> callbacks = null;
        synchronized (proxy.lock) {
            if (proxy.pendingCallbacks != null) {
                callbacks = (List) proxy.pendingCallbacks.remove(requestId);
            }
        }

        if (callbacks != null && !callbacks.isEmpty()) {
            for (BackupCallback callback : callbacks) {
                if (callback == null) {
                    continue;
                }
                callback.onError(Connection.stopError);
            }

            callbacks.clear();
        }
    }
}

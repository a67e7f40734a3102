/*
 * Holds an ordered list of BaseSyncManager instances and fans calls out to all of them,
 * AND-combining the boolean results. The opened and started flags are volatile so other threads
 * see them. getBody in RequestHeaderProvider resets both flags after closing the managers.
 */
package app.sync;

import com.alibaba.wukong.syncv2.SyncException;

import java.util.ArrayList;
import java.util.Iterator;

public final class SyncManagerPool {

    /**
     * The order matters: SyncSdkProxy is added first, and getBody reads raw data from the first
     * SyncSdkProxy it finds.
     */
    public final ArrayList<BaseSyncManager> managers = new ArrayList<>();
    public volatile boolean opened;
    public volatile boolean started;

    public SyncManagerPool() throws SyncException {
        AuthService.getInstance();
        this.managers.add(new SyncSdkProxy());
        this.managers.add(new NullSyncManager());
    }

    /**
     * When forced, the pool holds a single SyncSdkProxy(true). Otherwise it holds a proxy followed
     * by a NullSyncManager, like the no-argument constructor.
     */
    public SyncManagerPool(boolean syncV2ForceEnabled) throws SyncException {
        AuthService.getInstance();
        BaseSyncManager manager;
        if (syncV2ForceEnabled) {
            manager = new SyncSdkProxy(true);
        } else {
            this.managers.add(new SyncSdkProxy());
            manager = new NullSyncManager();
        }
        this.managers.add(manager);
    }

    public final boolean dispatch(AuthSyncListener authSyncListener) {
        if (authSyncListener == null) {
            return false;
        }
        Iterator it = this.managers.iterator();
        boolean allAdded = true;
        while (it.hasNext()) {
            // The non-short-circuit & calls addStreamEventListener on every manager even after a false result.
            // Example: results true then false give false, but both managers are still asked.
            allAdded = ((BaseSyncManager) it.next()).addStreamEventListener(authSyncListener) & allAdded;
        }
        return allAdded;
    }

    public final boolean openAll() {
        boolean allOpened = true;
        Iterator it = this.managers.iterator();
        while (it.hasNext()) {
            // Every manager's open is called, and opened becomes true even when one of them
            // returns false.
            allOpened &= ((BaseSyncManager) it.next()).open();
        }
        this.opened = true;
        return allOpened;
    }

    public final boolean startAll() {
        boolean allStarted;
        // Once started is set, later calls return true without asking the managers again, until
        // the flag is cleared from outside.
        if (this.started) {
            allStarted = true;
        } else {
            allStarted = true;
            Iterator it = this.managers.iterator();
            while (it.hasNext()) {
                allStarted = ((BaseSyncManager) it.next()).run() & allStarted;
            }
            this.started = true;
        }
        return allStarted;
    }

    @Override
    public final String toString() {
        // mOpenId is always printed as 0.
        return "SyncManagerPool{mOpenId=" + 0 + ", hashCode=" + hashCode() + "}";
    }
}

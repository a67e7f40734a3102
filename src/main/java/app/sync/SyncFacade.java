/*
 * Lazily creates one SyncFacade. getInstance's synchronized method and its inner block use the
 * same class monitor. The constructor creates a SyncInitializer and keeps no reference to it.
 */
package app.sync;

public final class SyncFacade {

    public static SyncFacade uniqueInstance;

    public SyncFacade() {
        new SyncInitializer();
    }

    public static synchronized SyncFacade getInstance() {
        SyncFacade syncFacade;
        synchronized (SyncFacade.class) {
            if (uniqueInstance == null) {
                uniqueInstance = new SyncFacade();
            }
            syncFacade = uniqueInstance;
        }
        return syncFacade;
    }
}

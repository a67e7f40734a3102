/*
 * Keeps one process-wide concurrent map from string keys to AuthSyncListener. The map is static,
 * so it is shared regardless of the Holder instance.
 */
package app.sync;

import java.util.concurrent.ConcurrentHashMap;

public final class SessionMap {

    public static final ConcurrentHashMap<String, AuthSyncListener> sessions = new ConcurrentHashMap<String, AuthSyncListener>();

    public static final class Holder {
        public static final SessionMap instance = new SessionMap();
    }
}

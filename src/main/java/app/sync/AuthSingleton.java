/*
 * Process-wide holder whose lazily created instance owns an AuthStore, next to a shared concurrent
 * cache map.
 */
package app.sync;

import java.util.concurrent.ConcurrentHashMap;

public final class AuthSingleton {
    public static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap();
    public static AuthSingleton instance;

    public AuthStore store = null;

    public AuthSingleton() {
        // Creates a ServiceInstance before the store and keeps no reference to it.
        new ServiceInstance();
        store = new AuthStore();
    }


    public static synchronized AuthSingleton getInstance() {
        if (instance == null) {
            instance = new AuthSingleton();
        }
        return instance;
    }

}

/*
 * Holds one shared concurrent map as a public static field.
 */
package app.pool.registry;

import java.util.concurrent.ConcurrentHashMap;

public final class ObjectPoolRegistry {
    public static final ConcurrentHashMap pools = new ConcurrentHashMap();
}

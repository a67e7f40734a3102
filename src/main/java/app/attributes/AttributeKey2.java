/*
 * Typed key for AttributeMap, which compares keys by identity; the constructor throws if its name
 * is already a key in the shared registry.
 */
package app.attributes;

import java.util.concurrent.ConcurrentHashMap;

public final class AttributeKey2<T> {

    public final static ConcurrentHashMap registry = new ConcurrentHashMap();

    @Deprecated
    public AttributeKey2(String name) {
        if (registry.putIfAbsent(name, this) != null) {
            throw new IllegalArgumentException(String.format("'%s' is already in use", name));
        }
    }

}

/*
 * Base class for constants identified by an integer code and a name. Every instance adds itself to
 * a shared static map keyed by its code.
 */
package net.pelvero;

import java.util.Arrays;
import java.util.HashMap;

public abstract class KeyedConstant {
    public final int code;
    public final String name;
    public static final HashMap registry = new HashMap();        //子类注册的变量  散列表

    public KeyedConstant(final int key, final String name) {
        // The lock guards the non-thread-safe HashMap. A later instance with the same code
        // replaces the earlier entry.
        synchronized(registry) {
            this.code = key;
            this.name = name;
            registry.put(key, this);
        }
    }

    @Override
    public final boolean equals(final Object o) {
        if (this != o) {
            if (o != null && this.getClass() == o.getClass()) {
                final KeyedConstant other = (KeyedConstant)o;
                // Two constants are equal only when they have the same concrete class, code and
                // name. hashCode mixes the same two fields.
                return this.code == other.code && this.name.equals(other.name);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.code, this.name});
    }

    @Override
    public final String toString() {
        return String.valueOf(this.code);
    }
}

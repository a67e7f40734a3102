/*
 * Base pool that keeps idle objects in an ArrayDeque. The maxSize argument is accepted but not
 * stored, so nothing here limits the pool's size.
 */
package pipeline;

import java.util.ArrayDeque;

public abstract class ObjectPool<T> {
    public final ArrayDeque<T> items;

    public ObjectPool(int initialCapacity, int maxSize) {
        this.items = new ArrayDeque<>(initialCapacity);
    }

    public ObjectPool(int initialCapacity) {
        this(initialCapacity, Integer.MAX_VALUE);
    }

    public ObjectPool() {
        this(16, Integer.MAX_VALUE);
    }
}

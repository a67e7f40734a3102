/*
 * Per-object attribute store whose backing IdentityHashMap is installed lazily and without locks
 * on first use. slotFor returns the one Slot per key, creating it under the map's monitor.
 * AttributeSlot.take later clears the value and removes the slot under that same monitor.
 */
package app.attributes;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class AttributeMap {

    /**
     * The field name "a" is resolved by reflection, so renaming that field breaks the updater when
     * the class is initialized.
     */
    public final static AtomicReferenceFieldUpdater<AttributeMap, Map> attributesUpdater = AtomicReferenceFieldUpdater.newUpdater(AttributeMap.class, Map.class, "a");

    public volatile Map<AttributeKey2<?>, Slot<?>> a;

    public final <T> Slot<T> slotFor(final AttributeKey2<T> key) {
        Map map = a;
        if (map == null) {
            final Map newMap = new IdentityHashMap(4);
            // Only one thread's map wins the compare-and-set, so all threads share the same map
            // and its monitor.
            if (attributesUpdater.compareAndSet(this, null, newMap)) {
                map = newMap;
            } else {
                // another thread installed the map first
                map = a;
            }
        }
        synchronized (map) {
            Slot<T> slot = (Slot<T>) map.get(key);
            if (slot == null) {
                slot = new AttributeSlot(map, key);
                map.put(key, slot);
            }
            return slot;
        }
    }

    public final boolean getBoolean(AttributeKey2 attributeKey) {
        Slot<Boolean> slot = slotFor(attributeKey);
        // slotFor creates a slot even for an absent key; a missing or null value reads as false.
        Boolean value = slot.get();
        return value == null ? false : value;
    }

    public final boolean contains(AttributeKey2<?> key) {
        Map map = a;
        if (map == null) {
            return false;
        }
        synchronized (map) {
            return map.containsKey(key);
        }
    }

    public final int getInt(final AttributeKey2<Integer> key) {
        // The map is looked up directly, so reading an absent key creates no slot and returns 0.
        Map map = a;
        if (map == null) {
            return 0;
        }
        Slot<Integer> slot;
        synchronized (map) {
            slot = (Slot<Integer>) map.get(key);
        }
        Integer value = slot == null ? null : slot.get();
        return value == null ? 0 : value;
    }

    public final class AttributeSlot<T> extends AtomicReference<T> implements Slot<T> {

        public final AttributeKey2<T> key;
        public final Map<AttributeKey2<?>, Slot<?>> attributes;

        @Override
        public final T take() {
            // The value is cleared before the slot leaves the map, so anyone still holding this
            // slot sees null afterwards.
            T previous = getAndSet(null);
            synchronized (attributes) {
                attributes.remove(key);
            }
            return previous;
        }

        public AttributeSlot(Map attributes, AttributeKey2<T> key) {
            this.key = key;
            this.attributes = attributes;
        }
    }
}

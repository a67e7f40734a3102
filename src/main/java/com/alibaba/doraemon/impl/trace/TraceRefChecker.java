/*
 * Keeps a list of entries, each a weakly held owner with its reference, all under this object's
 * lock. Because owners are held weakly, an entry whose owner is collected stays only until the
 * next checkRef.
 */
package com.alibaba.doraemon.impl.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Records each started trace with its owner; checkRef hands back, once, the references of owners
 * that were collected without calling endTrace.
 */
public class TraceRefChecker {
    private static class Entry {
        final WeakReference<Object> owner;
        final TraceIdReference ref;

        Entry(Object owner, TraceIdReference ref) {
            this.owner = new WeakReference<>(owner);
            this.ref = ref;
        }
    }

    private final List<Entry> mEntries = new ArrayList<>();

    public synchronized void startRef(String tag, TraceIdReference ref, Object owner) {
        // The tag is set on the shared reference itself, so a later startRef with the same
        // reference overwrites it.
        ref.setTag(tag);
        mEntries.add(new Entry(owner, ref));
    }

    public synchronized void endRef(Object owner) {
        for (Iterator<Entry> it = mEntries.iterator(); it.hasNext(); ) {
            // Owners are compared by identity, and only the first matching entry is removed; an
            // owner started twice needs two endRef calls.
            if (it.next().owner.get() == owner) {
                it.remove();
                return;
            }
        }
    }

    public synchronized List<TraceIdReference> checkRef() {
        List<TraceIdReference> leaked = new ArrayList<>();
        for (Iterator<Entry> it = mEntries.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry.owner.get() == null) {
                leaked.add(entry.ref);
                // The entry is removed as it is reported, so each leaked reference is returned
                // only once.
                it.remove();
            }
        }
        return leaked;
    }
}

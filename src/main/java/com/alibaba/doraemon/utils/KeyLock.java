/*
 * One reentrant lock per key: threads locking the same key run one after another, other keys do
 * not wait. A key's lock is dropped once no thread holds or waits for it.
 */
package com.alibaba.doraemon.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class KeyLock<K> {
    private static final class Entry {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    private final Map<K, Entry> mLocks = new HashMap<K, Entry>();

    public void lock(K key) {
        Entry entry;
        synchronized (mLocks) {
            entry = mLocks.get(key);
            if (entry == null) {
                entry = new Entry();
                mLocks.put(key, entry);
            }
            entry.users++;
        }
        entry.lock.lock();
    }

    public void unlock(K key) {
        synchronized (mLocks) {
            Entry entry = mLocks.get(key);
            if (entry == null || !entry.lock.isHeldByCurrentThread()) {
                return;
            }
            entry.lock.unlock();
            if (--entry.users == 0) {
                mLocks.remove(key);
            }
        }
    }
}

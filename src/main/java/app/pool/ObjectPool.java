/*
 * Keeps a queue of reusable Poolable objects for each class. obtain takes an idle instance or
 * creates one by reflection, then fills it with the given arguments. recycle cleans an object and
 * returns it to its class's queue. Queues are created on first request and shared through the
 * singleton INSTANCE.
 */
package app.pool;

import java.util.HashMap;

public final class ObjectPool {
    public static final ObjectPool INSTANCE = new ObjectPool();
    public final HashMap poolsByClass = new HashMap();

    /**
     * Synchronized on the pool, so two threads asking for a new class get the same queue.
     */
    public final synchronized <T extends Poolable> PoolQueue<T> getPool(Class<T> cls) {
        PoolQueue poolQueue;
        poolQueue = (PoolQueue) this.poolsByClass.get(cls);
        if (poolQueue == null) {
            poolQueue = new PoolQueue();
            this.poolsByClass.put(cls, poolQueue);
        }
        return poolQueue;
    }

    public final <T extends Poolable> void recycle(T t) {
        if (t == null) {
            return;
        }
        PoolQueue pool = getPool(t.getClass());
        if (!(pool.idle == null || pool.idleIds == null)) {
            // clean runs even when the queue turns out to be full and the object is not kept.
            t.clean();
            // At most 30 idle objects are kept per class: with 30 already queued, the object is
            // cleaned and then dropped.
            if (pool.idle.size() < 30) {
                synchronized (pool) {
                    int identityHashCode = System.identityHashCode(t);
                    // The identity-hash set keeps an object that is recycled twice from being
                    // queued twice.
                    if (!pool.idleIds.contains(identityHashCode)) {
                        pool.idleIds.add(identityHashCode);
                        pool.idle.offer(t);
                    }
                }
            }
        }
    }

    public final <T extends Poolable> T obtain(Class<T> cls, Object... args) {
        PoolQueue pool = getPool(cls);
        Poolable poolable = null;
        if (!(pool.idle == null || pool.idleIds == null)) {
            synchronized (pool) {
                poolable = (Poolable) pool.idle.poll();
                if (poolable != null) {
                    // Dropping its id lets this object be recycled again later.
                    pool.idleIds.remove(System.identityHashCode(poolable));
                }
            }
        }
        if (poolable == null) {
            try {
                // Needs an accessible no-argument constructor; if creation fails, obtain returns
                // null and fill is skipped.
                poolable = (Poolable) cls.newInstance();
            } catch (Exception unused) {
            }
        }
        if (poolable != null) {
            poolable.fill(args);
        }
        return (T) poolable;
    }
}

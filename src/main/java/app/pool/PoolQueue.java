/*
 * Idle objects of one class plus identity hashes of those queued, kept in step by ObjectPool.
 */
package app.pool;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PoolQueue<T extends Poolable> {
    public final ConcurrentLinkedQueue<T> idle = new ConcurrentLinkedQueue<>();
    public final HashSet idleIds = new HashSet();
}

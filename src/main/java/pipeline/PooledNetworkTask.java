/*
 * Wraps a RigorousNetworkConnReceiver.a in a DelayedRunnable and reuses instances through a shared
 * static pool. obtain pops an idle task and rebinds it to the new receiver with attempts reset, or
 * builds a fresh task when the pool is empty.
 */
package pipeline;

import android.text.TextUtils;

import com.alipay.mobile.common.adapter.RigorousNetworkConnReceiver;
import com.alipay.mobile.framework.pipeline.DelayedRunnable;

import java.util.concurrent.atomic.AtomicInteger;

public final class PooledNetworkTask extends DelayedRunnable {
    /**
     * 8 becomes the deque's initial capacity; ObjectPool does not use the maximum size of 16.
     */
    public static final NetworkTaskPool pool = new NetworkTaskPool(8, 16);
    public int attempts = 0;

    public static final class NetworkTaskPool extends ObjectPool<PooledNetworkTask> {
        /**
         * Starts at 1 and goes up by one for each task built, so after three fresh tasks it reads
         * 4.
         */
        public final AtomicInteger createdCount = new AtomicInteger(1);

        public NetworkTaskPool(int initialCapacity, int maxSize) {
            super(initialCapacity, maxSize);
        }

        public final synchronized PooledNetworkTask obtain(RigorousNetworkConnReceiver.a conn) {
            if (this.items.size() == 0) { //无可用对象，则新建
                // The result is discarded, so this call has no effect on what obtain returns.
                TextUtils.isEmpty("NetworkConnRecv");
                this.createdCount.getAndIncrement();
                return new PooledNetworkTask(conn);
            } else {
                //有可用对象，则重构
                PooledNetworkTask task = this.items.pop();
                task.setInner(conn);
                // Reset so that a reused task starts from the same attempt count as a new one.
                task.attempts = 0;
                return task;
            }
        }
    }

    public PooledNetworkTask(RigorousNetworkConnReceiver.a conn) {
        super(conn);
    }
}

/*
 * Turns the flush-finished callback into a count-down on a caller-supplied latch, so a thread can
 * wait for the flush to end.
 */
package holmes;

import com.alibaba.dingtalk.holmesinterface.OnFlush;

import java.util.concurrent.CountDownLatch;

public final class FlushLatchListener implements OnFlush {
    public final CountDownLatch latch;

    public FlushLatchListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onFlushFinished() {
        this.latch.countDown();
    }
}

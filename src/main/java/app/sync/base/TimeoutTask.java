/*
 * A Runnable posted by SyncAckMerger that reports a timeout to it as failure "408" with the
 * timeout flag set.
 */
package app.sync.base;

public final class TimeoutTask implements Runnable {

    private final SyncAckMerger merger;

    public TimeoutTask(SyncAckMerger merger) {
        this.merger = merger;
    }

    @Override
    public void run() {
        merger.onAckFailed("408", true);
    }

}

/*
 * Splits outgoing byte arrays into blocks of at most maxBytes, queues them, and writes them one at
 * a time from a single background thread, waiting for each write's result before sending the next.
 * addFrame fills the queue and lazily starts sendLoop. sendLoop hands each block to
 * callback.onSendData and blocks on ackSemaphore until onWriteResult reports a status or 5 seconds
 * pass. An invalid frame, full queue, rejected submit, failed status, timeout or interrupt stops
 * the sender for good and reports one reason through onSendFailed. stopped, writing and status are
 * shared between threads and changed under lock.
 */
package com.obtaren.qwnote.iot.bluetooth;

import android.bluetooth.BluetoothGatt;

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleFrameSender {
    /**
     * Zero turns throttling off, because sendLoop paces only when bytesPerSecond is positive.
     */
    public static final int DEFAULT_BYTES_PER_SECOND = 0;

    public final BleSendCallback callback;
    /**
     * Bounded at queueCapacity blocks (500 by default); addFrame checks there is room for a whole
     * frame before adding any of its blocks.
     */
    public final LinkedBlockingQueue<byte[]> queue;
    public final Object lock = new Object();
    public final Semaphore ackSemaphore = new Semaphore(0);
    public final long ackTimeoutMs = 5000L;
    public final int bytesPerSecond;
    public volatile boolean stopped;
    public ExecutorService executor;
    public boolean writing;
    public Integer status;
    public int frameCount;

    public BleFrameSender(BleSendCallback callback) {
        this(callback, DEFAULT_BYTES_PER_SECOND);
    }

    public BleFrameSender(BleSendCallback callback, int targetBytesPerSecond) {
        this(callback, targetBytesPerSecond, 500);
    }

    public BleFrameSender(BleSendCallback callback, int targetBytesPerSecond, int queueCapacity) {
        if (targetBytesPerSecond < 0) {
            throw new IllegalArgumentException("targetBytesPerSecond must not be negative");
        }
        this.callback = callback;
        this.bytesPerSecond = targetBytesPerSecond;
        this.queue = new LinkedBlockingQueue<>(queueCapacity);
    }

    public boolean addFrame(byte[] data, int maxBytes) {
        String failureReason;
        synchronized (lock) {
            if (stopped) {
                return false;
            }
            if (maxBytes <= 0 || data == null || data.length == 0) {
                failureReason = "ble_invalid_frame";
            } else {
                // Ceiling division: a length of 45 with maxBytes 20 gives 44/20+1 = 3 blocks of
                // 20, 20 and 5 bytes.
                int splitCount = (data.length - 1) / maxBytes + 1;
                if (splitCount > queue.remainingCapacity()) {
                    failureReason = "ble_send_queue_full";
                } else {
                    for (int offset = 0; offset < data.length; offset += maxBytes) {
                        int blockLength = Math.min(maxBytes, data.length - offset);
                        byte[] block = new byte[blockLength];
                        System.arraycopy(data, offset, block, 0, blockLength);
                        queue.add(block);
                    }
                    // Logs the first frame and every fiftieth one after it.
                    if (frameCount++ % 50 == 0) {
                        QuabezoTraceUtils.i(
                            "BleFrameSender",
                            "[addFrame] len: ", data.length,
                            " splits: ", splitCount,
                            " queue: ", queue.size()
                        );
                    }
                    // Created once; after any stop the sender does not restart, because stopped
                    // stays true and addFrame returns early.
                    if (executor == null) {
                        executor = Executors.newSingleThreadExecutor();
                        executor.execute(this::sendLoop);
                    }
                    return true;
                }
            }
            // Reached only on failure: the whole sender shuts down, not just this frame, and the
            // callback runs after the lock is released.
            stopped = true;
            writing = false;
            queue.clear();
            ackSemaphore.drainPermits();
            if (executor != null) {
                executor.shutdownNow();
            }
        }
        QuabezoTraceUtils.w("BleFrameSender", "[sendFailed] ", failureReason);
        callback.onSendFailed(this, failureReason);
        return false;
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            writing = false;
            queue.clear();
            ackSemaphore.drainPermits();
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    public final void sendLoop() {
        long nextSendAtNs = System.nanoTime();
        try {
            while (!stopped) {
                byte[] next = queue.take();
                // Throttle to the configured byte rate
                if (bytesPerSecond > 0) {
                    // Sleeps until the time set after the previous block; the loop repeats because
                    // sleep can return early.
                    for (long remaining = nextSendAtNs - System.nanoTime(); remaining > 0L; remaining = nextSendAtNs - System.nanoTime()) {
                        TimeUnit.NANOSECONDS.sleep(remaining);
                    }
                }
                synchronized (lock) {
                    if (stopped) {
                        return;
                    }
                    // Clears permits and status left from an earlier write, so only a result for
                    // this block can end the wait; setting writing to true lets onWriteResult
                    // accept it.
                    ackSemaphore.drainPermits();
                    status = null;
                    writing = true;
                }
                long startNs = System.nanoTime();
                if (bytesPerSecond > 0) {
                    // Rounds up the time the block takes at the target rate: 20 bytes at 1000
                    // bytes per second gives (20e9+999)/1000 = 20,000,000 ns, so the next block
                    // waits 20 ms from this start.
                    long delayNs = (TimeUnit.SECONDS.toNanos(1) * next.length + bytesPerSecond - 1L) / bytesPerSecond;
                    nextSendAtNs = startNs + delayNs;
                }
                if (!callback.onSendData(this, next)) {
                    fail("ble_submit_failed");
                    return;
                }
                // Wait for the write result reported via onWriteResult
                boolean acked = ackSemaphore.tryAcquire(ackTimeoutMs, TimeUnit.MILLISECONDS);
                Integer writeStatus;
                synchronized (lock) {
                    if (stopped) {
                        return;
                    }
                    writing = false;
                    writeStatus = status;
                }
                // Success needs both an acknowledgement within the timeout and a status equal to
                // GATT_SUCCESS.
                if (!acked || writeStatus == null || writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
                    QuabezoTraceUtils.w(
                        "BleFrameSender",
                        "[write] len: ", next.length,
                        " status: ", writeStatus,
                        " elapsedMs: ", elapsedMs,
                        " queue: ", queue.size()
                    );
                    String reason = acked ? "ble_write_failed_" + writeStatus : "ble_write_timeout";
                    fail(reason);
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail("ble_send_interrupted");
        }
    }

    public void onWriteResult(int status) {
        synchronized (lock) {
            // Only the first result for each write is kept; late or extra results are dropped.
            if (stopped || !writing || this.status != null) {
                return;
            }
            this.status = status;
            ackSemaphore.release();
        }
    }

    public final void fail(String reason) {
        synchronized (lock) {
            // This guard makes sure failure is reported at most once.
            if (stopped) {
                return;
            }
            stopped = true;
            writing = false;
            queue.clear();
            ackSemaphore.drainPermits();
            if (executor != null) {
                executor.shutdownNow();
            }
        }
        QuabezoTraceUtils.w("BleFrameSender", "[sendFailed] ", reason);
        callback.onSendFailed(this, reason);
    }

    public interface BleSendCallback {
        boolean onSendData(BleFrameSender sender, byte[] data) throws InterruptedException;

        void onSendFailed(BleFrameSender sender, String reason);
    }
}

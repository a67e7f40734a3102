/*
 * Wraps Runnables and Callables so they run under the trace id of the thread that wrapped them.
 * Wrapping raises that id's transfer count, and the count is lowered when the task finishes. The
 * reference comes from TraceId.getTraceIdRef, so the counts land on the same TraceIdReference
 * other code uses for that id.
 */
package com.alibaba.doraemon.impl.trace;

import android.os.Message;

import java.util.concurrent.Callable;

/** Carries the calling thread's trace id into tasks that run on other threads. */
public class TraceIdTransmitter {
    public static Message obtainMessage(Runnable r) {
        // The wrapped runnable becomes the message's callback, and the message has no target
        // handler.
        return Message.obtain(null, wrapRunnable(r));
    }

    public static Runnable wrapRunnable(final Runnable target) {
        final TraceIdReference ref = currentRef();
        // With no trace id on the calling thread, the task is returned unwrapped and no count
        // changes.
        if (target == null || ref == null) {
            return target;
        }
        // The count rises at wrap time, not at run time, so it also covers the time the task waits
        // in a queue.
        ref.incTransferRef();
        return new Runnable() {
            @Override
            public void run() {
                String previous = TraceId.getThreadTraceId();
                TraceId.setThreadTraceId(ref.getTraceId());
                try {
                    target.run();
                } finally {
                    // Restoring the previous id keeps a reused thread from carrying this trace id
                    // into later work; the finally block also runs when the task throws.
                    TraceId.setThreadTraceId(previous);
                    ref.decTransferRef();
                }
            }
        };
    }

    public static Callable<?> wrapCallable(final Callable<?> target) {
        final TraceIdReference ref = currentRef();
        if (target == null || ref == null) {
            return target;
        }
        ref.incTransferRef();
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                String previous = TraceId.getThreadTraceId();
                TraceId.setThreadTraceId(ref.getTraceId());
                try {
                    return target.call();
                } finally {
                    TraceId.setThreadTraceId(previous);
                    ref.decTransferRef();
                }
            }
        };
    }

    private static TraceIdReference currentRef() {
        String traceId = TraceId.getThreadTraceId();
        // The prefix is null, but it is never used here because traceId is already non-null.
        return traceId == null ? null : TraceId.getTraceIdRef(traceId, null);
    }
}

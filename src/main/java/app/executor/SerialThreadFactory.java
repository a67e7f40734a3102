/*
 * Creates lowest-priority threads that all share the name SERIAL_EXECUTOR.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;

public final class SerialThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "SERIAL_EXECUTOR");
        thread.setPriority(1);
        return thread;
    }
}

/*
 * Static holder for a shared scheduled executor and for the processor count, which is read once at
 * class load.
 */
package app.process;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ThreadPoolHolder {
    public static ScheduledThreadPoolExecutor scheduledExecutor;
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
}

/*
 * Holds per-key pauses shared process-wide through LimiterHolder. BxCaughtCallback writes entries,
 * and BxCallHandler.allow reads them.
 */
package app.seltemex.guard;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 限流及放行器
 */
public final class BxLimiter {
    public final ConcurrentHashMap<String, LimiterEntry> entries = new ConcurrentHashMap<>();

    /**
     * startTime is a wall-clock stamp in milliseconds, and duration is a length in milliseconds.
     */
    public static final class LimiterEntry {
        public final long startTime;
        public final long duration;

        public LimiterEntry(long startTime, long duration) {
            this.startTime = startTime;
            this.duration = duration;
        }
    }


    public static final class LimiterHolder {
        public static final BxLimiter instance = new BxLimiter();
    }

}

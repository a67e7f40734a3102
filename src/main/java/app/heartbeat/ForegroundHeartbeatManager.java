/*
 * Keeps two lazily created HeartbeatManager2 instances, one for the foreground and one for the
 * background, each with its own state but both on the same HEART_BEAT preferences. It adds the
 * failure and success counters that onHeartbeatSuccess reads to decide when to jump to the cap.
 */
package app.heartbeat;

import android.content.Context;

public final class ForegroundHeartbeatManager extends HeartbeatManager2 {
    public static volatile ForegroundHeartbeatManager foregroundInstance;
    public static volatile ForegroundHeartbeatManager backgroundInstance;
    public long lastForegroundTime = 0L;
    public long failCounter = 0L;
    public long successCounter = 0L;
    public int currentInterval;
    public int lastCount;

    public ForegroundHeartbeatManager(Context context) {
        super(context);
    }

    /**
     * The context is used only when the instance for that flag is first created; later calls get
     * the existing instance whatever context they pass.
     */
    public static ForegroundHeartbeatManager getInstance(Context context, boolean isForeground) {
            if (isForeground) {
                if (foregroundInstance == null) {
                    synchronized (ForegroundHeartbeatManager.class) {
                        if (foregroundInstance == null) {
                            foregroundInstance = new ForegroundHeartbeatManager(context);
                        }
                    }
                }

                return foregroundInstance;
            } else {
                if (backgroundInstance == null) {
                    synchronized (ForegroundHeartbeatManager.class) {
                        if (backgroundInstance == null) {
                            backgroundInstance = new ForegroundHeartbeatManager(context);
                        }
                    }
                }

                return backgroundInstance;
            }
        }
}

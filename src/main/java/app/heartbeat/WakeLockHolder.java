/*
 * Wraps a partial wake lock that is not reference counted, so one release frees it no matter how
 * many acquires came before. The callback constructor also adds a main-thread handler and a
 * release runnable, which release() removes from the handler. finalize releases as a last resort.
 */
package app.heartbeat;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import app.logging.LwpLog;

public final class WakeLockHolder {

    public final PowerManager.WakeLock wakeLock;

    public Runnable releaseTask;

    public Handler handler;

    public static interface Callback2 {
    }

    public static WakeLockHolder create(Context context) {
        return new WakeLockHolder(context, "MasterConn");
    }

    public WakeLockHolder(Context context, String tag) {
        this(context, PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    public WakeLockHolder(Context context, int mode, String tag) {
        this.releaseTask = null;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(mode, tag);
        this.wakeLock.setReferenceCounted(false);
    }

    public WakeLockHolder(Context context, int mode, String tag, final Callback2 callback2) {
        this(context, mode, tag);

        releaseTask = new Runnable() {
            @Override
            public void run() {
                release();
            }

        };
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Releases only while the lock is held, and drops any queued release runnable first so it
     * cannot run later; a failing release is logged.
     */
    public final void release() {
        if (wakeLock.isHeld()) {
            if (handler != null) {
                handler.removeCallbacks(releaseTask);
            }
            try {
                wakeLock.release();
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("Release lock exp ", e);
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        release();
    }
}

/*
 * Handler on the main looper, so its messages run on the main thread; the holder creates one
 * shared INSTANCE on first access.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler extends Handler {
    public static final int NONE;
    public static final class InstanceHolder {
        public static final MainHandler INSTANCE = new MainHandler(Looper.getMainLooper());
    }

    public MainHandler(Looper looper) {
        super(looper);
    }

    static {
        NONE = 0;
    }
}

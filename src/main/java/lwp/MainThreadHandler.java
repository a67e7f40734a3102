/*
 * Implements RequestInterceptor with only a constructor, which builds a Handler bound to the main
 * looper.
 */
package lwp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.lwp.support.RequestInterceptor;

public final class MainThreadHandler implements RequestInterceptor {

    public MainThreadHandler(Context context) {
        new Handler(Looper.getMainLooper());
    }
}

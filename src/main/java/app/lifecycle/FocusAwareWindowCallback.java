/*
 * Window callback wrapper that forwards every event and, whenever its window gains focus, passes
 * its activity to ActivityTracker.handleWindowFocus.
 */
package app.lifecycle;

import android.app.Activity;
import android.view.Window;

public final class FocusAwareWindowCallback extends WindowCallbackDelegate {
    public final Activity activity;
    public final ActivityTracker tracker;

    public FocusAwareWindowCallback(ActivityTracker tracker, Window.Callback delegate, Activity activity) {
        super(delegate);
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Forwarding first lets the wrapped callback handle the focus change before the tracker's
        // listeners run.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ActivityTracker.handleWindowFocus(this.tracker, this.activity);
        }
    }
}

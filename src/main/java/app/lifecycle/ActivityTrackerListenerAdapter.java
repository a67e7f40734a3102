/*
 * Supplies empty bodies for every callback; subclasses can override only onFlaggedWindowFocused,
 * as the other two are final.
 */
package app.lifecycle;

/**
 * ActivityTrackerListener Adapter implements ActivityTrackerListener
 *
 */
public class ActivityTrackerListenerAdapter implements ActivityTrackerListener {

    @Override
    public final void onFirstActivityCreated() {

    }

    @Override
    public final void onFirstWindowFocused() {

    }


    @Override
    public void onFlaggedWindowFocused() {

    }

}

/*
 * Events ActivityTracker sends to each registered listener.
 */
package app.lifecycle;

public interface ActivityTrackerListener {

    public void onFirstActivityCreated();
    public void onFirstWindowFocused();
    public void onFlaggedWindowFocused();
}

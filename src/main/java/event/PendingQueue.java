/*
 * Releases queued tasks on the flagged window-focus event, then leaves the tracker's listeners.
 */
package event;

import java.util.Iterator;

import app.lifecycle.ActivityTracker;

public final class PendingQueue extends CallbackQueue {
    public PendingQueue() {
    }

    @Override
    public final void onFlaggedWindowFocused() {
        synchronized (this.lock) {
            // Setting the flag first means a task posted from inside a running task executes at
            // once instead of being added to the list mid-iteration.
            this.dispatched = true;
            Iterator iter = this.pending.iterator();
            while (iter.hasNext()) {
                GroupTask task = (GroupTask) iter.next();
                if (task != null) {
                    task.run();
                }
            }
            this.pending.clear();
        }
        ActivityTracker.getInstance().listeners.remove(this);
    }
}

/*
 * Defers GroupTask objects until a one-time dispatch and runs them immediately after it. Before
 * dispatch, post stores tasks in pending under lock, and the remove methods can drop them by
 * identity or by group name. A subclass sets dispatched and drains the list. The constructor
 * registers the queue with the activity tracker so that the subclass receives its callbacks.
 */
package event;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import app.lifecycle.ActivityTracker;
import app.lifecycle.ActivityTrackerListenerAdapter;

public abstract class CallbackQueue extends ActivityTrackerListenerAdapter {
    public volatile boolean dispatched;
    public final ArrayList pending = new ArrayList();
    public final Object lock = new Object();

    public CallbackQueue() {
        ActivityTracker.getInstance().addListener(this);
    }

    public final void removeTask(GroupTask task) {
        synchronized (this.lock) {
            Iterator iter = this.pending.iterator();
            while (iter.hasNext()) {
                GroupTask current = (GroupTask) iter.next();
                // Matches by reference, so an equal but distinct task stays queued, while every
                // occurrence of this same task is removed.
                if (current != null && current == task) {
                    iter.remove();
                }
            }
        }
    }

    public final void removeByGroup(String groupName) {
        synchronized (this.lock) {
            Iterator iter = this.pending.iterator();
            while (iter.hasNext()) {
                GroupTask current = (GroupTask) iter.next();
                if (current != null && TextUtils.equals(current.groupName(), groupName)) {
                    iter.remove();
                }
            }
        }
    }

    public final void post(GroupTask task) {
        // The volatile read skips the lock once dispatch has happened. The second check under the
        // lock stops a task from being added after the drain has run, where it would never run.
        if (this.dispatched) {
            task.run();
        } else {
            synchronized (this.lock) {
                if (this.dispatched) {
                    task.run();
                } else {
                    this.pending.add(task);
                }
            }
        }
    }
}

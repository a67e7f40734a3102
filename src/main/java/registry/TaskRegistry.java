/*
 * Declares a zero constant; class loading adds TaskListener.INSTANCE to a local copy-on-write
 * list, which initializes TaskListener.
 */
package registry;

import app.listener.TaskListener;

import java.util.concurrent.CopyOnWriteArrayList;

public final class TaskRegistry {

    public static final int INITIAL_VALUE = 0;

    static {
        final CopyOnWriteArrayList<Object> TASK_LISTENER = new CopyOnWriteArrayList<Object>();
        TASK_LISTENER.add(TaskListener.INSTANCE);
    }
}

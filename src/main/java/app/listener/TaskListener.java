/*
 * The process's task listener; registry.TaskRegistry lists its one instance when it loads.
 */
package app.listener;

public final class TaskListener {
    public static final TaskListener INSTANCE = new TaskListener();

    private TaskListener() {
    }
}

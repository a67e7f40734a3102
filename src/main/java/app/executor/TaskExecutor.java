/*
 * A named task group of the doraemon THREAD artifact, limited to a number of concurrent tasks; each
 * execute starts one task in the group with the given priority.
 */
package app.executor;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.impl.threadpool.ThreadLaunchFriendlyType;
import com.alibaba.doraemon.threadpool.Thread;

import java.util.concurrent.Executor;

public class TaskExecutor implements Executor {
    public final String name;
    private final ThreadLaunchFriendlyType launchFriendlyType;

    public TaskExecutor(String name, int concurrents) {
        this(name, concurrents, ThreadLaunchFriendlyType.NONE);
    }

    public TaskExecutor(String name, int concurrents, ThreadLaunchFriendlyType launchFriendlyType) {
        this.name = name;
        this.launchFriendlyType = launchFriendlyType;
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(name);
        thread.setGroupConcurrents(concurrents);
    }

    @Override
    public void execute(Runnable runnable) {
        execute(runnable, Priority.NORMAL);
    }

    public void execute(Runnable runnable, Priority priority) {
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(name);
        thread.setPriority(priority);
        thread.setLaunchFriendlyType(launchFriendlyType);
        thread.start(runnable);
    }
}

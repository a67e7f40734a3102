package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.impl.threadpool.ThreadLaunchFriendlyType;

import java.util.concurrent.Callable;

public interface Thread {
    void start(Callable<?> callable, Handler.Callback callback);

    void start(String name, Callable<?> callable, Handler.Callback callback);

    void start(Runnable runnable);

    void start(String name, Runnable runnable);

    void start(ProgressCallable<?> callable);

    void cancel(boolean cancelOpt);

    boolean isCancelled();

    String dumpThreadStatus();

    void addThread2Group(String groupName);

    void removeThreadFromGroup(String groupName);

    String getGroupName();

    void setGroupCancelOpt(boolean cancelOpt);

    void cancelGroupThread(boolean cancelOpt);

    void pauseGroupThread();

    void resumeGroupThread();

    int groupWaitingSize(String groupName);

    void setGroupConcurrents(int concurrents);

    void setPriority(Priority priority);

    void setLaunchFriendlyType(ThreadLaunchFriendlyType launchFriendlyType);

    Priority getPriority();
}

package com.alibaba.doraemon.threadpool;

import java.util.concurrent.Callable;

public interface ThreadMonitorTask extends Callable<Object> {
    boolean isCancel();

    void onThreadStart(Object task, String groupName);

    void onBeforeThreadExecute(Object task, String groupName);

    void onAfterThreadExecute(Object task, String groupName);

    void onAfterThreadExecute(ThreadTaskInfo taskInfo);

    void onThreadCanceled(Object task, String groupName);
}

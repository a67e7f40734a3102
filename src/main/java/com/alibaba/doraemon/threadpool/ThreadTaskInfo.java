package com.alibaba.doraemon.threadpool;

import java.util.concurrent.Callable;

public class ThreadTaskInfo {
    public final Callable<?> callable;
    public final String groupName;
    public final long startTime;
    public final long beforeTime;

    public ThreadTaskInfo(Callable<?> callable, String groupName, long startTime, long beforeTime) {
        this.callable = callable;
        this.groupName = groupName;
        this.startTime = startTime;
        this.beforeTime = beforeTime;
    }
}

/*
 * Returns TaskRunnerV2.getInstance(), so callers depend only on BaseTaskRunner.
 */
package com.alibaba.doraemon.impl.threadpool;

import com.alibaba.doraemon.threadpool.BaseTaskRunner;

public class TaskRunnerFactory {
    public static BaseTaskRunner getRunner() {
        return TaskRunnerV2.getInstance();
    }
}

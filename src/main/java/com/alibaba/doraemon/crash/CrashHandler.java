/*
 * Receives a crash, given the crashing thread and its throwable.
 */
package com.alibaba.doraemon.crash;

public interface CrashHandler {
    void onCaughtCrash(Thread thread, Throwable throwable);
}

/*
 * Adds and removes the handlers that are told of crashes.
 */
package com.alibaba.doraemon.crash;

public interface CrashMonitor {
    void registerCrashHandler(CrashHandler handler);

    void unregisterCrashHandler(CrashHandler handler);
}

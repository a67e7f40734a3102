/*
 * Three launch-friendliness levels: none, launch friendly and application friendly.
 */
package com.alibaba.doraemon.impl.threadpool;

public enum ThreadLaunchFriendlyType {
    NONE,
    LAUNCH_FRIENDLY,
    APPLICATION_FRIENDLY
}

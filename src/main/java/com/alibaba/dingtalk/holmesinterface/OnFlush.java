/*
 * Callback invoked when a flush finishes; it takes no arguments.
 */
package com.alibaba.dingtalk.holmesinterface;

public interface OnFlush {
    void onFlushFinished();
}

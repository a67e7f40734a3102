/*
 * Callbacks for the app moving between the foreground and the background.
 */
package com.alibaba.doraemon.lifecycle;

public interface APPStateListener {
    void onEnterForeground();

    void onEnterBackground();
}

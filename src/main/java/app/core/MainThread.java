/*
 * Runs a task on the Android main thread. A call made on that thread runs the task inline. A call
 * from any other thread posts the task through one shared main-looper handler.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import sync.SyncErrorEvent;

/**
 *  主线程工具类：  用于执行代码到主线程
 */
public final class MainThread {
    /**
     * Handler that uses main thread looper
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(SyncErrorEvent task) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {  //主线程直接执行
            task.run();
            // run() is not expected to return here
            throw null;
        } else {
            // Posting returns at once, and the task runs later on the main thread, in queue order.
            mainHandler.post(task);         //发送到MessageQueue中执行
        }
    }
}

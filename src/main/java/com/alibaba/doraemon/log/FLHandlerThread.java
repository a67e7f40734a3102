/*
 * Creates the thread lazily, with double-checked locking on the class.
 */
package com.alibaba.doraemon.log;

import android.os.HandlerThread;

/** The one started thread whose looper file loggers share for their timed work. */
public class FLHandlerThread extends HandlerThread {
    private static volatile FLHandlerThread sInstance;

    private FLHandlerThread() {
        super("FLHandlerThread");
    }

    public static FLHandlerThread getInstance() {
        if (sInstance == null) {
            synchronized (FLHandlerThread.class) {
                if (sInstance == null) {
                    FLHandlerThread thread = new FLHandlerThread();
                    // The thread is started before being published to the volatile field, so no
                    // caller receives a thread that has not started.
                    thread.start();
                    sInstance = thread;
                }
            }
        }
        return sInstance;
    }
}

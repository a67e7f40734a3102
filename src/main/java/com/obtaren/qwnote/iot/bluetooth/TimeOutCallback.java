/*
 * Wraps a Callback so that exactly one outcome reaches the delegate: success, exception, or a
 * timeout. The timeout is armed on the main-looper handler during construction, 10000 ms unless
 * another value is given. The AtomicBoolean decides which of the three came first; later calls are
 * only logged.
 */
package com.obtaren.qwnote.iot.bluetooth;

import com.obtaren.qwnote.iot.callback.Callback;
import com.obtaren.qwnote.iot.data.QuabezoConst;
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils;
import com.obtaren.qwnote.iot.util.MainLooperHandler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 异步回调超时控制：超时后（默认 10 秒）回调超时异常，之后的回调不再转发。
 */
public class TimeOutCallback<T> implements Callback<T>, Runnable {

    public final String tag;
    public final int index;
    /**
     * Set to null after delivery, so the delegate is released and never called twice.
     */
    public Callback<T> delegate;

    public final AtomicBoolean completed = new AtomicBoolean(false);

    public TimeOutCallback(String tag, int index, Callback<T> delegate) {
        this(tag, index, delegate, 10_000L);
    }

    public TimeOutCallback(String tag, int index, Callback<T> delegate, long timeoutMillis) {
        this.delegate = delegate;
        this.tag = tag;
        this.index = index;
        // The timer starts at construction, so the wrapped operation's time is counted from here.
        MainLooperHandler.instance().postDelayed(this, timeoutMillis);
    }

    @Override
    public void onException(String code, String msg) {
        if (completed.compareAndSet(false, true)) {
            MainLooperHandler.instance().removeCallbacks(this);
            if (delegate != null) {
                delegate.onException(code, msg);
                delegate = null;
            }
        } else {
            QuabezoTraceUtils.i("TimeOutDelegate", "exception: " + tag + "-" + index);
        }
    }

    @Override
    public void onSuccess(T result) {
        if (completed.compareAndSet(false, true)) {
            MainLooperHandler.instance().removeCallbacks(this);
            if (delegate != null) {
                delegate.onSuccess(result);
                delegate = null;
            }
        } else {
            QuabezoTraceUtils.i("TimeOutDelegate", "success: " + tag + "-" + index);
        }
    }

    @Override
    public void run() {
        // The timeout reports code "1102" with the tag, so tag "scan" gives the message "scan
        // timeout".
        if (completed.compareAndSet(false, true)) {
            MainLooperHandler.instance().removeCallbacks(this);
            QuabezoTraceUtils.i("TimeOutDelegate", "timeout callback: " + tag + "-" + index);
            if (delegate != null) {
                delegate.onException(QuabezoConst.ErrorCodeTimeout, tag + " timeout");
                delegate = null;
            }
        }
    }
}

package com.alibaba.doraemon.trace;

import android.os.Message;

import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

public interface Trace {
    void startTrace(String tag, String category, String... msgs);

    void endTrace();

    void info(String... msgs);

    void info(boolean inWorkThread, String... msgs);

    void error(String... msgs);

    void bridge(String logTag, String logMsg);

    void bridgeFrom(String logTag);

    void bridgeTo(String logTag);

    void fill2OutputStream(OutputStream os, String category, int flag, Date startDate, Date endDate);

    void fillAll2OutputStream(String category, OutputStream os, int flag, Date startDate, Date endDate);

    Message obtainMessage(Runnable r);

    Callable<?> wrapCallable(Callable<?> target);

    Runnable wrapRunnable(Runnable target);
}

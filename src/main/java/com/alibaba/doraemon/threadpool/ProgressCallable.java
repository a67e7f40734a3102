package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import java.util.concurrent.Callable;

public interface ProgressCallable<T> extends Callable<T>, Handler.Callback {
}

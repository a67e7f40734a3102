/*
 * BaseApplication calls onFinished once, after its onCreate work completes, and then drops the
 * listener.
 */
package com.alibaba.android.dingtalkbase;

/**
 * 检查runmethod调用完成后的监听器
 */
public interface RunMethodStatusListener {
    void onFinished();
}

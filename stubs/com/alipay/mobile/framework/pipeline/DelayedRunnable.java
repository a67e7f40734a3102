// Stand-in for the mPaaS pipeline's DelayedRunnable: a reusable wrapper that runs the task it holds.
package com.alipay.mobile.framework.pipeline;

public class DelayedRunnable implements Runnable {
    private Runnable inner;

    public DelayedRunnable(Runnable inner) {
        this.inner = inner;
    }

    public void setInner(Runnable inner) {
        this.inner = inner;
    }

    @Override
    public void run() {
        if (inner != null) {
            inner.run();
        }
    }
}

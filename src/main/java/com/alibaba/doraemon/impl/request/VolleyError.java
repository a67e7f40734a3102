/*
 * A failed request: the message or cause, and the network response when the server answered.
 */
package com.alibaba.doraemon.impl.request;

public class VolleyError extends Exception {
    public NetworkResponse networkResponse;
    private boolean mIgnoreRetry;

    public VolleyError() {
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }

    /** Whether the failure is one that trying again can't mend, e.g. the server said so. */
    public boolean isIgnoreRetry() {
        return mIgnoreRetry;
    }

    public void setIgnoreRetry(boolean ignoreRetry) {
        mIgnoreRetry = ignoreRetry;
    }
}

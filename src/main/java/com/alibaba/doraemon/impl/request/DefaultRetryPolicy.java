/*
 * The retry policy a request has unless another is set: a fixed number of retries.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.RetryPolicy;

public class DefaultRetryPolicy implements RetryPolicy {
    public static final int DEFAULT_MAX_RETRIES = 3;

    @Override
    public int getRetryCount() {
        return DEFAULT_MAX_RETRIES;
    }
}

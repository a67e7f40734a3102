/*
 * How often a request is tried again after a failure.
 */
package com.alibaba.doraemon.request;

public interface RetryPolicy {
    int getRetryCount();
}

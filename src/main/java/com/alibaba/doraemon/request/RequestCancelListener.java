/*
 * Told when a request is cancelled, so that the work it started can stop.
 */
package com.alibaba.doraemon.request;

public interface RequestCancelListener {
    void onRequestCancel();
}

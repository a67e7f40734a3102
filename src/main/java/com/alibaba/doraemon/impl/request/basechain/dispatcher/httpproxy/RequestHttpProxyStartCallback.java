/*
 * Receives the outcome of a proxy start.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

public interface RequestHttpProxyStartCallback {
    void onResult(RequestHttpProxyStartResult result);
}

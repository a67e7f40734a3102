/*
 * Contract for a pluggable proxy: start it and report through the callback, then prepare for each
 * request before it is sent.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

import com.alibaba.doraemon.request.Request;

public interface IRequestHttpProxy {

    void startProxy(RequestHttpProxyInfo requestHttpProxyInfo, RequestHttpProxyStartCallback cb);

    void beforeRequest(Request request);

}

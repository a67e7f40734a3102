/*
 * Where a proxy is asked to listen when it is started.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

public class RequestHttpProxyInfo {
    public String address;
    public int port;
}

/*
 * Settings the host app gives the request stack; for now the DNS that ConfigDns asks first.
 */
package com.alibaba.doraemon.impl.request.http;

import com.alibaba.doraemon.impl.request.http.dns.IRequestDns;

public final class RequestConfig {
    private static volatile IRequestDns sRequestDns;

    private RequestConfig() {
    }

    public static IRequestDns getRequestDns() {
        return sRequestDns;
    }

    public static void setRequestDns(IRequestDns requestDns) {
        sRequestDns = requestDns;
    }
}

/*
 * Mutable holder of a request's retry count, timeout and header map, kept on a BaseRequestHandler.
 */
package com.selrovel.idl.client;

import java.util.Map;

public final class RequestParams {
    public int retries;
    public long timeout;
    public Map<String, String> headers;

    public RequestParams(){

    }

    public RequestParams(int retries, boolean isQuic, long timeout, Map<String, String> headers) {
        this.retries = retries;
        this.timeout = timeout;
        this.headers = headers;
    }
}

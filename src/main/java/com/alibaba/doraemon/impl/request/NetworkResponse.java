/*
 * What the network gave for one request: status code, whether the body was read, the body in a
 * pooled buffer, the error code of the read (BasicNetwork.Content) and the headers.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.image.memory.PooledByteBuffer;

import java.util.Map;

public class NetworkResponse {
    public final int statusCode;
    public final boolean isSuccess;
    public final PooledByteBuffer data;
    public final int errorCode;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, boolean isSuccess, PooledByteBuffer data, int errorCode,
                           Map<String, String> headers) {
        this.statusCode = statusCode;
        this.isSuccess = isSuccess;
        this.data = data;
        this.errorCode = errorCode;
        this.headers = headers;
    }
}

/*
 * One link of the HTTP request chain: interceptor works on the request and the server's response
 * so far, and next hands both on to the following link, returning its NetworkResponse.
 */
package com.alibaba.doraemon.impl.request.http.chain;

import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;

import org.apache.http.HttpResponse;

public interface IRequestInterceptor {
    String getName();

    NetworkResponse interceptor(VolleyRequestExt request, HttpResponse response) throws VolleyError;

    NetworkResponse next(VolleyRequestExt request, HttpResponse response) throws VolleyError, RequestChainException;
}

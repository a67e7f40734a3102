/*
 * One HTTP request run through its interceptors, outermost first: log, retry, host rewrite, URL,
 * headers, redirect, the server call, and the reading of the server's response. request returns
 * what the last link makes of the response, or throws the VolleyError that ended the chain.
 */
package com.alibaba.doraemon.impl.request.http.chain;

import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.BaseInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.RequestCallServerInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.RequestHeaderInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.RequestHostInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.RequestLogInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.RequestRedirectInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.RequestRetryInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.RequestUrlInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.interceptor.ResponseStatusInterceptor;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;

public class HttpRequestChain {

    private final BaseInterceptor mFirst;

    public HttpRequestChain() {
        BaseInterceptor[] links = {
                new RequestLogInterceptor(),
                new RequestRetryInterceptor(),
                new RequestHostInterceptor(),
                new RequestUrlInterceptor(),
                new RequestHeaderInterceptor(),
                new RequestRedirectInterceptor(),
                new RequestCallServerInterceptor(),
                new ResponseStatusInterceptor(),
        };
        for (int i = 0; i < links.length - 1; i++) {
            links[i].setNext(links[i + 1]);
        }
        mFirst = links[0];
    }

    public NetworkResponse request(VolleyRequestExt request) throws VolleyError {
        return mFirst.interceptor(request, null);
    }
}

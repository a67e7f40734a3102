/*
 * Base for interceptors that form a singly linked chain. Each one holds its successor, set through
 * setNext, and calls next to pass on the request and the current HttpResponse, receiving the
 * NetworkResponse back up the chain. It also offers shared helpers for reading the bizType param,
 * turning an error into a status code and extracting a URL's host.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import android.net.Uri;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.chain.IRequestInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.RequestChainException;
import com.alibaba.doraemon.impl.request.http.error.UnknownHostError;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;

import java.util.Map;

import org.apache.http.HttpResponse;

public abstract class BaseInterceptor implements IRequestInterceptor {

    private IRequestInterceptor next;
    private static final String TRACE_TAG = "request";

    @Override
    public NetworkResponse next(VolleyRequestExt request, HttpResponse response) throws VolleyError, RequestChainException {
        // The last interceptor must not call next, and neither may any interceptor whose setNext
        // was never called; both cases throw RequestChainException.
        if (next == null) {
            throw new RequestChainException("has no next, check chain");
        }
        // Begin and end lines carry the request's hashCode so calls for the same request can be
        // paired in the log. The end line is missing when the successor throws.
        traceInfo(next.getName() + "[begin][" + request.hashCode() + "]");
        NetworkResponse networkResponse = next.interceptor(request, response);
        traceInfo(next.getName() + "[end][" + request.hashCode() + "]");
        return networkResponse;
    }

    public void setNext(IRequestInterceptor interceptor) {
        this.next = interceptor;
    }

    public String getBizType(VolleyRequest<?> request) {
        Map<String, String> params = request.getParams();
        // This returns an empty string when there are no params, and null when params lack the
        // key.
        String bizType = "";
        if (params != null) {
            bizType = params.get("bizType");
        }
        return bizType;
    }

    public void traceInfo(String msg) {
        DoraemonLog.outLogError(TRACE_TAG, msg);
    }

    public int getStatusCodeFromVolleyError(VolleyError error) {
        // The status comes from the attached response when there is one. Otherwise it is -1001 for
        // UnknownHostError and -1000 for any other error. For example, an UnknownHostError with no
        // networkResponse gives -1001.
        int code = -1000;
        if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;
        } else if (error  instanceof UnknownHostError) {
            code = -1001;
        }
        return code;
    }

    public String getUrlHost(String url) {
        try {
            // Uri.parse does not validate its input, so a string without a host gives null here.
            // "unknown" is returned only when parsing throws, for example on a null url.
            Uri uri = Uri.parse(url);
            return uri.getHost();
        } catch (Throwable t) {
            // ignore
        }
        return "unknown";
    }
}

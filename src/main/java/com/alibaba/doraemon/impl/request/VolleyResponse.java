/*
 * A parsed result handed to the delivery: the result and its length, or the error.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.impl.request.model.IExtraInfo;

import java.util.Map;

public class VolleyResponse<T> {
    public final int statusCode;
    public final T result;
    public final long length;
    public final Map<String, String> headers;
    public final VolleyError error;
    /** A result that a later one replaces, e.g. a cached one that is being refreshed. */
    public boolean intermediate;
    private IExtraInfo mExtraInfo;

    private VolleyResponse(int statusCode, T result, long length, Map<String, String> headers, VolleyError error) {
        this.statusCode = statusCode;
        this.result = result;
        this.length = length;
        this.headers = headers;
        this.error = error;
    }

    public static <T> VolleyResponse<T> success(int statusCode, T result, long length, Map<String, String> headers) {
        return new VolleyResponse<T>(statusCode, result, length, headers, null);
    }

    public static <T> VolleyResponse<T> error(VolleyError error) {
        return new VolleyResponse<T>(error.networkResponse == null ? 0 : error.networkResponse.statusCode,
                null, 0, error.networkResponse == null ? null : error.networkResponse.headers, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** What the transport told beside the body: headers and protocol. */
    public IExtraInfo getExtraInfo() {
        return mExtraInfo;
    }

    public void setExtraInfo(IExtraInfo extraInfo) {
        mExtraInfo = extraInfo;
    }
}

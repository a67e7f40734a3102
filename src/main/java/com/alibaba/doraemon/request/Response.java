/*
 * The result of a request: status, headers, body stream and its length, or the error text.
 */
package com.alibaba.doraemon.request;

import java.util.Map;

public interface Response {
    String getErrorDescription();

    int getStatusCode();

    String getResponseHeader(String headerName);

    Map<String, String> getResponseHeaders();

    RequestInputStream getResponseBody();

    boolean isSuccess();

    long dataLength();

    /** A separate copy whose body can be read again, or null when the body can't be copied. */
    Response clone();
}

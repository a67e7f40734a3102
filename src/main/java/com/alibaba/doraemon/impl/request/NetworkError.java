/*
 * A VolleyError of its own kind, so that callers can tell it apart.
 */
package com.alibaba.doraemon.impl.request;

public class NetworkError extends VolleyError {
    public NetworkError() {
    }

    public NetworkError(NetworkResponse response) {
        super(response);
    }

    public NetworkError(String message) {
        super(message);
    }

    public NetworkError(Throwable cause) {
        super(cause);
    }
}

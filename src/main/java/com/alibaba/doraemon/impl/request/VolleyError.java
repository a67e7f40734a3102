/*
 * A failed request: the message or cause, and the network response when the server answered.
 */
package com.alibaba.doraemon.impl.request;

public class VolleyError extends Exception {
    public NetworkResponse networkResponse;

    public VolleyError() {
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}

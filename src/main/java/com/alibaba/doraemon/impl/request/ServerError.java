/*
 * A VolleyError of its own kind, so that callers can tell it apart.
 */
package com.alibaba.doraemon.impl.request;

public class ServerError extends VolleyError {
    public ServerError() {
    }

    public ServerError(NetworkResponse response) {
        super(response);
    }

    public ServerError(String message) {
        super(message);
    }

    public ServerError(Throwable cause) {
        super(cause);
    }
}

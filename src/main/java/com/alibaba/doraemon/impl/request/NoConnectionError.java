/*
 * A request that could not reach the server at all.
 */
package com.alibaba.doraemon.impl.request;

public class NoConnectionError extends NetworkError {
    public NoConnectionError() {
    }

    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}

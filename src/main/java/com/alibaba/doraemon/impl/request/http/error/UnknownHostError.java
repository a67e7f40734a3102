/*
 * The request's host name could not be resolved.
 */
package com.alibaba.doraemon.impl.request.http.error;

import com.alibaba.doraemon.impl.request.VolleyError;

public class UnknownHostError extends VolleyError {
    public UnknownHostError(Throwable cause) {
        super(cause);
    }
}

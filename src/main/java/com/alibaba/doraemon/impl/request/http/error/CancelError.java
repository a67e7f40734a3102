/*
 * The request was cancelled before it finished.
 */
package com.alibaba.doraemon.impl.request.http.error;

import com.alibaba.doraemon.impl.request.VolleyError;

public class CancelError extends VolleyError {
    public CancelError() {
        super("request canceled");
    }
}

/*
 * The server answered with a redirect; carries the response and the URL it points to.
 */
package com.alibaba.doraemon.impl.request.http.error;

import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;

public class RedirectError extends VolleyError {
    private final String mRedirectUrl;

    public RedirectError(NetworkResponse response, String redirectUrl) {
        super(response);
        mRedirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }
}

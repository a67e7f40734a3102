/*
 * Applies a request's own timeout to its OkHttp call: when the VolleyRequestExt tagged on the call
 * asks for a positive timeout, connect, read and write use it instead of the client's defaults.
 */
package com.alibaba.doraemon.impl.request.http.okhttp;

import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

public class TimeoutInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        VolleyRequestExt ext = chain.request().tag(VolleyRequestExt.class);
        int timeoutMs = ext != null ? ext.getVolleyRequest().getTimeoutMs() : 0;
        if (timeoutMs > 0) {
            chain = chain.withConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .withReadTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        }
        return chain.proceed(chain.request());
    }
}

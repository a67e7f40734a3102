/*
 * Environment of the request stack: holds the dispatch callback that is told of each request's
 * stages.
 */
package com.alibaba.doraemon;

import com.alibaba.doraemon.impl.request.statistics.IDispatchCallback;

public final class RequestEnv {
    private static volatile IDispatchCallback sDispatchCallback;

    private RequestEnv() {
    }

    public static void inject(IDispatchCallback callback) {
        sDispatchCallback = callback;
    }
}

/*
 * Helpers shared by the decoders: error-level logging tagged with the request's hash code, and a
 * close that never throws.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.VolleyRequest;

import java.io.Closeable;

public abstract class BaseAutoDecoder implements IAutoDecoder {

    private static final String TRACE_TAG = "BaseAutoDecoder";

    public void traceInfo(VolleyRequest<?> request, String trace) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(request.hashCode()).append("]")
                .append(trace);
        DoraemonLog.outLogError(TRACE_TAG, sb.toString());
    }

    /**
     * Error code the decoders pass to deliverError when local decoding fails.
     */
    protected static final int ERROR_CODE_LOCAL = -2;

    /**
     * Failures while closing are only logged, so a call from a finally block cannot replace a
     * result or error already delivered.
     */
    public void releaseCloseable(VolleyRequest<?> request, Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (Throwable t) {
            traceInfo(request, "releaseStream exception: " + t.getMessage());
        }
    }
}

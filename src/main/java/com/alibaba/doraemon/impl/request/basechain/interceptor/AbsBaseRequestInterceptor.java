/*
 * Base for request interceptors linked into a singly linked chain: each one either handles the
 * request itself or forwards it with next to the interceptor set by setNext. It also picks the
 * worker thread for a request and writes trace text to the error log under the "request" tag.
 */
package com.alibaba.doraemon.impl.request.basechain.interceptor;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.RequestThreadFactory;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.basechain.IRequestInterceptor;
import com.alibaba.doraemon.impl.request.http.chain.RequestChainException;

public abstract class AbsBaseRequestInterceptor  implements IRequestInterceptor {
    private static final String TRACE_TAG = "request";

    private IRequestInterceptor next;

    /**
     * Huge downloads get a dedicated thread; other requests get a thread chosen by URL, and both
     * use immediate priority.
     */
    public com.alibaba.doraemon.threadpool.Thread fetchThreadWillRunningOn(VolleyRequest<?> volleyRequest) {
        if (volleyRequest.getRequest() != null && volleyRequest.getRequest().isHugeDownload()) {
            return RequestThreadFactory.getHugeDownloadThread(Priority.IMMEDIATE);
        } else {
            return RequestThreadFactory.getRequestThread(volleyRequest.getUrl(), Priority.IMMEDIATE);
        }
    }

    @Override
    public void next(InputStreamRequest request, ResponseDelivery delivery) throws VolleyError {
        // The last interceptor in a chain must not call next, or this throws.
        if (this.next == null) {
            throw new RequestChainException("has no next, check chain");
        }
        this.next.interceptor(request, delivery);
    }

    /**
     * 下一个 ChainNode
     */
    public void setNext(IRequestInterceptor next) {
        this.next = next;
    }

    public void traceInfo(String content) {
        DoraemonLog.outLogError(TRACE_TAG, content);
    }
}

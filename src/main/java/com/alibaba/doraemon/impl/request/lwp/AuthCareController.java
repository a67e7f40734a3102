/*
 * Keeps one process-wide list of requests sent over the LWP channel so they can all be failed
 * together. Callers record a request and later remove it; clearLwpRequest posts a logout error for
 * each recorded request and cancels its inner request. The list is copied under its lock, so
 * delivery and cancellation run without holding it.
 */
package com.alibaba.doraemon.impl.request.lwp;

import com.alibaba.doraemon.impl.request.Volley;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.basechain.RequestChannel;

import java.util.ArrayList;
import java.util.List;

public class AuthCareController {
    /**
     * Volatile so the unlocked first check in getInstance sees either null or a fully built
     * instance.
     */
    private static volatile AuthCareController sInstance = null;

    private final List<VolleyRequest<?>> mLwpRequests = new ArrayList<>(6);

    private AuthCareController() {
    }

    public static AuthCareController getInstance() {
        if (null == sInstance) {
            synchronized (AuthCareController.class) {
                if (null == sInstance) {
                    sInstance = new AuthCareController();
                }
            }
        }
        return sInstance;
    }

    public void clearLwpRequest() {
        // Unlocked fast path only; the size is read again under the lock before copying.
        if (mLwpRequests.isEmpty()) {
            return;
        }

        List<VolleyRequest<?>> tempRequests = null;
        synchronized (mLwpRequests) {
            int size = mLwpRequests.size();
            if (size > 0) {
                tempRequests = new ArrayList<>(size);
                tempRequests.addAll(mLwpRequests);
            }
        }
        if (null != tempRequests) {
            for (VolleyRequest<?> volleyRequest : tempRequests) {
                // The error is posted first and the inner request cancelled after, for every
                // copied entry.
                Volley.instance(null).delivery().postError(volleyRequest, new VolleyError("request error because of logout!"));
                volleyRequest.getRequest().cancel(true);
            }
        }
    }

    public void recordLwpRequest(VolleyRequest<?> request) {
        if (null == request) {
            return;
        }
        // Requests on other channels are ignored by both record and remove, so the list only ever
        // holds LWP-channel requests.
        if (RequestChannel.LWP != request.getRequestChannel()) {
            return;
        }
        synchronized (mLwpRequests) {
            mLwpRequests.add(request);
        }
    }

    public void removeLwpRequestRecord(VolleyRequest<?> request) {
        if (null == request) {
            return;
        }
        if (RequestChannel.LWP != request.getRequestChannel()) {
            return;
        }
        synchronized (mLwpRequests) {
            mLwpRequests.remove(request);
        }
    }
}

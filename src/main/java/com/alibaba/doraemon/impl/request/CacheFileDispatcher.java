/*
 * Serves a "cache:" request from the cache alone: the request's cache client, else the default
 * one, read under the request's cache key; a miss is an error.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Response;

public class CacheFileDispatcher implements Runnable {
    private final InputStreamRequest mRequest;
    private final ResponseDelivery mDelivery;

    public CacheFileDispatcher(InputStreamRequest request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
    }

    @Override
    public void run() {
        CacheClient cacheClient = mRequest.getCacheClient();
        if (cacheClient == null) {
            cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
        }
        Response cached = cacheClient == null ? null : cacheClient.onReadData(mRequest.getRequest());
        if (cached == null || cached.getResponseBody() == null) {
            mDelivery.postError(mRequest, new VolleyError("no hit cache: " + mRequest.getUrl()));
            return;
        }
        mDelivery.postResponse(mRequest, VolleyResponse.success(200, cached.getResponseBody(),
                cached.getResponseBody().length(), cached.getResponseHeaders()));
    }
}

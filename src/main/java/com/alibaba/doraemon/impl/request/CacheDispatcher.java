/*
 * Serves a request from its cache client when that holds the whole body, so that no network is
 * needed.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Response;

public class CacheDispatcher {
    /**
     * Posts the cached body and returns true when the request's cache client (the default one for
     * a request that should be cached) holds it complete: a non-empty body as long as the length
     * stored with it. A partly downloaded body, or one whose length is unknown (-1), is no hit.
     */
    public static boolean deliveryDataFromCache(VolleyRequest<?> request, ResponseDelivery delivery) {
        CacheClient cacheClient = request.getCacheClient();
        if (cacheClient == null && request.shouldCache()) {
            cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
        }
        Response cached = cacheClient == null ? null : cacheClient.onReadData(request.getRequest());
        if (cached == null || cached.getResponseBody() == null) {
            return false;
        }
        long length = cached.getResponseBody().length();
        if (length <= 0 || cached.dataLength() != length) {
            try {
                cached.getResponseBody().close();
            } catch (Exception e) {
                // the body is not used, so a failed close changes nothing
            }
            return false;
        }
        request.addMarker("cache-hit");
        delivery.postResponse(request, VolleyResponse.success(200, cached.getResponseBody(), length,
                cached.getResponseHeaders()));
        return true;
    }
}

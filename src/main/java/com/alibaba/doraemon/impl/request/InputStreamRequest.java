/*
 * A VolleyRequest whose result is the response body as a stream: the body read into memory, or,
 * for a body that was streamed into the cache client, the cached data.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;

public class InputStreamRequest extends VolleyRequest<RequestInputStream> {
    public InputStreamRequest(int method, String url, Request request) {
        super(method, url, request);
    }

    @Override
    public VolleyResponse<RequestInputStream> parseNetworkResponse(NetworkResponse response) {
        if (response.data != null) {
            return VolleyResponse.success(response.statusCode,
                    OutInputStream.fromPooledByteBuffer(response.data, response.data.size()),
                    response.data.size(), response.headers);
        }
        CacheClient cacheClient = getCacheClient();
        if (cacheClient == null) {
            cacheClient = shouldCache() ? CacheClientManager.getInstance().getDefaultCacheClient()
                    : CacheClientManager.getInstance().getTmpCacheClient();
        }
        Response cached = cacheClient == null ? null : cacheClient.onReadData(getRequest());
        if (cached == null || cached.getResponseBody() == null) {
            return VolleyResponse.error(new VolleyError(response));
        }
        return VolleyResponse.success(response.statusCode, cached.getResponseBody(),
                cached.getResponseBody().length(), response.headers);
    }
}

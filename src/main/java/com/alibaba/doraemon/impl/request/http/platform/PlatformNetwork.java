/*
 * Sends the chain's request over the platform HttpStack with the headers the chain built. release
 * consumes what is left of the last response's body.
 */
package com.alibaba.doraemon.impl.request.http.platform;

import com.alibaba.doraemon.impl.request.HttpStack;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.http.INetWork;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class PlatformNetwork implements INetWork {
    private final HttpStack mHttpStack;
    /**
     * The response of the latest performRequest, kept only so release can drain its entity. A
     * second performRequest before release replaces it without draining the first.
     */
    private HttpResponse mLastResponse;

    public PlatformNetwork(HttpStack httpStack) {
        mHttpStack = httpStack;
    }

    @Override
    public HttpResponse performRequest(VolleyRequestExt request) throws IOException, VolleyError {
        // Null headers become an empty map, so the stack always receives a map.
        Map<String, String> headers = request.getHeaders();
        mLastResponse = mHttpStack.performRequest(request.getVolleyRequest(),
                headers != null ? headers : new HashMap<String, String>());
        return mLastResponse;
    }

    @Override
    public void release() {
        HttpResponse response = mLastResponse;
        // The field is cleared before the entity is consumed, so a second release does nothing.
        // consumeQuietly swallows an IOException raised while draining.
        mLastResponse = null;
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}

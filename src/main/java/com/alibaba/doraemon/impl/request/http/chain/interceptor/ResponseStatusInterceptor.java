/*
 * Last link of the HTTP chain: turns the server's HttpResponse into a NetworkResponse. A 301/302
 * with a Location raises RedirectError for RequestRedirectInterceptor; a 304 answers from the
 * cache entry when there is one; a 416 drops the partial cached data and turns ranges off so that
 * a retry starts from byte 0; any other status outside 2xx fails with the error body attached.
 * A 2xx body is read whole into a pooled buffer (none for header-only requests).
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.impl.request.BasicNetwork;
import com.alibaba.doraemon.impl.request.NetworkError;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.ServerError;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.error.RedirectError;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.request.CacheClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * The checks run in a fixed order: 301/302, then 304, then 416, then the 2xx range. A 301 without
 * a Location therefore falls through and fails as a plain non-2xx status.
 */
public class ResponseStatusInterceptor extends ResponseBaseInterceptor {

    private static final String NAME = "ResponseStatusInterceptor";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NetworkResponse interceptor(VolleyRequestExt ext, HttpResponse response) throws VolleyError {
        VolleyRequest<?> request = ext.getVolleyRequest();
        int statusCode = response.getStatusLine().getStatusCode();
        // The headers are converted once and attached to every response or error built below.
        Map<String, String> headers = convertHeaders(response.getAllHeaders());

        if (statusCode == 301 || statusCode == 302) {
            Header location = response.getFirstHeader("Location");
            // Location must be present and non-empty; otherwise the redirect fails below as an
            // ordinary non-2xx status.
            if (location != null && location.getValue() != null && !location.getValue().isEmpty()) {
                throw new RedirectError(new NetworkResponse(statusCode, false, errorEntityToBytes(response),
                        BasicNetwork.Content.ERROR_RSMOVED_TYPE, headers), location.getValue());
            }
        }
        if (statusCode == 304) {
            // A 304 succeeds only when a cache entry exists to revalidate, and it returns a
            // success with a null body.
            if (request.getCacheEntry() != null) {
                return new NetworkResponse(statusCode, true, null, BasicNetwork.Content.NO_ERROR, headers);
            }
            throw new NetworkError(new NetworkResponse(statusCode, false, errorEntityToBytes(response),
                    BasicNetwork.Content.ERROR_NOT_MODIFIED, headers));
        }
        if (statusCode == 416) {
            // onRemoveData receives the user's Request, not this VolleyRequest, and the 416 error
            // carries no body.
            request.setSurpportRange(false);
            CacheClient cacheClient = getCacheClient(request);
            if (cacheClient != null) {
                cacheClient.onRemoveData(request.getRequest());
            }
            throw new NetworkError(new NetworkResponse(statusCode, false, null,
                    BasicNetwork.Content.ERROR_IO_EXCEPTION, headers));
        }
        if (statusCode < 200 || statusCode > 299) {
            // 401 maps to ERROR_AUTHENTICATION_FAILED, and every other status outside 200..299
            // (for example 1xx, 404 or 500) maps to ERROR_IO_EXCEPTION.
            int errorCode = statusCode == 401 ? BasicNetwork.Content.ERROR_AUTHENTICATION_FAILED
                    : BasicNetwork.Content.ERROR_IO_EXCEPTION;
            throw new NetworkError(new NetworkResponse(statusCode, false, errorEntityToBytes(response), errorCode, headers));
        }

        HttpEntity entity = response.getEntity();
        // A header-only request gets no body even when the server sent one.
        if (request.isJustHeader() || entity == null) {
            return new NetworkResponse(statusCode, true, null, BasicNetwork.Content.NO_ERROR, headers);
        }
        try {
            InputStream in = entity.getContent();
            // A null content stream still gives a successful response, with a null body.
            PooledByteBuffer body = in == null ? null
                    : PoolFactory.getInstance().getPooledByteBufferFactory().newByteBuffer(in);
            return new NetworkResponse(statusCode, true, body, BasicNetwork.Content.NO_ERROR, headers);
        } catch (IOException e) {
            // An IOException while reading becomes a ServerError with ERROR_GET_CONTENT; the
            // exception itself is not attached.
            throw new ServerError(new NetworkResponse(statusCode, false, null,
                    BasicNetwork.Content.ERROR_GET_CONTENT, headers));
        }
    }
}

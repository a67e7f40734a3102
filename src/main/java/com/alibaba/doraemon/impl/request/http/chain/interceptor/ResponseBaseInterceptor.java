/*
 * Shared helpers for response interceptors: flattening response headers into a map, reading an
 * error response body into a pooled byte buffer, and choosing the cache client for a request. The
 * body is copied through a borrowed 64 KB array into a pooled output stream created with the
 * declared content length. A finally block always consumes the entity, returns the array and
 * closes the stream.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.impl.request.CacheClientManager;
import com.alibaba.doraemon.impl.request.ServerError;
import com.alibaba.doraemon.impl.request.VolleyLog;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.utils.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public abstract class ResponseBaseInterceptor extends BaseInterceptor {

    /**
     * 将应答头转换为Map
     */
    public static Map<String, String> convertHeaders(Header[] headers) {
        Map<String, String> result = new HashMap<String, String>();
        // Null entries are skipped, and for repeated header names the last value wins because put
        // overwrites.
        for (Header header : headers) {
            if (header != null)
                result.put(header.getName(), header.getValue());
        }
        return result;
    }

    /**
     * 将HttpEntity转化成服务端响应字节流
     */
    public PooledByteBuffer errorEntityToBytes(HttpEntity entity) {
        try {
            return errorEntityToBytesImpl(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将HttpEntity转化成服务端响应字节流
     */
    public PooledByteBuffer errorEntityToBytes(HttpResponse response) {

        if (response == null)
            return null;

        return errorEntityToBytes(response.getEntity());
    }

    /**
     * 将HttpEntity转化成服务端响应字节流
     *
     * @throws IOException
     */
    public PooledByteBuffer errorEntityToBytesImpl(HttpEntity entity) throws IOException,
            ServerError {
        PooledByteBufferOutputStream bytes = null;
        // Only entities that declare a positive length are read; an unknown length of -1, or an
        // empty body, returns null without touching the content.
        if (entity != null && entity.getContentLength() > 0) {
            byte[] pool = null;
            try {
                int len = (int) entity.getContentLength();
                bytes = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(len);
                InputStream in = entity.getContent();
                if (in == null) {
                    // The finally block still runs on this early return, so the entity is consumed
                    // and the stream is closed.
                    return null;
                }
                pool = ByteArrayPool.getBuf(1024 * 64);
                int count;
                while ((count = in.read(pool)) != -1) {
                    bytes.write(pool, 0, count);
                }
                return bytes.toByteBuffer();
            } finally {
                try {
                    // This runs on both success and failure so the remaining content is consumed;
                    // an IOException here is only logged.
                    entity.consumeContent();
                } catch (IOException e) {
                    VolleyLog.e("Error occured when calling consumingContent");
                }
                ByteArrayPool.returnBuf(pool);
                if (bytes != null) {
                    bytes.close();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * 获取请求的缓存，未设置时使用默认缓存
     */
    public CacheClient getCacheClient(VolleyRequest<?> volleyRequest) {
        // A cache client set on the request takes precedence; the CacheClientManager default is
        // used only when none is set.
        CacheClient cacheClient = volleyRequest.getCacheClient();
        if (cacheClient == null) {
            cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
        }
        return cacheClient;
    }
}

/*
 * Gives the cache clients that requests use when they set none: the default one, which keeps
 * cacheable responses, and a temporary one, which holds a streamed body only until it is read.
 * Both keep data in the disk cache (com.alibaba.doraemon.cache.Cache), keyed by the request's
 * cache key or URL, with the response headers as JSON beside the data.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.impl.cache.CacheImpl;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheClientManager {
    private static final CacheClientManager INSTANCE = new CacheClientManager();
    private CacheClient mDefaultCacheClient;
    private CacheClient mTmpCacheClient;

    public static CacheClientManager getInstance() {
        return INSTANCE;
    }

    /** Null until Doraemon is initialised with a context. */
    public synchronized CacheClient getDefaultCacheClient() {
        if (mDefaultCacheClient == null && Doraemon.getContext() != null) {
            mDefaultCacheClient = new DiskCacheClient(new CacheImpl(Doraemon.getContext()));
        }
        return mDefaultCacheClient;
    }

    public synchronized CacheClient getTmpCacheClient() {
        if (mTmpCacheClient == null && Doraemon.getContext() != null) {
            CacheImpl cache = new CacheImpl(Doraemon.getContext());
            cache.setCacheDir("doraemon_request_tmp");
            mTmpCacheClient = new DiskCacheClient(cache);
        }
        return mTmpCacheClient;
    }

    /** A CacheClient over a disk cache. */
    static class DiskCacheClient implements CacheClient {
        private final com.alibaba.doraemon.cache.Cache mCache;

        DiskCacheClient(com.alibaba.doraemon.cache.Cache cache) {
            mCache = cache;
        }

        private static String key(Request request) {
            return request.getCacheKey();
        }

        /**
         * The cached body; its dataLength is the content-length stored with it (-1 when unknown), so
         * a caller sees the data is complete when that equals the body's length.
         */
        @Override
        public Response onReadData(Request request) {
            CacheEntity entity = mCache.read(key(request));
            if (entity == null || entity.getCacheData() == null) {
                return null;
            }
            Map<String, String> headers = parseHeaders(entity.getMeta());
            long dataLength = -1;
            try {
                dataLength = Long.parseLong(headers.get("content-length"));
            } catch (NumberFormatException e) {
                if (entity.isIntegrity()) {
                    dataLength = entity.getLength();
                }
            }
            return new RequestResponse(200, OutInputStream.fromInputStream(entity.getCacheData(), entity.getLength()),
                    dataLength, headers, this, request);
        }

        @Override
        public boolean onSaveData(Request request, InputStream stream, long size, byte[] headers) {
            return mCache.wirteHuge(key(request), stream, headers);
        }

        @Override
        public boolean onSaveSegmentData(Request request, long offset, InputStream stream, boolean end, byte[] headers) {
            return mCache.wirteHuge(key(request), offset, stream, end, headers);
        }

        @Override
        public void onRemoveData(Request request) {
            mCache.remove(key(request));
        }

        private static Map<String, String> parseHeaders(byte[] meta) {
            Map<String, String> headers = new HashMap<String, String>();
            if (meta == null) {
                return headers;
            }
            try {
                JSONObject json = new JSONObject(new String(meta));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    headers.put(name, json.optString(name));
                }
            } catch (JSONException e) {
                // headers not stored as JSON: none
            }
            return headers;
        }
    }
}

/*
 * Answers network requests from cache before they reach later interceptors in the chain.
 * interceptor tries, in order, the request's memory cache, its own CacheClient and the shared
 * default disk cache, and records in a CacheStatisticModel which levels existed and which hit. It
 * logs and commits that model, then delivers the cached response, posts an error for cache-only
 * requests that missed, or forwards to next. A default-cache hit that needs refreshing is
 * delivered first as an intermediate response, and the request still goes on to the network.
 */
package com.alibaba.doraemon.impl.request.basechain.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.impl.cache.CacheStatisticModel;
import com.alibaba.doraemon.impl.request.Cache;
import com.alibaba.doraemon.impl.request.CacheClientManager;
import com.alibaba.doraemon.impl.request.HttpHeaderParser;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.impl.request.RequestUtil;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.Util;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.impl.request.statistics.VolleyRequestStatistic;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.MemoryCacheClient;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.UrlUtil;

import java.io.IOException;
import java.util.HashMap;

public class CacheInterceptor extends AbsBaseRequestInterceptor {
    private static final String NAME = "CacheInterceptor";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void interceptor(InputStreamRequest request, ResponseDelivery delivery) throws VolleyError {
        // Non-network URLs skip every cache lookup and all cache statistics.
        if (!RequestUtil.isNetRequest(request.getUrl())) {
            next(request, delivery);
            return;
        }

        /*****************************************************************************************************
         * 如果是网络请求，进行缓存获取
         ******************************************************************************************************/
        CacheStatisticModel cacheStatisticModel = new CacheStatisticModel();
        // Returns the first hit across the three levels, or null when none of them hits.
        CacheVolleyResponse cacheVolleyResponse = getResponseFromCache(request, cacheStatisticModel);
        cacheStatisticModel.hit = (cacheVolleyResponse != null);
        // Size is recorded only when the trace switch is on, and it comes from the cached
        // response's length field.
        if (DoraemonSwitch.traceAvatarInfo() && cacheVolleyResponse != null) {
            VolleyResponse tempVolleyResponse = cacheVolleyResponse.volleyResponse;
            if (tempVolleyResponse != null) {
                cacheStatisticModel.size = tempVolleyResponse.length;
            }
        }

        logAndCommitCacheHit(request, cacheStatisticModel);
        /*****************************************************************************************************************
         * 缓存处理
         *****************************************************************************************************************/
        if (cacheVolleyResponse != null) {
            // A hit is delivered only if its response reports success. A hit without needRefresh
            // ends the request here in either case, so nothing reaches the network.
            if (cacheVolleyResponse.volleyResponse != null && cacheVolleyResponse.volleyResponse.isSuccess()) {
                delivery.postResponse(request, cacheVolleyResponse.volleyResponse);
            }

            // needRefresh is set only by the default disk cache, when its entry says a refresh is
            // needed.
            if (!cacheVolleyResponse.needRefresh){
                return;
            }
        } else {
            // A read-only-from-cache request must not touch the network after a miss, so the error
            // "No hit cache" is posted instead.
            if (request.getRequest().isReadCacheOnly()) {
                Util.networkLog("CacheInterceptor, cache fetch failed, and read only from cache, deliver failed ", UrlUtil.getDesensitizationData(request.getUrl()));
                delivery.postError(request, new VolleyError(new Exception("No hit cache")));
                return;
            }
        }
        //没有命中缓存或者命中后需要刷新，继续进行网络请求
        next(request, delivery);
    }

    /**
     * Logs the URL and the model through traceInfo, then commits the model together with the time
     * elapsed since request.getRequestStartTime().
     */
    private void logAndCommitCacheHit(VolleyRequest<?> request, CacheStatisticModel cacheStatisticModel) {
        traceInfo(NAME + ": " + request.getUrl() + " CacheStatisticModel: " + cacheStatisticModel);

        // 缓存埋点
        VolleyRequestStatistic.getInstance().commitCacheHit(request, cacheStatisticModel, SystemClock.elapsedRealtime() - request.getRequestStartTime());
    }

    /**
     * Levels are checked in the order memory, custom, default. Each level that exists sets its
     * has-flag, and a hit sets its hit-flag and returns at once, so later levels are not
     * consulted. With no level present, every flag stays false and null is returned.
     */
    private CacheVolleyResponse getResponseFromCache(VolleyRequest<?> request, CacheStatisticModel cacheStatisticModel) {
        CacheVolleyResponse cacheVolleyResponse = null;

        /*****************************************************************************************************
         * 内存缓存获取
         ******************************************************************************************************/
        if (request.getMemoryCacheClient() != null) {
            cacheStatisticModel.hasMemoryCache = true;
            cacheVolleyResponse = getResponseFromMemoryCacheClient(request);
            if (cacheVolleyResponse != null) {
                cacheStatisticModel.memoryCacheHit = true;
                return cacheVolleyResponse;
            }
        }

        /*****************************************************************************************************
         * 用户自定义cachedClient
         ******************************************************************************************************/
        if (request.getCacheClient() != null) {
            cacheStatisticModel.hasCustomCache = true;
            cacheVolleyResponse = getResponseFromCustomCacheClient(request);
            if (cacheVolleyResponse != null) {
                cacheStatisticModel.customCacheHit = true;
                return cacheVolleyResponse;
            }
        }

        /*****************************************************************************************************
         * 统一的网络磁盘缓存请求
         ******************************************************************************************************/
        if (CacheClientManager.getInstance().getDefaultCacheClient() != null) {
            cacheStatisticModel.hasDefaultCache = true;
            cacheVolleyResponse = getResponseFromDefaultCacheClient(request);
            if (cacheVolleyResponse != null) {
                cacheStatisticModel.defaultCacheHit = true;
                return cacheVolleyResponse;
            }
        }

        /*****************************************************************************************************
         * Android 不做其他缓存
         ******************************************************************************************************/
        return cacheVolleyResponse;
    }

    /**
     * Accepts the custom client's data only when dataLength is known (not -1) and equals the
     * body's length, for example 2048 and 2048. A response with dataLength -1 or a body of a
     * different length counts as a miss, and its body stream is closed here.
     */
    private CacheVolleyResponse getResponseFromCustomCacheClient(VolleyRequest<?> request) {
        CacheClient simpleCacheClient = request.getCacheClient();
        if (simpleCacheClient == null) {
            return null;
        }
        /*********************************************************************************************
         * 缓存对象不为空
         *********************************************************************************************/
        Response response = simpleCacheClient.onReadData(request.getRequest());
        if (response != null) {
            long dataLength = response.dataLength();
            long bodyLength = response.getResponseBody().length();

            if (dataLength != -1 && bodyLength == dataLength) {
                /*********************************************************************************************
                 * 数据完整
                 *********************************************************************************************/
                VolleyResponse volleyResponse = VolleyResponse.success(200, response.getResponseBody(), response.dataLength(),
                        response.getResponseHeaders());
                // Custom-cache hits are always reported as status 200 with the cached headers, and
                // they never ask for a refresh.
                return new CacheVolleyResponse(volleyResponse);
            } else {
                /*********************************************************************************************
                 * 数据不完整
                 *********************************************************************************************/
                if (response.getResponseBody() != null) {
                    try {
                        response.getResponseBody().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads from the shared default client and then applies HTTP cache rules: the data must be
     * complete as in the custom case, the headers must parse into a Cache.Entry, and the entry
     * must not be expired. Each outcome adds a marker to the request. An expired entry is also
     * removed from the default cache so it is not read again.
     */
    private CacheVolleyResponse getResponseFromDefaultCacheClient(VolleyRequest<?> request) {
        if (CacheClientManager.getInstance().getDefaultCacheClient() == null) {
            return null;
        }

        /*********************************************************************************************
         * 缓存对象不为空
         *********************************************************************************************/
        Response tResponse = CacheClientManager.getInstance().getDefaultCacheClient().onReadData(request.getRequest());
        CacheVolleyResponse tCacheResponse = null;
        if (tResponse == null) {
            return null;
        } else {
            long dataLength = tResponse.dataLength();
            long bodyLength = tResponse.getResponseBody().length();
            if (dataLength != -1 && dataLength == bodyLength) {
            /*********************************************************************************************
             * 数据完整
             *********************************************************************************************/
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(tResponse.getResponseHeaders());
                if (entry == null) {
                    request.addMarker("cache-miss");
                    closeResponseBody(tResponse);
                    return null;
                }

                /*********************************************************************************************
                 * 命中缓存
                 *********************************************************************************************/
                if (entry.isExpired()) {
                    // Expired data is deleted before null is returned, so the interceptor falls
                    // through to the network unless the request is cache-only.
                    request.addMarker("cache-hit-expired");
                    CacheClientManager.getInstance().getDefaultCacheClient().onRemoveData(request.getRequest());
                    closeResponseBody(tResponse);
                    return null;
                } else {
                    /*************************************************************************************
                     * 命中缓存且未过期
                     ************************************************************************************/
                    request.addMarker("cache-hit");
                    VolleyResponse volleyResponse = VolleyResponse.success(200, tResponse.getResponseBody(), tResponse.dataLength(),
                            tResponse.getResponseHeaders());
                    request.addMarker("cache-hit-parsed");
                    // The hit is built first. If the entry wants a refresh, it is then marked
                    // intermediate and needRefresh, so interceptor delivers it and still continues
                    // to the network.
                    tCacheResponse = new CacheVolleyResponse(volleyResponse);
                    if (entry.refreshNeeded()) {
                        /*********************************************************************************
                         * 命中缓存，但是需要刷新
                         ********************************************************************************/
                        request.addMarker("cache-hit-refresh-needed");

                        tCacheResponse.volleyResponse.intermediate = true;
                        tCacheResponse.needRefresh = true;
                    }
                }
            }
        }

        // Null here means the data was incomplete; tCacheResponse stays null unless the complete,
        // unexpired branch was taken.
        if (tCacheResponse == null) {
            closeResponseBody(tResponse);
        }
        return tCacheResponse;
    }

    private static void closeResponseBody(Response response) {
        if (response.getResponseBody() != null) {
            try {
                response.getResponseBody().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serves bytes held in the request's MemoryCacheClient under the request's cache key. The
     * memoryCacheFixOnChain switch decides which hasBitmapBytes check gates the lookup, and an
     * empty key always misses. The cached buffer is read through a PooledByteBufferInputStream
     * into a buffer from the pool factory, and the response wraps that buffer and adds a
     * delivery_from header.
     */
    private CacheVolleyResponse getResponseFromMemoryCacheClient(VolleyRequest<?> request) {
        MemoryCacheClient memoryCacheClient = request.getMemoryCacheClient();
        if (memoryCacheClient == null) {
            return null;
        }

        String cacheKey = request.getCacheKey();
        if (DoraemonSwitch.memoryCacheFixOnChain()) {
            if (TextUtils.isEmpty(cacheKey) || !memoryCacheClient.hasBitmapBytes(cacheKey)) {
                return null;
            }
        } else {
            if (TextUtils.isEmpty(cacheKey) || memoryCacheClient.hasBitmapBytes(cacheKey)) {
                return null;
            }
        }

        // 仅仅针对网络请求，所以直接传 Request 就行了
        StatModel statModel = StatModelHelper.getStatModelFromRequest(request);

        // A null or closed buffer is a miss, so the caller moves on to the custom and default
        // levels.
        PooledByteBuffer pooledByteBuffer = memoryCacheClient.getBitmapByteBuffer(cacheKey);
        if (pooledByteBuffer != null) {
            try {
                if (!pooledByteBuffer.isClosed()) {
                    // Both timestamps get the same wall-clock moment, and the segment end is
                    // stamped only after the new buffer is obtained.
                    if (statModel != null) {
                        statModel.acquireTimeStamp = System.currentTimeMillis();
                        statModel.dispatcherTimeStamp = System.currentTimeMillis();
                    }

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("delivery_from", "level2_memory");
                    PooledByteBuffer newPooledByteBuffer = PoolFactory.getInstance().getPooledByteBufferFactory()
                            .newByteBuffer(new PooledByteBufferInputStream(pooledByteBuffer));
                    if (newPooledByteBuffer == null) {
                        return null;
                    }

                    if (statModel != null) {
                        statModel.endSegmentTimeStamp = System.currentTimeMillis();
                        statModel.hitFrom = 3;
                    }
                    // The response length is the new buffer's size, and the status is always 200.
                    VolleyResponse volleyResponse = VolleyResponse.success(
                            200
                            , OutInputStream.fromPooledByteBuffer(newPooledByteBuffer, newPooledByteBuffer.size())
                            , newPooledByteBuffer.size()
                            , headers);
                    return new CacheVolleyResponse(volleyResponse);
                }
            } catch (PooledByteBuffer.ClosedException | IOException e) {
                // A buffer closed during reading, or an I/O failure, is logged and treated as a
                // miss.
                traceInfo("getBitmapByteBuffer Error:" + request.getUrl() + e.getMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * Pairs a cached response with whether the network must still be asked. needRefresh defaults
     * to false, and only the default-cache path sets it.
     */
    public static class CacheVolleyResponse {
        boolean             needRefresh     = false;
        VolleyResponse<?>   volleyResponse  = null;

        public CacheVolleyResponse(VolleyResponse<?> volleyResponse) {
            this.volleyResponse     = volleyResponse;
        }
    }
}

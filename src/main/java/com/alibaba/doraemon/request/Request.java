/*
 * One request as its users see it: what to fetch (URL, parameters, headers), how (cache key,
 * cacheable, huge download, read cache only), tags that the stages leave on it, and cancelling.
 */
package com.alibaba.doraemon.request;

import java.util.Map;

public interface Request {
    void setRequestUrl(String url);

    String getRequestUrl();

    void setCacheable(boolean cacheable);

    boolean isCacheable();

    void setCacheKey(String cacheKey);

    /** The key the request's data is cached under: the one set, else the URL. */
    String getCacheKey();

    void setRequestParams(Map<String, String> params);

    void setRequestHeaders(Map<String, String> headers);

    /** Marks a big download: it goes to its own threads and is cached as it arrives. */
    void markHugeDownload();

    boolean isHugeDownload();

    boolean isReadCacheOnly();

    void setTag(int key, Object tag);

    Object getTag(int key);

    /** Cancels the request; interrupt also stops the thread it runs on. */
    void cancel(boolean interrupt);

    void setRequestCancelListener(RequestCancelListener listener);
}

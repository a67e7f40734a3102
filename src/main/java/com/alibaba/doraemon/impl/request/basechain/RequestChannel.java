/*
 * The way a request is carried: chosen from its URL by ChannelDispatcherInterceptor, or designated
 * on the request in advance. UNKNOWN means none yet; a channel without a built-in route is looked
 * up in RequestDispatcherFactory.
 */
package com.alibaba.doraemon.impl.request.basechain;

public enum RequestChannel {
    UNKNOWN,
    LWP,
    HTTP,
    LOCAL_FILE,
    CONTENT_FILE,
    CACHE,
    DATA_URI,
    THUMB,
    VIDEO_URI,
    GAEA_HTTP,
    GAEA_HTTP_PROXY
}

/*
 * Keeps one process-wide map from request channel to dispatcher, preloaded with the Gaea HTTP and
 * HTTP proxy dispatchers, so a transport can be looked up per channel.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher;

import com.alibaba.doraemon.impl.request.basechain.RequestChannel;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.gaeahttp.GaeaHttpDispatcher;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy.HttpProxyDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestDispatcherFactory {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile RequestDispatcherFactory sInstance;

    private final Map<RequestChannel, IRequestDispatcher> mDispatcherMap = new ConcurrentHashMap<RequestChannel, IRequestDispatcher>();

    private RequestDispatcherFactory() {
        registerDispatcher(RequestChannel.GAEA_HTTP, new GaeaHttpDispatcher());
        registerDispatcher(RequestChannel.GAEA_HTTP_PROXY, new HttpProxyDispatcher());
    }
    
    public static RequestDispatcherFactory getInstance() {
        if (null == sInstance) {
            synchronized (RequestDispatcherFactory.class) {
                if (null == sInstance) {
                    sInstance = new RequestDispatcherFactory();
                }
            }
        }

        return sInstance;
    }
    
    /**
     * Returns null for a channel with no dispatcher; a null channel throws, since
     * ConcurrentHashMap rejects null keys.
     */
    public IRequestDispatcher getRegisterDispatcher(RequestChannel requestChannel) {
        return mDispatcherMap.get(requestChannel);
    }
    
    /**
     * Null arguments are ignored because the map cannot hold nulls; registering an existing
     * channel replaces its dispatcher.
     */
    public void registerDispatcher(RequestChannel channel, IRequestDispatcher dispatcher) {
        if (null == channel || null == dispatcher) {
            return;
        }
        
        mDispatcherMap.put(channel, dispatcher);
    }

}

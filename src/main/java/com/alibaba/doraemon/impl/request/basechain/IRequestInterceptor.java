/*
 * Declares one link of the request chain: interceptor handles a request with its delivery, next
 * hands both on, and either may throw VolleyError to abort.
 */
package com.alibaba.doraemon.impl.request.basechain;

import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyError;

/**
 * request chain interceptor.
 * 
 */
public interface IRequestInterceptor {
    public String getName();
    
    void interceptor(InputStreamRequest request, ResponseDelivery responseDelivery) throws VolleyError;
    
    void next(InputStreamRequest request, ResponseDelivery responseDelivery) throws VolleyError;
}

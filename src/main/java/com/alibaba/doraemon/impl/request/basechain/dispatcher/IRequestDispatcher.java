/*
 * Sends one request over a particular transport and reports its outcome through the given
 * delivery.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher;

import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyRequest;

public interface IRequestDispatcher {
    void sendRequest(VolleyRequest<?> request, ResponseDelivery delivery);
}

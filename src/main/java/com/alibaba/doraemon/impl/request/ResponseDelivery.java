/*
 * Hands a request's result or error to the request, on the thread the delivery chooses.
 */
package com.alibaba.doraemon.impl.request;

public interface ResponseDelivery {
    void postResponse(VolleyRequest<?> request, VolleyResponse<?> response);

    /** Runs runnable after the response is delivered. */
    void postResponse(VolleyRequest<?> request, VolleyResponse<?> response, Runnable runnable);

    void postError(VolleyRequest<?> request, VolleyError error);

    /** Delivers nothing but runs runnable in order with the other deliveries. */
    void postResponse(VolleyRequest<?> request, Runnable runnable);
}

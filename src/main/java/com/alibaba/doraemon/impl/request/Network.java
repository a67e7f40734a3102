/*
 * Performs a request over the network.
 */
package com.alibaba.doraemon.impl.request;

public interface Network {
    NetworkResponse performRequest(VolleyRequest<?> request) throws VolleyError;

    HttpStack getHttpStack();
}

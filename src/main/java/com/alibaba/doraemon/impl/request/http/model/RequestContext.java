/*
 * What the HTTP chain learns about one request as it runs: the network stack first used and the
 * one last forced, and the current attempt with the number allowed.
 */
package com.alibaba.doraemon.impl.request.http.model;

public class RequestContext {
    public String networkTypeOrigin;
    public String networkTypeFallback;
    public int canRetryCount;
    public int retryTimes;
}

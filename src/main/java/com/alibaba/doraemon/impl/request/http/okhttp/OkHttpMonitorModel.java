/*
 * The course of one OkHttp call, carried as the request's tag and filled by OkHttpLog: which
 * client sent it, host and method, elapsed-realtime stamps of each phase, the connection (new or
 * reused, protocol, IPv6), and the outcome (code, body size, success or the exception's class).
 */
package com.alibaba.doraemon.impl.request.http.okhttp;

public class OkHttpMonitorModel {
    public String clientType;
    public String host;
    public String method;
    public String protocol;
    public String connectionType;
    public boolean isIpV6;
    public boolean isIpV6Support;
    public int code;
    public long responseBodySize;
    public boolean callSuccess;
    public String callException;

    public long startTime;
    public long endTime;
    public long dnsStartTime;
    public long dnsEndTime;
    public long connectStartTime;
    public long connectEndTime;
    public long secureConnectionStartTime;
    public long secureConnectionEndTime;
    public long requestHeaderStartTime;
    public long requestHeaderEndTime;
    public long requestBodyStartTime;
    public long requestBodyEndTime;
    public long responseHeaderStartTime;
    public long responseHeaderEndTime;
    public long responseBodyStartTime;
    public long responseBodyEndTime;
}

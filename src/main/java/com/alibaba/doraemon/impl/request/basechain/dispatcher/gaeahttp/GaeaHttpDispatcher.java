/*
 * Sends a request through the GaeaHttp native client and turns its callbacks into responses or
 * errors on the given delivery. sendRequest tags the request, converts URL, headers, method and
 * body into a GaeaHttpRequest, and asks GaeaHttp whether this request should use it. If not, or if
 * conversion throws VolleyError, it records a degrade statistic and runs NetworkDispatcherV3 on
 * the calling thread instead. Otherwise the anonymous callback handles progress, success and
 * failure, each returning early once the request is canceled. Response headers are converted
 * twice: into a first-value-wins map for the response and, on demand, into an IHeaders holding
 * every entry.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.gaeahttp;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.impl.request.RequestUtil;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.IRequestDispatcher;
import com.alibaba.doraemon.impl.request.http.NetworkDispatcherV3;
import com.alibaba.doraemon.impl.request.model.IExtraInfo;
import com.alibaba.doraemon.impl.request.model.IHeaders;
import com.alibaba.doraemon.impl.request.model.RequestHeaders;
import com.dingtalk.gaea.http.GaeaHttp;
import com.dingtalk.gaea.http.jni.GaeaHttpCallback;
import com.dingtalk.gaea.http.jni.GaeaHttpConfig;
import com.dingtalk.gaea.http.jni.GaeaHttpError;
import com.dingtalk.gaea.http.jni.GaeaHttpHeader;
import com.dingtalk.gaea.http.jni.GaeaHttpRequest;
import com.dingtalk.gaea.http.jni.GaeaHttpResponse;
import com.dingtalk.gaea.http.jni.GaeaHttpStreamingResponse;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GaeaHttpDispatcher implements IRequestDispatcher {

    /**
     * Tag key under which sendRequest stores true on the underlying request.
     */
    public static final int TAG_GAEA_HTTP = 0x20170306;
    private static final String TRACE_TAG = "gaeaHttp";
    
    @Override
    public void sendRequest(final VolleyRequest<?> volleyRequest, final ResponseDelivery delivery) {
        traceInfo("GaeaHttpDispatcher: " + volleyRequest);
        // A request canceled before dispatch gets no callback on the delivery at all.
        if (volleyRequest.isCanceled()) {
            traceInfo(volleyRequest, "is canceled");
            return;
        }

        volleyRequest.getRequest().setTag(TAG_GAEA_HTTP, true);
        // Computed once up front so every degrade statistic below, including the fallback paths,
        // reports the same host.
        final String host = RequestUtil.getUrlHost(volleyRequest.getUrl());
        
        try {
            GaeaHttpRequest request = convertToGaeaHttpRequest(volleyRequest);
            // When GaeaHttp declines the request it is sent synchronously by NetworkDispatcherV3
            // and counted as a degrade with code "400".
            if (!GaeaHttp.getInstance().needSpeed(request)) {
                traceInfo("GaeaHttpDispatcher, need not speed");
                GaeaHttpStatistic.getInstance().commitDegrade(host, "400", "need not speed");
                new NetworkDispatcherV3(volleyRequest, delivery).run();
                return;
            }
            
            // Streaming mode and timeout come from the request; no other config fields are set
            // here.
            GaeaHttpConfig config = new GaeaHttpConfig();
            config.isStreaming = volleyRequest.isStreaming();
            config.timeout = volleyRequest.getTimeoutMs();
            
            GaeaHttpCallback callback = new GaeaHttpCallback() {
                @Override
                public void onProgress(GaeaHttpStreamingResponse streamingResponse) {
                    traceInfo(volleyRequest, "GaeaHttpDispatcher onProgress: " + getResponseTraceInfo(streamingResponse));
                    
                    // Null progress updates and updates after cancellation are dropped without
                    // notice.
                    if (null == streamingResponse) {
                        return;
                    }
                    
                    if (volleyRequest.isCanceled()) {
                        traceInfo(volleyRequest, "GaeaHttpDispatcher onProgress, and is cancel");
                        return;
                    }
                    
                    // Passes the chunk buffer and the running byte count, not the total, to the
                    // request.
                    volleyRequest.deliverProgress(streamingResponse.buffer, streamingResponse.getCurrentBytes());
                }
                
                @Override
                public void onSuccess(final GaeaHttpResponse response) {
                    traceInfo("GaeaHttpDispatcher onSuccess: " + getResponseTraceInfo(response));
                    if (volleyRequest.isCanceled()) {
                        traceInfo(volleyRequest, "GaeaHttpDispatcher onSuccess, and is cancel");
                        return;
                    }
                    
                    // A null response has no status to report, so it becomes an error carrying a
                    // NetworkResponse built with -1 values.
                    if (null == response) {
                        VolleyError error = new VolleyError();
                        error.networkResponse = new NetworkResponse(-1, false, null, -1, null);
                        delivery.postError(volleyRequest, error);
                        return;
                    }
                    
                    // The payload byte array becomes the response stream; a null payload gives a
                    // content length of 0, and duplicate header names keep only their first value.
                    VolleyResponse<?> volleyResponse = VolleyResponse.success(response.getStatus(), 
                            OutInputStream.fromBytes(response.getPayload()), 
                            null == response.getPayload() ? 0L : response.getPayload().length, 
                            convertToHeaders(response.getHeaders()));
                    // headers() converts the raw list again on every call, keeping repeated header
                    // names; protocol is always the empty string.
                    volleyResponse.setExtraInfo(new IExtraInfo() {
                        @Override
                        public IHeaders headers() {
                            return convertToHeadersExt(response.getHeaders());
                        }

                        @Override
                        public String protocol() {
                            return "";
                        }
                    });
                    
                    delivery.postResponse(volleyRequest, volleyResponse);
                }
                
                @Override
                public void onFailure(GaeaHttpError error) {
                    traceInfo("GaeaHttpDispatcher fail: " + error);
                    if (volleyRequest.isCanceled()) {
                        traceInfo(volleyRequest, "GaeaHttpDispatcher onFailure, and is cancel");
                        return;
                    }
                    
                    // Every transport failure is counted as a degrade with GaeaHttp's own code and
                    // reason, but unlike the pre-send paths there is no retry through
                    // NetworkDispatcherV3; the error goes straight to the delivery.
                    GaeaHttpStatistic.getInstance().commitDegrade(host, error.getCode(), error.getReason());
                    
                    VolleyError gaeaError = new VolleyError(error.getReason());
                    // The code arrives as a string; a numeric one such as "503" becomes 503, while
                    // anything unparsable, or a null code, leaves -1.
                    int status = -1;
                    try {
                        status = Integer.parseInt(error.getCode());
                    } catch (Throwable e) {
                    }
                    
                    gaeaError.networkResponse = new NetworkResponse(error.getStatus(), false, null, status, null);
                    delivery.postError(volleyRequest, gaeaError);
                }
            };
            
            GaeaHttp.getInstance().execute(request, config, callback);
        } catch (VolleyError e) {
            traceInfo("GaeaHttpDispatcher, volley error" + e.getMessage());
            GaeaHttpStatistic.getInstance().commitDegrade(host, "400", e.getMessage());
            new NetworkDispatcherV3(volleyRequest, delivery).run();
        }
    }

    /**
     * Copies URL, method, headers and body; any VolleyError raised while reading the request
     * propagates to sendRequest, which then falls back.
     */
    private GaeaHttpRequest convertToGaeaHttpRequest(final VolleyRequest<?> volleyRequest) throws VolleyError {
        GaeaHttpRequest gaeaHttpRequest = new GaeaHttpRequest();
        
        // url
        gaeaHttpRequest.url = volleyRequest.getUrl();
        
        // headers
        Map<String, String> headerMap = volleyRequest.getHeaders();
        // Always a non-null list, empty when the request has no headers.
        gaeaHttpRequest.headers = new ArrayList<GaeaHttpHeader>();
        if (null != headerMap) {
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                if (null == header) {
                    continue;
                }
                gaeaHttpRequest.headers.add(new GaeaHttpHeader(header.getKey(), header.getValue()));
            }
        }
        
        // method
        gaeaHttpRequest.method = volleyRequest.getRequestMethod();
        
        // payload
        byte[] bodys = volleyRequest.getBody();
        // The body is sent as a UTF-8 string; a body that is not valid UTF-8 throws VolleyError so
        // sendRequest falls back; a null or empty body becomes the empty string rather than null.
        if (null != bodys && bodys.length > 0) {
            try {
                gaeaHttpRequest.payload = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bodys)).toString();
            } catch (CharacterCodingException e) {
                throw new VolleyError("body is not valid utf-8");
            }
        } else {
            traceInfo("convertToGaeaHttpRequest body is null: " + gaeaHttpRequest.method);
        	gaeaHttpRequest.payload = "";
        }

        return gaeaHttpRequest;
    }
    
    /**
     * Builds the plain header map for VolleyResponse; when a name repeats the first occurrence
     * wins, e.g. two Set-Cookie headers yield only the first.
     */
    private Map<String, String> convertToHeaders(final List<GaeaHttpHeader> headerList) {
        Map<String, String> headerMap = new HashMap<String, String>();
        if (null != headerList) {
            // Iterates over a copy of the list rather than the caller's list itself.
            List<GaeaHttpHeader> headerCloneList = new ArrayList<GaeaHttpHeader>(headerList.size());
            headerCloneList.addAll(headerList);
            
            for (GaeaHttpHeader header : headerCloneList) {
                if (null == header) {
                    continue;
                }
                if (!headerMap.containsKey(header.getKey())) {
                    headerMap.put(header.getKey(), header.getValue());
                }
            }
        }
        
        return headerMap;
    }

    /**
     * Unlike convertToHeaders, every non-null header, repeats included, is handed to the builder.
     */
    private IHeaders convertToHeadersExt(final List<GaeaHttpHeader> headerList) {
        RequestHeaders.Builder builder = new RequestHeaders.Builder();
        if (null != headerList) {
            List<GaeaHttpHeader> headerCloneList = new ArrayList<GaeaHttpHeader>(headerList.size());
            headerCloneList.addAll(headerList);
            
            for (GaeaHttpHeader header : headerCloneList) {
                if (null == header) {
                    continue;
                }

                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        
        return builder.build();
    }
    
    /**
     * Log summary of a response; fields are appended with no separator between them, and a null
     * response prints "empty".
     */
    private String getResponseTraceInfo(final GaeaHttpResponse response) {
        if (null == response) {
            return "empty";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("requestId:").append(response.getRequestId());
        
        sb.append("status:").append(response.getStatus());
        sb.append("reason:").append(response.getReason());
        
        int headerSize = null == response.getHeaders() ? 0 : response.getHeaders().size();
        sb.append("headerSize:").append(headerSize);
        
        int contentSize = null == response.getPayload() ? 0 : response.getPayload().length;
        sb.append("contentSize:").append(contentSize);
        
        return sb.toString();
    }
    
    private String getResponseTraceInfo(final GaeaHttpStreamingResponse response) {
        if (null == response) {
            return "empty";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("currentBytes:").append(response.getCurrentBytes());
        sb.append("totalBytes:").append(response.getTotalBytes());
        
        return sb.toString();
    }
    
    /**
     * Prefixes the request's hash code so log lines from one request can be grouped; all tracing
     * goes through the error-level log call.
     */
    private void traceInfo(final VolleyRequest<?> volleyRequest, final String log) {
        DoraemonLog.outLogError(TRACE_TAG, "[" + volleyRequest.hashCode() + "]" + log);
    }
    
    private void traceInfo(final String log) {
        DoraemonLog.outLogError(TRACE_TAG, log);
    }
    
}

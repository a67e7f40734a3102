/*
 * Carries per-request side data alongside a VolleyRequest. It holds the URL as first read from the
 * request, rewritten forms of that URL, the URL actually called, headers, a StatModel, a
 * RequestContext, network-choice flags and an OkHttpMonitorModel. Apart from the wrapped request,
 * only the original URL and the RequestContext are set at construction. Other code fills the rest
 * through setters or the public fields. toString mixes these stored values with values read live
 * from the wrapped request.
 */
package com.alibaba.doraemon.impl.request.http.model;

import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.okhttp.OkHttpMonitorModel;
import com.alibaba.doraemon.track.StatModel;

import java.util.Map;

public class VolleyRequestExt {
    /**
     * A snapshot of the wrapped request's URL, taken in the constructor; it does not follow later
     * changes to that request unless setOriginUrl is called.
     */
    private String originUrl;
    private String hostRewriteUrl;
    private String urlRewriteUrl;
    private String callServerUrl;
    private boolean needAppendHostHeader;
    private Map<String, String> headers;
    private StatModel statModel;

    /**
     * Created once per instance and never replaced, so every holder of this object shares the same
     * RequestContext.
     */
    public final RequestContext requestContext;
    public String forceNetworkType;
    public boolean useCellularNetwork;
    public OkHttpMonitorModel monitorModel;
    public String networkType;

    private final VolleyRequest<?> volleyRequest;

    /**
     * Dereferences request at once, so a null request fails here with a NullPointerException.
     */
    public VolleyRequestExt(VolleyRequest<?> request) {
        volleyRequest = request;
        originUrl = volleyRequest.getUrl();
        requestContext = new RequestContext();
    }

    public String getCallServerUrl() {
        return callServerUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHostRewriteUrl() {
        return hostRewriteUrl;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public StatModel getStatModel() {
        return statModel;
    }

    public String getUrlRewriteUrl() {
        return urlRewriteUrl;
    }

    public VolleyRequest<?> getVolleyRequest() {
        return volleyRequest;
    }

    public boolean isNeedAppendHostHeader() {
        return needAppendHostHeader;
    }

    public void setCallServerUrl(String callServerUrl) {
        this.callServerUrl = callServerUrl;
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map show up in getHeaders
     * and toString.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setHostRewriteUrl(String hostRewriteUrl) {
        this.hostRewriteUrl = hostRewriteUrl;
    }

    public void setNeedAppendHostHeader(boolean needAppendHostHeader) {
        this.needAppendHostHeader = needAppendHostHeader;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public void setStatModel(StatModel statModel) {
        this.statModel = statModel;
    }

    public void setUrlRewriteUrl(String urlRewriteUrl) {
        this.urlRewriteUrl = urlRewriteUrl;
    }

    /**
     * method, shouldCache and isJustHeader are read from the wrapped request at call time rather
     * than stored here.
     */
    @Override
    public String toString() {
        return "VolleyRequestExt{" +
                "originUrl='" + originUrl + '\'' +
                ", hostRewriteUrl='" + hostRewriteUrl + '\'' +
                ", urlRewriteUrl='" + urlRewriteUrl + '\'' +
                ", callServerUrl='" + callServerUrl + '\'' +
                ", method=" + volleyRequest.getMethod() +
                ", mShouldCache=" + volleyRequest.shouldCache() +
                ", needAppendHostHeader=" + needAppendHostHeader +
                ", headers=" + headers +
                ", forceNetworkType=" + forceNetworkType +
                ", useCellularNetwork=" + useCellularNetwork +
                ", isJustHeader=" + volleyRequest.isJustHeader() +
                '}';
    }
}

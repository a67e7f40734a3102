/*
 * Builds the request's header map just before the call. It adds conditional-cache headers from the
 * cache entry, the request's own headers and a Range header for resumed downloads, then
 * User-Agent, Host and Cookie. The map is stored on the VolleyRequestExt before the request is
 * handed on. Order matters because later steps see or override earlier values: request headers
 * replace cache validators, and the User-Agent is added only when none is set yet. When resume
 * data shows the download is already complete, the chain is cut short with a 200 response and no
 * data.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.doraemon.AuthInfoFetcher;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.BasicNetwork;
import com.alibaba.doraemon.impl.request.Cache;
import com.alibaba.doraemon.impl.request.CacheClientManager;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateUtils;

public class RequestHeaderInterceptor extends BaseInterceptor {

    private static final String DING_TALK_HOST_SUFFIX = "chat.example";

    /**
     * Hosts that get the auth cookie are matched exactly against this list; the suffix constant
     * instead matches that host itself and any of its subdomains.
     */
    private static final List<String> sHostNeedCookieHeader = new ArrayList<String>();

    static {
        sHostNeedCookieHeader.add("images.cdn.example");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NetworkResponse interceptor(
            VolleyRequestExt ext, HttpResponse response) throws VolleyError {
        Map<String, String> headers = new HashMap<String, String>();
        VolleyRequest<?> request = ext.getVolleyRequest();

        // Cache headers go in first so same-named headers from the request replace them.
        addCacheHeaders(headers, request.getCacheEntry());
        headers.putAll(request.getHeaders());
        if (request.isSurpportRange()) {
            if (!setRangeHeader(request, headers)) {
                // Returning here skips every later interceptor, including the network call, and
                // the header map is never stored on ext.
                return new NetworkResponse(200, true, null, BasicNetwork.Content.NO_ERROR, null);
            }
        }

        addUAHeaders(headers);
        // Host and Cookie are both derived from getHostRewriteUrl, not from the request's plain
        // URL.
        addHostHeader(ext, headers);
        addCookieHeader(ext, headers);

        ext.setHeaders(headers);

        return next(ext, response);
    }

    /** Adds cache-related headers to the request. */
    private void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
        // If there's no cache entry, we're done.
        if (entry == null) {
            return;
        }

        if (entry.etag != null) {
            // The ETag is sent as If-None-Match so the server can answer 304 when the resource is
            // unchanged.
            headers.put("If-None-Match", entry.etag);
        }

        // A serverDate of 0 or less is treated as unknown, so no If-Modified-Since is sent.
        if (entry.serverDate > 0) {
            Date refTime = new Date(entry.serverDate);
            headers.put("If-Modified-Since", DateUtils.formatDate(refTime));
        }
    }

    public boolean setRangeHeader(VolleyRequest<?> request, Map<String, String> headers) {
        long startByte = 0;
        // The request's own cache client wins, and the shared default is the fallback; with
        // neither, no resume offset is used.
        CacheClient cacheClient = request.getCacheClient();
        if (cacheClient == null) {
            cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
        }
        Response response;
        if (cacheClient != null && (response = cacheClient.onReadData(request.getRequest())) != null) {
            startByte = response.getResponseBody().length();
            long contentLength = response.dataLength();
            // A contentLength of -1 means the total is unknown, so the download is never treated
            // as complete. For example, 1000 of 1000 bytes cached returns false, while 400 of 1000
            // sets "bytes=400-".
            if (contentLength != -1 && contentLength == startByte) {
                // response data is completed.
                return false;
            }
        }

        // With nothing cached no Range is sent, so the whole body is requested.
        if (startByte > 0) {
            String range = "bytes=" + startByte + "-";
            headers.put(RANGE_KEY, range);
        }
        return true;
    }

    private void addUAHeaders(Map<String, String> headers) {
        // A User-Agent supplied by the request is never overwritten, and an empty fetched value is
        // skipped.
        if (!headers.containsKey(USER_AGENT) && Doraemon.getUserAgentFetcher() != null) {
            String ua = Doraemon.getUserAgentFetcher().getUserAgent();
            if (!TextUtils.isEmpty(ua)) {
                headers.put(USER_AGENT, ua);
            }
        }
    }

    private void addHostHeader(VolleyRequestExt request, Map<String, String> headers) {
        if (!request.isNeedAppendHostHeader()) {
            return;
        }
        String url = request.getHostRewriteUrl();
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        int port = uri.getPort();
        // getPort returns -1 when the URL has no explicit port, so the host value is rebuilt with
        // the port only for explicit ports and only while the switch allows it.
        if (port > 0 && DoraemonSwitch.appendPortToHost()) {
            host = host + ":" + port;
        }
        headers.put(KEY_HOST, host);
    }

    private void addCookieHeader(VolleyRequestExt request, Map<String, String> headers) {
        if (!DoraemonSwitch.isAddCookieHeader()) {
            return;
        }
        String url = request.getHostRewriteUrl();
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return;
        }
        // Matching is case-sensitive, both for the exact list and for the suffix.
        if (sHostNeedCookieHeader.contains(host)
                || host.equals(DING_TALK_HOST_SUFFIX)
                || host.endsWith("." + DING_TALK_HOST_SUFFIX)) {
            DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
            String accessToken = AuthInfoFetcher.getInstance().getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                sb.append("accessToken").append("=").append(accessToken);
            }

            String deviceId = AuthInfoFetcher.getInstance().getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                sb.append(";");
                sb.append("deviceId").append("=").append(deviceId);
            }
            String cookie = sb.toString();
            // An existing non-empty Cookie header is kept, with the auth values appended after
            // ";". An empty one is replaced by the auth values alone.
            String origCookie = headers.get(KEY_COOKIE);
            if (origCookie != null) {
                if (!TextUtils.isEmpty(origCookie)) {
                    sb = DDStringBuilderProxy.getDDStringBuilder();
                    sb.append(origCookie);
                    sb.append(";");
                    sb.append(cookie);
                    cookie = sb.toString();
                }
            }
            headers.put(KEY_COOKIE, cookie);
        }
    }

    private static final String NAME = "RequestHeaderInterceptor";

    /** host header. */
    private static final String KEY_HOST = "Host";

    /** cookie. */
    private static final String KEY_COOKIE = "Cookie";

    private static final String RANGE_KEY = "Range";

    private static final String USER_AGENT = "User-Agent";
}

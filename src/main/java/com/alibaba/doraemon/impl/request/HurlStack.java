/*
 * An HttpStack over HttpURLConnection. The URL goes through the app's URL rewriter (which may block
 * it) and, as the request's host tag says, through the host rewriter; redirects are left to the
 * caller. The answer comes back as an Apache HttpResponse whose entity streams the body.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.UrlRewriter;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call opens a new connection, sends the request and reads the status and headers; the body
 * is left unread in the returned entity.
 */
public class HurlStack implements HttpStack {
    /** The tag key of a request's host state: 1 host rewritten, 2 host degraded. */
    static final int TAG_HOST_REWRITE = 539100451;

    /**
     * Volatile so that setters on another thread are seen. performRequest copies each field once,
     * so a concurrent set cannot change rewriters partway through a request.
     */
    private volatile UrlRewriter mUrlRewriter;
    private volatile HttpHostReWriter mHostRewriter;

    public void setUrlRewriter(UrlRewriter rewriter) {
        mUrlRewriter = rewriter;
    }

    public void setHostRewriter(HttpHostReWriter rewriter) {
        mHostRewriter = rewriter;
    }

    @Override
    public HttpResponse performRequest(VolleyRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        String url = request.getUrl();
        UrlRewriter urlRewriter = mUrlRewriter;
        if (urlRewriter != null) {
            // The URL rewriter runs first, so the host rewrite works on its output.
            url = urlRewriter.rewriteUrl(url);
            if (url == null) {
                throw new IOException("URL blocked by rewriter: " + request.getUrl());
            }
        }
        HttpHostReWriter hostRewriter = mHostRewriter;
        // A missing or non-Integer tag leaves the host alone; any Integer other than 1 takes the
        // degrade path.
        Object hostState = request.getRequest() == null ? null : request.getRequest().getTag(TAG_HOST_REWRITE);
        if (hostRewriter != null && hostState instanceof Integer) {
            url = (Integer) hostState == 1 ? hostRewriter.rewriteHostUrl(url) : hostRewriter.degradeHostUrl(url);
        }
        // A copy, so additionalHeaders override request headers with the same key without changing
        // the request's own map.
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        headers.putAll(additionalHeaders);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        // The platform HTTP cache is kept out; caching is done by the cache clients.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // Redirects come back as ordinary 3xx responses.
        connection.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        connection.setRequestMethod(request.getRequestMethod());
        byte[] body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", request.getBodyContentType());
            // Getting the output stream sends the request; the stream is closed in finally even if
            // the write fails.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }

        // Blocks until the status line arrives; -1 means the answer was not valid HTTP.
        int responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), responseCode, connection.getResponseMessage()));
        // Responses that carry no body under HTTP (HEAD, 204, 304, 1xx) get no entity. Every other
        // status, including 4xx and 5xx, gets one.
        if (!"HEAD".equals(request.getRequestMethod()) && responseCode != 204 && responseCode != 304
                && !(responseCode >= 100 && responseCode < 200)) {
            response.setEntity(entityFromConnection(connection));
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The null key is the status line and is skipped. Only the first value of a repeated
            // header is kept, so several Set-Cookie lines become one.
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                response.addHeader(new BasicHeader(header.getKey(), header.getValue().get(0)));
            }
        }
        return response;
    }

    private static BasicHttpEntity entityFromConnection(HttpURLConnection connection) {
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream input;
        try {
            // For error statuses getInputStream throws IOException and the body comes from the
            // error stream instead, which may be null.
            input = connection.getInputStream();
        } catch (IOException e) {
            input = connection.getErrorStream();
        }
        entity.setContent(input);
        // -1 when the server gave no length.
        entity.setContentLength(connection.getContentLengthLong());
        entity.setContentEncoding(connection.getContentEncoding());
        entity.setContentType(connection.getContentType());
        return entity;
    }
}

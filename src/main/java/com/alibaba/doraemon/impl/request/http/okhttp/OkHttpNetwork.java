/*
 * Sends the chain's request over OkHttp: the URL the chain built (or the redirect target), the
 * chain's headers, the request's method and body. The call carries an OkHttpMonitorModel for
 * OkHttpLog and the VolleyRequestExt for TimeoutInterceptor. The OkHttp response is handed back as
 * an Apache HttpResponse whose entity streams the body; release closes it.
 */
package com.alibaba.doraemon.impl.request.http.okhttp;

import android.text.TextUtils;

import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.INetWork;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;

import java.io.IOException;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * An instance keeps only the last call's Response, and performRequest closes the previous one
 * first, so an instance suits one call at a time.
 */
public class OkHttpNetwork implements INetWork {
    private Response mResponse;

    /**
     * Stored as clientType in each call's monitor model; it is protected so a subclass can report
     * another name.
     */
    protected String getClientType() {
        return "OkHttp";
    }

    protected OkHttpClient fetchClient(VolleyRequestExt request) {
        // The cellular client is used only when the request asks for it and the fetcher returns
        // one; a null falls back to the default client.
        if (request.useCellularNetwork) {
            OkHttpClient cellular = OkHttpClientFetcher.getInstance().fetCellularClient();
            if (cellular != null) {
                return cellular;
            }
        }
        return OkHttpClientFetcher.getInstance().fetchOkHttpClient();
    }

    @Override
    public HttpResponse performRequest(VolleyRequestExt request) throws IOException, VolleyError {
        // Closes the previous call's response first, since only one response is tracked.
        release();
        VolleyRequest<?> volleyRequest = request.getVolleyRequest();
        // The URL is chosen in this order: the redirect URL, then the URL the chain built, then
        // the request's own URL.
        String url = volleyRequest.getRedirectUrl();
        if (TextUtils.isEmpty(url)) {
            url = request.getCallServerUrl() != null ? request.getCallServerUrl() : volleyRequest.getUrl();
        }
        Request.Builder builder = new Request.Builder().url(url);
        Map<String, String> headers = request.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        String method = volleyRequest.getRequestMethod();
        RequestBody body = null;
        // OkHttp requires a body for POST, PUT and PATCH and rejects one for GET or HEAD, so a
        // null body here becomes an empty array.
        if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
            byte[] bytes = volleyRequest.getBody();
            body = RequestBody.create(MediaType.parse(volleyRequest.getBodyContentType()), bytes != null ? bytes : new byte[0]);
        }
        builder.method(method, body);
        // The chain keeps its own cache; OkHttp stores nothing.
        builder.cacheControl(new CacheControl.Builder().noStore().build());

        OkHttpMonitorModel monitorModel = new OkHttpMonitorModel();
        monitorModel.clientType = getClientType();
        request.monitorModel = monitorModel;
        // Tags are keyed by class, so OkHttpLog and TimeoutInterceptor can read them back with
        // Request.tag(Class).
        builder.tag(OkHttpMonitorModel.class, monitorModel);
        builder.tag(VolleyRequestExt.class, request);

        // execute blocks until the response headers arrive, while the body stays open for the
        // returned entity to stream. That is why the Response is kept for release.
        Response response = fetchClient(request).newCall(builder.build()).execute();
        mResponse = response;
        return toHttpResponse(response);
    }

    private static HttpResponse toHttpResponse(Response response) {
        // The status line always reports HTTP/1.1, whatever protocol OkHttp negotiated; only the
        // code and message are copied.
        BasicHttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, response.code(), response.message());
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            // Headers are added one by one, so a repeated name keeps all its values.
            httpResponse.addHeader(headers.name(i), headers.value(i));
        }
        ResponseBody body = response.body();
        if (body != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            // The entity streams from OkHttp's body, so it must be read before release closes the
            // response.
            entity.setContent(body.byteStream());
            // OkHttp gives -1 when the length is unknown, which Apache entities also treat as
            // unknown.
            entity.setContentLength(body.contentLength());
            MediaType contentType = body.contentType();
            if (contentType != null) {
                entity.setContentType(contentType.toString());
            }
            entity.setContentEncoding(response.header("Content-Encoding"));
            httpResponse.setEntity(entity);
        }
        return httpResponse;
    }

    @Override
    public void release() {
        Response response = mResponse;
        // The field is cleared before closing, so a second release does nothing.
        mResponse = null;
        if (response != null) {
            response.close();
        }
    }
}

/*
 * Builds the URL that is actually sent and records each stage on the VolleyRequestExt. The
 * original URL is saved first. Next comes an optional host rewrite or degrade, chosen by an
 * Integer tag on the underlying request. The request params are then appended as a query string,
 * and finally the global UrlRewriter runs, which may block the request. The final URL is stored as
 * both the URL-rewrite URL and the call-server URL before next is called.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.HttpHostReWriter;
import com.alibaba.doraemon.impl.request.HttpUtils;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.Volley;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.request.UrlRewriter;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class RequestUrlInterceptor extends BaseInterceptor {

    private static final String NAME = "RequestUrlInterceptor";
    private final HttpHostReWriter mHttpHostReWriter = new HttpHostReWriter();
    /**
     * The rewriter is captured once, when the interceptor is built; if it is null, urlRewrite
     * returns URLs unchanged.
     */
    private final UrlRewriter mUrlRewriter = Volley.instance(null).getUrlRewriter();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NetworkResponse interceptor(VolleyRequestExt request, HttpResponse httpResponse) throws VolleyError {
        final VolleyRequest<?> volleyRequest = request.getVolleyRequest();
        String url = volleyRequest.getUrl();
        // The URL is saved before any change, so later reporting, such as the host dimension, uses
        // the caller's URL.
        request.setOriginUrl(url);

        // 请求上的host标记：1 重写host，2 降级host
        if (volleyRequest.getRequest() != null && volleyRequest.getRequest().getTag(539100451) != null) {
            Object check = volleyRequest.getRequest().getTag(539100451);
            // Any tag value other than the Integers 1 and 2 leaves the URL as given.
            if (check instanceof Integer) {
                int hostState = (Integer) check;
                if (1 == hostState) {
                    url = mHttpHostReWriter.rewriteHostUrl(url);
                } else if (2 == hostState) {
                    url = mHttpHostReWriter.degradeHostUrl(url);
                }
            }
        }

        request.setHostRewriteUrl(url);

        // The host is taken from the URL after the host rewrite or degrade, so the query-append
        // check applies to the rewritten host.
        final String host = Uri.parse(url).getHost();

        Map<String, String> params = volleyRequest.getParams();

        // 开关打开时仅对指定域名拼接query参数
        if(!DoraemonSwitch.isHttpRequestAppendQueryForDingtalk() || HttpUtils.isDingtalkHost(host)){
            throwWithoutBizType(params);
            url = appendQueryParam(url, params);

        }

        // The rewriter runs after the query is appended, so it sees the full URL including params.
        url = urlRewrite(request, url);

        request.setUrlRewriteUrl(url);
        request.setCallServerUrl(url);

        return next(request, httpResponse);
    }

    /**
     * URL重写，被重写器拦截时抛出异常
     *
     * @param url 用户传入的url
     * @throws VolleyError
     */
    private String urlRewrite(VolleyRequestExt requestExt, String url) throws VolleyError {
        if (mUrlRewriter == null)
            return url;

        String rewritenUrl = mUrlRewriter.rewriteUrl(url);
        // A null result means the rewriter rejected the URL, and the request fails here before
        // reaching next.
        if (rewritenUrl == null) {
            throw new VolleyError("URL blocked by rewriter: " + url);
        }
        if (Doraemon.getDebugMode()) {
            DoraemonLog.d("HurlStack", url + " is rewriten to ==>\n" + rewritenUrl);
        }

        // Any change to the URL flags the request to add a Host header downstream.
        if (!TextUtils.equals(url, rewritenUrl)) {
            requestExt.setNeedAppendHostHeader(true);

        }
        return rewritenUrl;
    }

    private String appendQueryParam(String url, Map<String, String> params) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        // 拼接query参数
        if (!params.isEmpty()) {

            if (url.contains("?")) {
                Map<String, String> result = new HashMap<String, String>(
                        params.size());
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    int index = url.indexOf(StringUtils.getAppendString(key, "="));
                    if (index > 0) {
                        String prefix = url.substring(index - 1, index);
                        if ("?".equals(prefix) || "&".equals(prefix)) {
                            continue;
                        }
                    }
                    result.put(key, entry.getValue());
                }
                params = result;
            }

            String urlParam = StringUtils.encodeQueryParams(params, "utf-8");
            StringBuilder urlBuilder = new StringBuilder(url);
            if (urlBuilder.indexOf("?") == -1) {
                urlBuilder.append('?');
            } else {
                if (url.charAt(url.length() - 1) != '&') {
                    urlBuilder.append('&');
                }
            }
            urlBuilder.append(urlParam);
            url = urlBuilder.toString();
        }
        return url;
    }

    /**
     * 缺失必填参数bizType时打印异常栈
     */
    private void throwWithoutBizType(Map<String, String> params) {
        // The check runs only in running mode 1 and logs a stack trace under "doraemon-down"
        // rather than throwing, so a missing or empty bizType never stops the request.
        if (params == null)
            return;

        if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG)
            return;

        if (TextUtils.isEmpty(params.get("bizType"))) {
            String errorMessage = "Param 'bizType' is necessary in http param info.";
            Log.e("doraemon-down", CommonUtils.getStackMsg(new RuntimeException(errorMessage)));
        }
    }
}

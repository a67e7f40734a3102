/*
 * Private media fetched over HTTP instead of LWP must carry their auth code as a query parameter:
 * the request's "authCode" parameter. Both forms return null when the request has none.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

public class AuthMediaUtil {
    private static final String AUTH_CODE = "authCode";

    private static String authCode(VolleyRequest<?> request) {
        Map<String, String> params = request == null ? null : request.getParams();
        return params == null ? null : params.get(AUTH_CODE);
    }

    /** The URL with "?authCode=..." appended. */
    public static String getAuthMediaUrl(String url, VolleyRequest<?> request) {
        String authCode = authCode(request);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(authCode)) {
            return null;
        }
        return url + "?" + AUTH_CODE + "=" + Uri.encode(authCode);
    }

    /** Like getAuthMediaUrl, but keeps a query the URL already has. */
    public static String getAuthMediaUrlV2(String url, VolleyRequest<?> request) {
        String authCode = authCode(request);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(authCode)) {
            return null;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter(AUTH_CODE, authCode).build().toString();
    }
}

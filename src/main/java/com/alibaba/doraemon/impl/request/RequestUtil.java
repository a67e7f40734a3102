/*
 * Static helpers for request handling: they classify a response's image size, extract a URL's host
 * and tell network URLs from local ones.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.doraemon.request.Response;

public class RequestUtil {
    /**
     * A non-empty local_img_size_type header wins; otherwise dataLength picks the type. For
     * example, 100000000 is above 83886080 but not above 125829120, so it is classed as big. A
     * null response returns null.
     */
    public static String getImgSizeType(Response response) {
        if (response != null) {
            String imgSizeType;
            imgSizeType = response.getResponseHeader("local_img_size_type");
            if (TextUtils.isEmpty(imgSizeType)) {
                if (response.dataLength() > 125829120L) {
                    imgSizeType = "local_size_super_big";
                } else if (response.dataLength() > 83886080L) {
                    imgSizeType = "local_size_big";
                } else {
                    imgSizeType = "local_size_normal";
                }
            }
            return imgSizeType;
        }
        return null;
    }

    public static String getUrlHost(String url) {
        String host = "unknown";
        try {
            Uri uri = Uri.parse(url);
            // Uri.getHost returns null when the URL has no host, so the result can be null;
            // "unknown" is kept only if parsing throws.
            host = uri.getHost();
        } catch (Throwable e) {
            //ignore
        }
        return host;
    }

    /**
     * 返回是否是网络请求
     */
    public static boolean isNetRequest(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }
}

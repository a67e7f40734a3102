/*
 * URL helpers: a form of a URL fit for logs, and the MIME type its file suffix names.
 */
package com.alibaba.doraemon.utils;

import android.webkit.MimeTypeMap;

public class UrlUtil {
    /** The URL without its query and fragment, which may hold tokens. */
    public static String getDesensitizationData(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /** The MIME type of the URL's file suffix, e.g. image/png for .../a.png?x=1, or null. */
    public static String getMimeType(String url) {
        String path = getDesensitizationData(url);
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
    }
}

/*
 * Reads the HTTP caching headers of a response into a Cache.Entry.
 */
package com.alibaba.doraemon.impl.request;

import org.apache.http.impl.cookie.DateUtils;

import java.util.Map;

public class HttpHeaderParser {
    /**
     * Date, Cache-Control (no-cache, no-store, max-age), Expires and ETag decide the
     * entry; null when the response may not be cached.
     */
    public static Cache.Entry parseCacheHeaders(Map<String, String> headers) {
        // Without headers nothing can be cached.
        if (headers == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        long serverDate = parseDate(header(headers, "Date"));
        long serverExpires = parseDate(header(headers, "Expires"));
        long maxAge = 0;
        boolean hasCacheControl = false;
        String cacheControl = header(headers, "Cache-Control");
        if (cacheControl != null) {
            hasCacheControl = true;
            // Tokens are matched exactly after trimming. A no-cache or no-store token anywhere
            // returns null, even if max-age came earlier.
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // A malformed number leaves maxAge unchanged: 0, or an earlier max-age
                        // value.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        long softExpire = 0;
        // Any Cache-Control header wins over Expires, even without max-age; then softExpire equals
        // now and the entry is stale at once. For max-age=60 it is now + 60000.
        if (hasCacheControl) {
            softExpire = now + maxAge * 1000;
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            softExpire = now + (serverExpires - serverDate);
        }
        Cache.Entry entry = new Cache.Entry();
        entry.etag = header(headers, "ETag");
        entry.serverDate = serverDate;
        entry.softTtl = softExpire;
        // ttl equals softTtl, so the entry needs a refresh and expires at the same moment.
        entry.ttl = softExpire;
        return entry;
    }

    private static String header(Map<String, String> headers, String name) {
        // A case-insensitive linear scan; if the map holds two spellings, the first one iterated
        // wins.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return DateUtils.parseDate(value).getTime();
        } catch (Exception e) {
            // An unparseable date gives 0, the same as an absent header.
            return 0;
        }
    }
}

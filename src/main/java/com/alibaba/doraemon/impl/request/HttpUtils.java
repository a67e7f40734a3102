/*
 * Classifies request hosts and reads values from Apache HttpResponse headers: charset, gzip
 * encoding and byte-range support. All header reads use getFirstHeader, so only the first header
 * of each name counts.
 */
package com.alibaba.doraemon.impl.request;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpUtils {
    /**
     * 钉钉的Host后缀
     */
    private static final String DINGTALK_HOST_SUFFIX = "dingtalk.com";
    /**
     * 预配的Host列表
     */
    private static List<String> sDingtalkHosts = new ArrayList<>(3);
    static {
        sDingtalkHosts.add("down.dingtalk.com");
        sDingtalkHosts.add("down-sr.dingtalk.com");
        sDingtalkHosts.add("static.dingtalk.com");
        sDingtalkHosts.add("down-cdn.dingtalk.com");
        sDingtalkHosts.add("file.dingtalk.com");
    }

    /**
     * Null or empty hosts fail. Otherwise a host matches if it is in the list, equals the suffix,
     * or ends with a dot plus the suffix. So x.<suffix> matches, but a name that only ends in the
     * same letters without the dot does not.
     */
    public static boolean isDingtalkHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        return sDingtalkHosts.contains(host) || host.equals(DINGTALK_HOST_SUFFIX)
                || host.endsWith("." + DINGTALK_HOST_SUFFIX);
    }

    public static String getCharset(HttpResponse response){
        Header contentType = response.getFirstHeader("Content-Type");
        if (contentType != null) {
            // Try to get the charcater set
            String cT = contentType.getValue();
            if (TextUtils.isEmpty(cT) == false) {
                String[] split = cT.split(";");
                // Starts at index 1 to skip the media type. Each parameter must split into exactly
                // two parts, and its trimmed key must equal "charset" case-sensitively. For
                // example, "text/html; charset=utf-8" yields "utf-8", with any quotes kept.
                for (int i = 1; i < split.length; i++) {
                    String[] abc = split[i].trim().split("=");
                    if (abc.length == 2) {
                        if (abc[0].equals("charset")) {
                            return abc[1];
                        }
                    }
                }
            }
        }
        return null;
    }
    public static boolean isGzipContent(HttpResponse response){
        String enc = getHeader(response, "Content-Encoding");
        // The match is exact and case-sensitive; a missing header gives false.
        return TextUtils.equals(enc,"gzip");
    }
    
    public static String getHeader(HttpResponse response,String key){                
        Header header = response.getFirstHeader(key);
        return header == null ? null : header.getValue();                
    }
    
    /**
     * Either Accept-Ranges equal to "bytes" or a Content-Range starting with "bytes" counts as
     * range support.
     */
    public static boolean isSupportRange(HttpResponse response){
        String value = getHeader(response, "Accept-Ranges");
        if (TextUtils.equals(value,"bytes")){
            return true;
        }
        value = getHeader(response, "Content-Range");
        if (value!=null){
            if (value.startsWith("bytes")){
                return true;
            }
        }
        return false;
    }

}

/*
 * Rewrites request URLs before they are sent; a null result blocks the request.
 */
package com.alibaba.doraemon.request;

public interface UrlRewriter {
    String rewriteUrl(String url);

    String rewriteProtocol(String url);
}

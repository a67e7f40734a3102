/*
 * Opens a page by URL, optionally narrowed by package name and category, with an IntentRewriter to
 * adjust the intent and a request code for a result; from takes the context to start from, and the
 * setters install the login processor, page-switch listener, resolve filter and URL alias.
 */
package com.alibaba.doraemon.navigator;

import android.content.Context;

public interface Navigator {
    void to(String url);

    void to(String url, String packageName);

    void to(String url, IntentRewriter rewriter);

    /**
     * Unlike the void overloads, these forms report a boolean result to the caller.
     */
    boolean to(String url, String packageName, IntentRewriter rewriter);

    boolean to(String url, String packageName, String category, IntentRewriter rewriter);

    void to(String url, int requestCode);

    void to(String url, IntentRewriter rewriter, int requestCode);

    boolean to(String url, String packageName, String category, IntentRewriter rewriter, int requestCode);

    void clearCache();

    Navigator from(Context context);

    void loginFinshAndForward();

    void setLoginProcesser(Authenticator authenticator);

    void setPageSwitchListener(PageSwitchListener pageSwitchListener);

    void setResolveInfoFilter(ResolveInfoFilter resolveInfoFilter);

    void setUrlAlias(String scheme, String host);
}

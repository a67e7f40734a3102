/*
 * Reads the WebView cookies for one host and returns them as a single string in which every
 * non-empty cookie value is Base64-encoded. Returns null when there are no cookies or reading
 * fails.
 */
package app.seltemex.guard;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;

public final class BxCookieHelper {
    public static String getX5Cookies() {
        try {
            String cookies = CookieManager.getInstance().getCookie("risk.service.example");
            TraceUtils.trace("seltemex", "BxCookies", "[BxCookies] cookie url: risk.service.example");
            if (TextUtils.isEmpty(cookies)) {
                return null;
            }
            String[] cookiesSplit = cookies.split(";");
            DDStringBuilder dds = DDStringBuilderProxy.getDDStringBuilder();
            for (String cookie : cookiesSplit) {
                String base64ReplaceCookie = cookie;
                if (TextUtils.isEmpty(cookie)) {
                    continue;
                }
                int index = cookie.indexOf("=");
                // Only parts with a name before '=' and a non-empty value are encoded; other parts
                // are copied unchanged. replace swaps every occurrence of the value text within
                // the part.
                if (index > 0 && index + 1 <= cookie.length()) {
                    String cookieVal = cookie.substring(index + 1);
                    if (!TextUtils.isEmpty(cookieVal)) {
                        // Base64.DEFAULT may add line breaks, which the final replaceAll strips.
                        String s64 = Base64.encodeToString(cookieVal.getBytes(), Base64.DEFAULT);
                        base64ReplaceCookie = cookie.replace(cookieVal, s64);
                    }
                }
                dds.append(base64ReplaceCookie).append(";");
                // An x5sec part that is left unchanged had an empty value or no '=', so it is
                // logged as missing.
                if (TextUtils.equals(base64ReplaceCookie, cookie) && cookie.contains("x5sec")) {
                    TraceUtils.trace("seltemex", "BxCookies", "[BXManager] getX5Cookies: x5sec = null");
                }
            }
            // This class drops whitespace and '*' characters. For example, the cookie string
            // 'a=hi; b=' splits into 'a=hi' and ' b=' and ends as 'a=aGk=;b=;'.
            String cookie = dds.toString().replaceAll("[\\s*\t\n\r]", "");
            if (!cookie.contains("x5sec")) {
                TraceUtils.trace("seltemex", "BxCookies", "[BXManager] getX5Cookies: no key x5sec");
            }
            TraceUtils.trace("seltemex", "BxCookies", "[BXManager] getX5Cookies: length = " + cookie.length());
            return cookie;
        } catch (Exception e) {
            TraceUtils.trace("seltemex", "BxCookies", String.format("[BXManager] getX5Cookies fail:%s ", e.getMessage()));
        }
        return null;
    }
}

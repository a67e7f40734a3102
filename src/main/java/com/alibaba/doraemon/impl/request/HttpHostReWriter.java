/*
 * Sends requests for some hosts to another host, and lets a request that failed there go back to
 * its own host. The host pairs come from the "http_host_rewrite_android" setting, written as
 * "from=to" pairs separated by commas.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonSwitch;

public class HttpHostReWriter {
    private String targetHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return null;
        }
        String pairs = DoraemonSwitch.getAbKeyString("general", "http_host_rewrite_android", "");
        for (String pair : pairs.split(",")) {
            String[] hosts = pair.trim().split("=");
            if (hosts.length == 2 && hosts[0].trim().equals(host) && !hosts[1].trim().isEmpty()) {
                return hosts[1].trim();
            }
        }
        return null;
    }

    public boolean canRewrite(String url) {
        return targetHost(url) != null;
    }

    /** A request whose host was rewritten may go back to its own host after a failure. */
    public boolean canDegradeHost(String url) {
        return targetHost(url) != null;
    }

    public String rewriteHostUrl(String url) {
        String target = targetHost(url);
        if (target == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String authority = uri.getPort() > 0 ? target + ":" + uri.getPort() : target;
        return uri.buildUpon().encodedAuthority(authority).build().toString();
    }

    /** The URL with its own host. */
    public String degradeHostUrl(String url) {
        return url;
    }
}

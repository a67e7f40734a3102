/*
 * Abstract application delegate that adds app-wide services on top of BaseApplication. It offers a
 * string-keyed tag store and proxy detection, and leaves locale, JSON, account, login and
 * foreground hooks to subclasses. hasProxy only reflects the last checkForProxy call, so run that
 * first for a current answer.
 */
package com.alibaba.android.dingtalkbase;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.google.gson.Gson;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class BaseAppDelegate extends BaseApplication {

    /**
     * Putting an existing key replaces its value, and getTag returns null for unknown keys.
     */
    public final HashMap<String, Object> tagMap = new HashMap<>();

    public void setTag(String key, Object tag) {
        tagMap.put(key, tag);
    }

    public Object getTag(String key) {
        return tagMap.get(key);
    }

    public abstract void setLocale();

    public abstract Locale getLocale();

    public abstract Locale getSystemLocale();

    public abstract Gson getGson();

    public abstract void registerAccountReceiver();

    public abstract void unRegisterAccountReceiver();

    public abstract void updateQuotaCenter(long level);

    public abstract boolean isLogin();

    public abstract String getWKUserAgent();

    public abstract void clearLocalCache();

    public abstract long getCurrentUid();

    public abstract void setAppFront();

    public abstract void setAppBack();

    public abstract void logout(Activity activity);

    public void logout(Activity activity, boolean force) {

    }

    public abstract void loginSuccess();

    public abstract AudioManager genAudioManager();
    
    /**
     * False until checkForProxy first runs.
     */
    protected boolean mNetWorkHasProxy = false;

    public void logout(Context context, boolean otrackFlag) {

    }

    public void checkForProxy() {
        // Reset first, so that a failed lookup or a proxy that has gone away leaves the flag false
        // rather than stale.
        mNetWorkHasProxy = false;
        try {
            List<Proxy> proxyList = ProxySelector.getDefault().select(URI.create("http://www.taobao.com"));
            if (proxyList != null) {
                for (Proxy p : proxyList) {
                    // Any non-DIRECT entry, HTTP or SOCKS, counts as a proxy. A list holding only
                    // DIRECT leaves the flag false.
                    if (p.type() != Proxy.Type.DIRECT) {
                        mNetWorkHasProxy = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasProxy() {
        return mNetWorkHasProxy;
    }

}

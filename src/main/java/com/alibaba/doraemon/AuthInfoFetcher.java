/*
 * Gives the login token and device id that requests to the app's own hosts carry; the host app
 * hands in where they come from.
 */
package com.alibaba.doraemon;

public class AuthInfoFetcher {
    public interface Provider {
        String getAccessToken();

        String getDeviceId();
    }

    private static final AuthInfoFetcher INSTANCE = new AuthInfoFetcher();
    private volatile Provider mProvider;

    public static AuthInfoFetcher getInstance() {
        return INSTANCE;
    }

    public void setProvider(Provider provider) {
        mProvider = provider;
    }

    public String getAccessToken() {
        Provider provider = mProvider;
        return provider == null ? null : provider.getAccessToken();
    }

    public String getDeviceId() {
        Provider provider = mProvider;
        return provider == null ? null : provider.getDeviceId();
    }
}

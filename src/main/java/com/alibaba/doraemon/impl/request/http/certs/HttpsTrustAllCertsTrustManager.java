/*
 * Provides an X509TrustManager that forwards every client and server check to the platform's
 * default X509 trust manager. A static factory installs it into an SSLContext obtained from
 * OkHttp's Platform, and a nested HostnameVerifier defers to OkHostnameVerifier. The default
 * manager is resolved once per instance at construction. If none can be loaded, every check fails
 * with CertificateException and no accepted issuers are reported.
 */
package com.alibaba.doraemon.impl.request.http.certs;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.tls.OkHostnameVerifier;

public class HttpsTrustAllCertsTrustManager implements X509TrustManager {

    /**
     * This is null when the factory holds no X509 manager or its initialisation threw.
     */
    private final X509TrustManager mDefaultTrustManager = loadDefaultTrustManager();

    private static X509TrustManager loadDefaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            tmf.init((KeyStore) null);
            // The first X509TrustManager found is used and other manager types are skipped; if
            // none is found the loop falls through to return null.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The method returns null if getting or initialising the context throws, so callers must check
     * the result before use.
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory factory = null;
        try {
            SSLContext sc = Platform.get().getSSLContext();
            // Null key managers mean no client certificate is offered during the handshake.
            sc.init(null, new TrustManager[] { new HttpsTrustAllCertsTrustManager() }, new SecureRandom());
            factory = sc.getSocketFactory();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return factory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        if (mDefaultTrustManager == null) {
            // Without a default manager, validation is refused rather than skipped.
            throw new CertificateException("No default trust manager available");
        }
        mDefaultTrustManager.checkClientTrusted(certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        if (mDefaultTrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        mDefaultTrustManager.checkServerTrusted(certificates, authType);
    }

    public static class TrustAllHostVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Hostname checking is delegated entirely to OkHostnameVerifier, with no extra rule
            // added here.
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (mDefaultTrustManager == null) {
            // An empty array, not null, is returned when no default manager exists.
            return new X509Certificate[0];
        }
        return mDefaultTrustManager.getAcceptedIssuers();
    }

}

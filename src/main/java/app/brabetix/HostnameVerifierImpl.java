/*
 * Accepts a TLS session only when its certificate is valid for the upload server's host, whatever
 * name the connection ended up at.
 */
package app.brabetix;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class HostnameVerifierImpl implements HostnameVerifier {
    private final String host;

    public HostnameVerifierImpl(String host) {
        this.host = host;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }
}

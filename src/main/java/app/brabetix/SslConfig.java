/*
 * The TLS socket factory and host name check that BrabetixUploader makes once for its server and
 * reuses for every request.
 */
package app.brabetix;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public final class SslConfig {
    public static SSLSocketFactory socketFactory;
    public static HostnameVerifier hostnameVerifier;
}

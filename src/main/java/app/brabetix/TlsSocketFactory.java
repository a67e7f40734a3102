/*
 * The platform's TLS sockets, each naming the upload server's host (SNI) in its handshake.
 */
package app.brabetix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * All socket creation is delegated to the platform factory, and every socket it returns passes
 * through named.
 */
public final class TlsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * This is the SNI name put on every socket, whatever host argument createSocket was given. The
     * address-only overloads have no name at all without it.
     */
    private final String host;

    public TlsSocketFactory(String host) {
        this.host = host;
    }

    /**
     * Only TLS sockets are changed, and their server-name list is replaced by this single host.
     * The parameters are read, changed and written back, because the change takes effect only
     * through setSSLParameters. Any other socket is returned unchanged.
     */
    private Socket named(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
            parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
            ((SSLSocket) socket).setSSLParameters(parameters);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return platform.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return platform.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket, such as a proxy tunnel; the host passed here
     * still loses to the fixed SNI name.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return named(platform.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return named(platform.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return named(platform.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return named(platform.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return named(platform.createSocket(address, port, localAddress, localPort));
    }
}

/*
 * Maps small integer host types to fixed server host names. All three public methods return the
 * same lookup result.
 */
package app.net2;

public final class ServerHostCatalog {

    public static String getHost(int type) {
        return lookupHost(type);
    }

    public static final String getHostChecked(int type) {
        return lookupHost(type);
    }

    /**
     * Types 1 to 8 each map to one host. Any other type throws a NullPointerException, so callers
     * must stay in that range.
     */
    public static String lookupHost(int type) {
        switch (type) {
            case 1: return "lws.imhub.example";
            case 2: return "lws-eos.imhub.example";
            case 3: return "quic.imhub.example";
            case 4: return "backup.udp.imhub.example";
            case 5: return "backup.http.imhub.example";
            case 6: return "backup.quic.imhub.example";
            case 7: return "backup.lws.imhub.example";
            case 8: return "backup.tls.imhub.example";
            default: {
                throw null;
            }
        }
    }
}

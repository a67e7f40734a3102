/*
 * The DNS cache: prefetch refreshes a host's records in the background, getCache gives every
 * cached host's records by record type.
 */
package app.dnsapi;

import java.util.HashMap;

public interface DnsApi {
    void prefetch(String hostname);

    HashMap getCache();
}

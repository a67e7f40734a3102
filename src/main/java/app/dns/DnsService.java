/*
 * Resolves a host name to its addresses, or null when none is known.
 */
package app.dns;

public interface DnsService {
    String[] lookup(String host);
}

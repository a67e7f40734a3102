/*
 * Fixed pairing of a host address string with its IP-family flag.
 */
package net.peldefen;

public final class AddressCandidate {
    public final String host;
    public final boolean ipv6;

    public AddressCandidate(String addr, boolean isIpv6) {
        host = addr;
        ipv6 = isIpv6;
    }
}

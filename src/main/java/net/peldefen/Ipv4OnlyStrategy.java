/*
 * IPv4-only policy. It ignores the IPv6 list everywhere and keeps only vips that are not marked
 * IPv6. It is the last policy in the chain, because nextStrategy returns itself.
 */
package net.peldefen;

import app.router.Vip;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class Ipv4OnlyStrategy extends IpStackStrategy {

    @Override
    public final String getName() {
        return "Ipv4OnlyStrategy";
    }

    @Override
    public final AddressCandidate pickPrimary(List<String> ipv4List, List<String> ipv6List) {
        if (null == ipv4List || ipv4List.isEmpty()) {
            return null;
        }
        return new AddressCandidate(ipv4List.get(0), false);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * Can return null when the IPv4 list is null or empty, passing on wrapAddresses' result.
     */
    @Override
    public final ArrayList buildCandidates(List<String> ipv4List, List<String> ipv6List) {
        return IpStackStrategy.wrapAddresses(ipv4List, false);
    }

    @Override
    public final boolean supportsIpv6() {
        return false;
    }

    @Override
    public final IpStackStrategy nextStrategy() {
        return this;
    }

    @Override
    public final ArrayList orderCandidates(LinkedList<Vip> vips) {
        // vips and its elements must not be null, because neither is checked. If every vip is
        // IPv6, the result is empty.
        ArrayList ipv4Vips = new ArrayList(vips.size());
        for (Vip vip : vips) {
            if (!vip.ipv6) {
                ipv4Vips.add(vip);
            }
        }
        return ipv4Vips;
    }
}

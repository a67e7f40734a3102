/*
 * Abstract policy for one IP stack setting. It decides how IPv4 and IPv6 addresses and vips are
 * ranked, and which policy takes over when this one gives up.
 */
package net.peldefen;

import app.router.Vip;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class IpStackStrategy {
    public abstract String getName();

    public abstract ArrayList orderCandidates(LinkedList<Vip> vips);   //排序vip

    public abstract AddressCandidate pickPrimary(List<String> ipv4List, List<String> ipv6List);

    public abstract int getMode();

    public abstract ArrayList buildCandidates(List<String> ipv4List, List<String> ipv6List); //构建候选ip地址

    public abstract boolean supportsIpv6();

    public abstract IpStackStrategy nextStrategy();

    public static ArrayList wrapAddresses(List<String> addresses, boolean isIpv6) {
        // Null or empty input gives null, not an empty list. Otherwise it makes one candidate per
        // address, in input order.
        if (null == addresses || addresses.isEmpty()) {
            return null;
        }

        ArrayList candidates = new ArrayList(addresses.size());
        for (String address : addresses) {
            candidates.add(new AddressCandidate(address, isIpv6));
        }
        return candidates;
    }
}

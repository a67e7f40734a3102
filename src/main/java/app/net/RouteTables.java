/*
 * Keeps process-wide routing state: a whitelist of paths usable before authorization, plus request
 * and response path maps. init seeds the whitelist and, given a resolver, adds its excluded paths
 * and copies both maps in; everything is static and shared with PendingQueue.
 */
package app.net;

import app.logging.StringSets;
import app.sync.RequestHeaderProvider;
import connection.ResolverConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Router hub.
 */
public final class RouteTables {


    /**
     * Request alias lookup.
     *
     * @param path
     * @return
     */
    public static boolean hasAlias(String path) {
        // The isEmpty test only short-circuits; the answer always equals containsKey.
        return reqMap.isEmpty() ? false : reqMap.containsKey(path);
    }

    /**
     * Whitelist checking.
     *
     * @param path
     * @return
     */
    public static boolean isWhitelisted(String path) {
        return whitelistPaths.contains(path);
    }

    public static final HashMap reqMap = new HashMap();
    public static final HashMap respMap = new HashMap();

    public static void init(ResolverConfig resolver) {
        StringSets.addEach(whitelistPaths, "/!", "/reg", "/auth", "/subscribe");
        whitelistPaths.add("/r/LwpLog");
        if (resolver != null) {
            // The resolver is cast to RequestHeaderProvider, so init needs one that implements it.
            List excludedPaths = ((RequestHeaderProvider) resolver).getExcludedPaths();
            if (excludedPaths != null) {
                whitelistPaths.addAll(excludedPaths);
            }
            // Both maps come from static ResolverConfig calls, not from the passed instance.
            HashMap sendTable = ResolverConfig.getSendPathMap();
            reqMap.putAll(sendTable);
            HashMap receivedTable = ResolverConfig.getTypingPathMap();
            respMap.putAll(receivedTable);
        }
    }

    /**
     * Returns a new set of the response map's distinct values, or null rather than an empty set
     * when the map is empty.
     */
    public static HashSet valuesSet() {
        if (respMap.isEmpty()) {
            return null;
        }
        return new HashSet(respMap.values());
    }

    /**
     * Stores white list paths
     */
    public static final HashSet whitelistPaths = new HashSet();
}

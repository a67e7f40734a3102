/*
 * Holds a single process-wide concurrent map from arbitrary key objects to sets of integers.
 */
package app.sync.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SubscriptionRegistry {

    final public static ConcurrentHashMap<Object, Set<Integer>> subscriptions =
            new ConcurrentHashMap<Object, Set<Integer>>();
}

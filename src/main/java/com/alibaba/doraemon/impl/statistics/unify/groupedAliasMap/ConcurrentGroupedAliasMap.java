/*
 * Stores values per group so that several alias keys can share one value. Each group holds a set
 * of AliasMap instances, and each AliasMap pairs a value map with a key domain listing every key
 * that names the same value. put finds the AliasMap whose domain holds the key or adds a new one,
 * and bind widens the domain of an existing AliasMap. get and remove look the key up through
 * getAliasMap, locking the group set while it is searched or extended.
 */
package com.alibaba.doraemon.impl.statistics.unify.groupedAliasMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ConcurrentGroupedAliasMap is a nested data structure of [分组.[别名.值]]<br>
 *
 * @param <G> Group type of the outer key
 * @param <K> Key type inside [别名]
 * @param <V> Value type
 */
public class ConcurrentGroupedAliasMap<G, K, V> {

    private final Map<G, Set<AliasMap<K, V>>> mMap;

    public ConcurrentGroupedAliasMap() {
        mMap = new ConcurrentHashMap<G, Set<AliasMap<K, V>>>();
    }

    /**
     * Returns the first AliasMap in the group whose key domain holds key, or null when the group
     * is unknown or no domain holds it. Only the domain is checked, so a bound alias with no value
     * of its own still finds its map.
     */
    private AliasMap<K, V> getAliasMap(G group, K key) {
        Set<AliasMap<K, V>> groupMap = mMap.get(group);
        if (groupMap == null) {
            return null;
        }
        synchronized (groupMap) {
            for (AliasMap<K, V> aliasMap : groupMap) {
                if (aliasMap != null && aliasMap.contains(key)) {
                    return aliasMap;
                }
            }
            return null;
        }
    }

    /**
     * Notice that binding keys is exclusive.<br>
     * That means you have been bound one of keys before, you cannot bind the other of keys to the same AliasMap.<br>
     * In the most case, you can only bind or bind again for only once. Bind again is for necessity.<br>
     * So please just also bind all keys at once.<br>
     * Otherwise, the mapping will be more and more coupling. Thus eventually some inner keys and values will be
     * isolated.<br>
     *
     * @param group
     * @param keys  null entry in keys will be ignored
     */
    @SafeVarargs
    public final void bind(G group, K... keys) {
        // Only extends an AliasMap that already exists: if no key is known in the group yet, the
        // call does nothing. The first known key picks the target and all keys join it; e.g. after
        // put(g, "a", v), bind(g, "a", "b") lets get(g, "b") return v.
        if (group == null || keys == null) {
            return;
        }
        for (K key : keys) {
            if (key == null) {
                continue;
            }
            AliasMap<K, V> aliasMap = getAliasMap(group, key);
            if (aliasMap != null) {
                aliasMap.bind(keys);
                break;
            }
        }
    }

    public void clear() {
        synchronized (mMap) {
            mMap.clear();
        }
    }

    public void clear(G group) {
        if (group == null) {
            return;
        }
        mMap.remove(group);
    }

    public V get(G group, K key) {
        V value = null;
        AliasMap<K, V> aliasMap;
        if (group == null || key == null) {
        } else if ((aliasMap = getAliasMap(group, key)) != null) {
            value = aliasMap.get(key);
        }
        return value;
    }

    public V put(G group, K key, V value) {
        if (group == null || key == null || value == null) {
            return null;
        }
        AliasMap<K, V> aliasMap = null;

        Set<AliasMap<K, V>> groupMap;
        // Creating the group set under the outer lock keeps two first puts for a new group from
        // installing two different sets and losing one.
        synchronized (mMap) {
            groupMap = mMap.get(group);
            if (groupMap == null) {
                groupMap = new CopyOnWriteArraySet<AliasMap<K, V>>();
                mMap.put(group, groupMap);
            }
        }

        // Find-or-add runs under the group lock, so two threads putting the same key cannot each
        // add a new AliasMap. A fresh AliasMap has an empty domain, overlaps nothing under equals,
        // and is always accepted by the set.
        synchronized (groupMap) {
            for (AliasMap<K, V> item : groupMap) {
                if (item.contains(key)) {
                    aliasMap = item;
                    break;
                }
            }
            if (aliasMap == null) {
                aliasMap = new AliasMap<K, V>();
                groupMap.add(aliasMap);
                aliasMap.bind(key);
            }

            // AliasMap.put may store under the map's original key instead of key, and returns the
            // value it replaced.
            return aliasMap.put(key, value);
        }
    }

    public void remove(G group, K key) {
        if (group == null || key == null) {
            return;
        }
        Set<AliasMap<K, V>> groupMap = mMap.get(group);
        if (groupMap == null) {
            return;
        }
        synchronized (groupMap) {
            AliasMap<K, V> aliasMap = getAliasMap(group, key);
            if (aliasMap != null) {
                aliasMap.remove(key);
                groupMap.remove(aliasMap);
            }
        }
    }

    /**
     * One value shared by a set of alias keys: mKeyDomain lists every key that refers to it, and
     * mValueMap stores the value under the original key.
     */
    public static class AliasMap<K, V> {
        private final Map<K, V> mValueMap;
        private final Set<K> mKeyDomain;

        public AliasMap() {
            mValueMap = new ConcurrentHashMap<K, V>();
            // ConcurrentSkipListSet uses natural ordering, so keys must be mutually Comparable,
            // otherwise add and contains throw ClassCastException; the domain iterates in
            // ascending key order.
            mKeyDomain = new ConcurrentSkipListSet<K>();
        }

        /**
         * Two AliasMaps are equal when their key domains share at least one key, so a map with an
         * empty domain equals only itself.
         */
        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object anotherObject) {
            if (this == anotherObject) {
                return true;
            }
            if (!(anotherObject instanceof AliasMap)) {
                return false;
            }
            final AliasMap another = (AliasMap) anotherObject;
            return hasOverlap(mKeyDomain, another.mKeyDomain);
        }

        private static <T> boolean hasOverlap(Set<T> set1, Set<T> set2) {
            if (set1 == null || set2 == null) {
                return false;
            }
            for (T element : set1) {
                if (set2.contains(element)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Notice that binding keys is exclusive.<br>
         * That means you have been bound one of keys before, you cannot bind the other of keys to the same AliasMap.<br>
         * In the most case, you can only bind or bind again for only once. Bind again is for necessity.<br>
         * So please just also bind all keys at once.<br>
         * Otherwise, the mapping will be more and more coupling. Thus eventually some inner keys and values will be
         * isolated.<br>
         *
         * @param keys null entry in keys will be ignored
         */
        @SafeVarargs
        public final void bind(K... keys) {
            if (keys == null) {
                return;
            }
            for (K key : keys) {
                if (key != null) {
                    mKeyDomain.add(key);
                }
            }
        }

        public void clear() {
            mValueMap.clear();
            mKeyDomain.clear();
        }

        public boolean contains(K key) {
            return mKeyDomain.contains(key);
        }

        public V get(K key) {
            if (key == null) {
                return null;
            }

            // if the original instance key is exist, just return the value
            V value = mValueMap.get(key);
            if (value != null) {
                return value;
            }

            // Keys outside the domain stop here. Otherwise the domain is scanned in ascending
            // order and the first key with a value supplies it; e.g. domain {a, b} with a value
            // under a returns that value for b.
            if (!contains(key)) {
                return null;
            }

            // else find a alias key that has value
            for (K k : mKeyDomain) {
                value = mValueMap.get(k);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }

        public K getOrigKey() {
            for (K key : mValueMap.keySet()) {
                if (mKeyDomain.contains(key)) {
                    return key;
                }
            }
            return null;
        }

        // notice that the origKey is just in case when value instance is created as the first time.
        // the origKey is not strong, it can be replaced by
        // the first key arrived contains the value for the next time.
        public V put(K key, V value) {
            if (key == null || value == null) {
                return null;
            }

            // Redirects the write to the key already holding the value: with a value under "a",
            // put("b", v2) replaces it and returns the old value. In that case "b" is not added to
            // the domain.
            K origKey = getOrigKey();
            if (origKey != null) {
                key = origKey;
            }
            value = mValueMap.put(key, value);
            mKeyDomain.add(key);
            return value;
        }

        public V remove(K key) {
            if (key == null) {
                return null;
            }

            V value = mValueMap.remove(key);
            if (value != null) {
                // Any removal empties the whole domain, so every alias is unbound along with the
                // value. When key holds nothing itself, the first stored value found through the
                // domain is removed; if none exists, null is returned and the domain stays.
                mKeyDomain.clear();
                return value;
            } else {
                for (K k : mKeyDomain) {
                    value = mValueMap.remove(k);
                    if (value != null) {
                        mKeyDomain.clear();
                        return value;
                    }
                }
                return null;
            }
        }
    }

}

/*
 * HTTP caching facts about a cached response.
 */
package com.alibaba.doraemon.impl.request;

public interface Cache {
    /** A cached response's validators and lifetimes, all times in epoch milliseconds. */
    class Entry {
        public String etag;
        /** The server's Date header. */
        public long serverDate;
        /** After this the entry is not served. */
        public long ttl;
        /** After this the entry is served but refreshed. */
        public long softTtl;

        public boolean isExpired() {
            return ttl < System.currentTimeMillis();
        }

        public boolean refreshNeeded() {
            return softTtl < System.currentTimeMillis();
        }
    }
}

/*
 * Caches serialized memo list pages keyed by scope, page size and empty-item filter, with optional
 * per-conversation entries.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorListCacheStore {
    fun currentScope(): String

    fun read(scope: String, pageSize: Int, excludeEmptyItems: Boolean?): String?

    fun write(scope: String, pageSize: Int, excludeEmptyItems: Boolean?, payload: String)

    fun remove(scope: String, pageSize: Int, excludeEmptyItems: Boolean?)

    /**
     * By default there is no conversation cache: reads return null, and writes and invalidation do
     * nothing.
     */
    fun readConversation(scope: String, key: String): String? = null

    fun writeConversation(scope: String, key: String, payload: String) = Unit

    fun invalidateConversations(scope: String) = Unit
}

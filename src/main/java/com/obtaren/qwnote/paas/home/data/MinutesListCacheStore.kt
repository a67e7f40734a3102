/*
 * Storage contract for cached list payloads, addressed by a scope string from currentScope plus a
 * query; update rewrites payloads across a whole scope.
 */
package com.obtaren.qwnote.paas.home.data

import com.obtaren.qwnote.paas.home.model.MinutesListQuery

internal interface MinutesListCacheStore {
    fun currentScope(): String
    fun read(scope: String, query: MinutesListQuery): String?
    fun write(scope: String, query: MinutesListQuery, payload: String)
    fun update(scope: String, transform: (String) -> String?)
    fun remove(scope: String, query: MinutesListQuery)
    fun clear(scope: String)
}

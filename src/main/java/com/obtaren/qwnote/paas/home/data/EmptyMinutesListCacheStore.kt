/*
 * A MinutesListCacheStore that keeps nothing: read always returns null, and write, update, remove
 * and clear do nothing, all under the fixed scope "empty".
 */
package com.obtaren.qwnote.paas.home.data

import com.obtaren.qwnote.paas.home.model.MinutesListQuery

internal object EmptyMinutesListCacheStore : MinutesListCacheStore {
    override fun currentScope(): String = "empty"

    override fun read(scope: String, query: MinutesListQuery): String? = null

    override fun write(scope: String, query: MinutesListQuery, payload: String) = Unit

    override fun update(scope: String, transform: (String) -> String?) = Unit

    override fun remove(scope: String, query: MinutesListQuery) = Unit

    override fun clear(scope: String) = Unit
}

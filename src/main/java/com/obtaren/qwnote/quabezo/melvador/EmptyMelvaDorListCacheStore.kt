/*
 * Implements MelvaDorListCacheStore without storing anything, so every list read misses.
 */
package com.obtaren.qwnote.quabezo.melvador

/**
 * 不缓存列表的空实现：读取返回 null，写入和删除不做任何事。
 */
object EmptyMelvaDorListCacheStore : MelvaDorListCacheStore {
    /**
     * Returns a fixed scope string, which read, write and remove ignore.
     */
    override fun currentScope(): String = "empty"

    override fun read(scope: String, pageSize: Int, excludeEmptyItems: Boolean?): String? = null

    override fun write(scope: String, pageSize: Int, excludeEmptyItems: Boolean?, payload: String) {
    }

    override fun remove(scope: String, pageSize: Int, excludeEmptyItems: Boolean?) {
    }
}

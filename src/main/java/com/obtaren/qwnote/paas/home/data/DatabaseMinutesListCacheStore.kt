/*
 * Stores minutes list page payloads as strings in SQLite, one row per query key, in a database
 * named from the scope plus a fixed suffix, so each scope gets its own file. Every public method
 * holds one lock, so reads, writes and update's read-then-rewrite never interleave within this
 * instance. SQLite failures are logged under the operation name and swallowed: read then returns
 * null, and writes change nothing.
 */
package com.obtaren.qwnote.paas.home.data

import android.database.sqlite.SQLiteException
import com.alibaba.bee.DBManager
import com.alibaba.bee.DatabaseUtils
import com.alibaba.bee.SQLiteStatement
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.paas.home.model.MinutesListQuery

/**
 * Called on every currentScope call, so a new account id yields a new scope without a new store.
 */
internal class DatabaseMinutesListCacheStore(
    private val accountIdProvider: () -> String?
) : MinutesListCacheStore {

    /**
     * upsert takes no lock itself and relies on its callers holding this one.
     */
    private val lock = Any()

    override fun currentScope(): String = AccountStorageScope.key(accountIdProvider().orEmpty())

    /**
     * Returns the first matching row's payload, or null when no row matches, the payload column is
     * absent, or SQLite throws; use closes the cursor.
     */
    override fun read(scope: String, query: MinutesListQuery): String? = synchronized(lock) {
        try {
            DBManager.getInstance().query(
                "${scope}$DB_NAME_SUFFIX",
                MinutesListCacheTableEntry::class.java,
                MinutesListCacheTableEntry.getTableName(),
                DatabaseUtils.getColumnNames(MinutesListCacheTableEntry::class.java),
                WHERE_CACHE_KEY,
                arrayOf(cacheKeyOf(query)),
                null,
                SINGLE_ROW_LIMIT
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex gives -1 for a missing column, and takeIf maps that to null
                    // rather than reading column -1.
                    cursor.getColumnIndex(MinutesListCacheTableEntry.ColumnName.PAYLOAD)
                        .takeIf { it >= 0 }
                        ?.let(cursor::getString)
                } else {
                    null
                }
            }
        } catch (e: SQLiteException) {
            logError("read", e)
            null
        }
    }

    override fun write(scope: String, query: MinutesListQuery, payload: String) {
        synchronized(lock) {
            upsert(
                scope = scope,
                cacheKey = cacheKeyOf(query),
                payload = payload
            )
        }
    }

    /**
     * Passes each row's payload in the scope to transform, collects the non-null results, and
     * rewrites those rows only after the cursor has closed. A null result leaves a row untouched.
     * A blank result is dropped by upsert, so it also keeps the old payload. Example: with two
     * rows where transform returns null for the first and a string for the second, only the second
     * is rewritten, with a fresh updatedAt.
     */
    override fun update(scope: String, transform: (String) -> String?) {
        synchronized(lock) {
            try {
                val updates = mutableListOf<Pair<String, String>>()
                DBManager.getInstance().query(
                    "${scope}$DB_NAME_SUFFIX",
                    MinutesListCacheTableEntry::class.java,
                    MinutesListCacheTableEntry.getTableName(),
                    DatabaseUtils.getColumnNames(MinutesListCacheTableEntry::class.java),
                    DELETE_ALL_SELECTION,
                    emptyArray(),
                    null,
                    null
                )?.use { cursor ->
                    val cacheKeyIndex = cursor.getColumnIndexOrThrow(MinutesListCacheTableEntry.ColumnName.CACHE_KEY)
                    val payloadIndex = cursor.getColumnIndexOrThrow(MinutesListCacheTableEntry.ColumnName.PAYLOAD)
                    while (cursor.moveToNext()) {
                        transform(cursor.getString(payloadIndex))?.let { updatedPayload ->
                            updates += cursor.getString(cacheKeyIndex) to updatedPayload
                        }
                    }
                }
                updates.forEach { (cacheKey, payload) ->
                    upsert(scope = scope, cacheKey = cacheKey, payload = payload)
                }
            } catch (e: SQLiteException) {
                logError("update", e)
            }
        }
    }

    /**
     * Removes only the row for this exact query key; other pages of the same tab stay cached.
     */
    override fun remove(scope: String, query: MinutesListQuery) {
        synchronized(lock) {
            try {
                DBManager.getInstance().delete(
                    "${scope}$DB_NAME_SUFFIX",
                    MinutesListCacheTableEntry::class.java,
                    MinutesListCacheTableEntry.getTableName(),
                    WHERE_CACHE_KEY,
                    arrayOf(cacheKeyOf(query))
                )
            } catch (e: SQLiteException) {
                logError("remove", e)
            }
        }
    }

    /**
     * Empties the scope's table using the always-true selection.
     */
    override fun clear(scope: String) {
        synchronized(lock) {
            try {
                DBManager.getInstance().delete(
                    "${scope}$DB_NAME_SUFFIX",
                    MinutesListCacheTableEntry::class.java,
                    MinutesListCacheTableEntry.getTableName(),
                    DELETE_ALL_SELECTION,
                    emptyArray()
                )
            } catch (e: SQLiteException) {
                logError("clear", e)
            }
        }
    }

    /**
     * Binds a new entry, with updatedAt set to now, to the table's replace statement and executes
     * it. Blank payloads return before any database work, so neither write nor update can store
     * one.
     */
    private fun upsert(scope: String, cacheKey: String, payload: String) {
        if (payload.isBlank()) return

        var statement: SQLiteStatement? = null
        try {
            statement = DBManager.getInstance().compileStatement(
                "${scope}$DB_NAME_SUFFIX",
                MinutesListCacheTableEntry::class.java,
                DatabaseUtils.getReplaceStatement(
                    MinutesListCacheTableEntry::class.java,
                    MinutesListCacheTableEntry.getTableName()
                )
            ).also { compiledStatement ->
                MinutesListCacheTableEntry().apply {
                    this.cacheKey = cacheKey
                    this.payload = payload
                    this.updatedAt = System.currentTimeMillis()
                }.bindArgs(compiledStatement)
                compiledStatement.execute()
            }
        } catch (e: SQLiteException) {
            logError("write", e)
        } finally {
            statement?.close()
        }
    }

    /**
     * Emits a warning such as [read] followed by the exception message; the stack trace is not
     * logged.
     */
    private fun logError(operation: String, error: SQLiteException) {
        QNTrace.w(LOG_MODULE, LOG_TAG, buildString {
            append('[')
            append(operation)
            append("] ")
            append(error.message)
        })
    }

    private companion object {
        const val DB_NAME_SUFFIX = "_minutes_list_cache.db"
        const val LOG_MODULE = "MinutesList"
        const val LOG_TAG = "ListCache"
        const val WHERE_CACHE_KEY = "cacheKey=?"
        const val DELETE_ALL_SELECTION = "1"
        /**
         * Limit that read passes so that at most one row is fetched.
         */
        const val SINGLE_ROW_LIMIT = "1"

        // Length-prefixed parts keep keys of different queries from colliding.
        fun cacheKeyOf(query: MinutesListQuery): String {
            // Example: tabId all, offset x1, pageSize 20 and sources a and bc give
            // 3:all|2:x1|20|1:a|2:bc. Source order is kept, so the same ids in another order make
            // a different key.
            return buildString {
                append(query.tabId.length).append(':').append(query.tabId)
                append('|').append(query.offset.length).append(':').append(query.offset)
                append('|').append(query.pageSize)
                query.sourceConditionIds.forEach { sourceId ->
                    append('|').append(sourceId.length).append(':').append(sourceId)
                }
            }
        }
    }
}

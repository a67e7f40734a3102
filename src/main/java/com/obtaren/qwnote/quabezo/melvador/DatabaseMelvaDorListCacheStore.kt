/*
 * Stores list-page payload strings in a per-scope SQLite file named scope plus
 * "_audio_memo_list_cache.db", with one row per cache key. Page lookups build their key from the
 * page size and the exclude-empty flag, while conversation entries take a key from the caller.
 * Both kinds share the same table and payload column. Every read, write and delete holds this
 * instance's lock. SQLite failures are logged and swallowed, so a failed read returns null and a
 * failed write or delete does nothing.
 */
package com.obtaren.qwnote.quabezo.melvador

import android.database.Cursor
import android.database.sqlite.SQLiteException
import com.alibaba.bee.DBManager
import com.alibaba.bee.DatabaseUtils
import com.alibaba.bee.SQLiteStatement
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

class DatabaseMelvaDorListCacheStore(private val accountIdProvider: () -> String) : MelvaDorListCacheStore {

    /**
     * Serializes database access for this instance only; a second instance over the same scope
     * file is not serialized against this one.
     */
    private val lock: Any = Any()

    override fun read(scope: String, pageSize: Int, excludeEmptyItems: Boolean?): String? {
        // For example, pageSize 20 with a null flag gives
        // "page_size_20_exclude_empty_unspecified", and true gives
        // "page_size_20_exclude_empty_true", so a null flag is cached apart from either boolean.
        return readConversation(
            scope,
            "$PAGE_SIZE_KEY_PREFIX$pageSize" + "_$EXCLUDE_EMPTY_KEY_PREFIX" + (excludeEmptyItems ?: UNSPECIFIED)
        )
    }

    override fun write(
        scope: String,
        pageSize: Int,
        excludeEmptyItems: Boolean?,
        payload: String
    ) {
        // Uses the same key format as read, so a later read with equal arguments finds this
        // payload.
        writeConversation(
            scope,
            "$PAGE_SIZE_KEY_PREFIX$pageSize" + "_$EXCLUDE_EMPTY_KEY_PREFIX" + (excludeEmptyItems ?: UNSPECIFIED),
            payload
        )
    }

    override fun remove(scope: String, pageSize: Int, excludeEmptyItems: Boolean?) {
        synchronized(lock) {
            try {
                // Deletes only the row for this page-size and flag key; conversation rows and
                // other page sizes stay.
                DBManager.getInstance().delete(
                    scope + DB_NAME_SUFFIX,
                    MelvaDorListCacheTableEntry::class.java,
                    MelvaDorListCacheTableEntry.getTableName(),
                    WHERE_CACHE_KEY,
                    arrayOf("$PAGE_SIZE_KEY_PREFIX$pageSize" + "_$EXCLUDE_EMPTY_KEY_PREFIX" + (excludeEmptyItems ?: UNSPECIFIED))
                )
            } catch (e: SQLiteException) {
                QuabezoTraceUtils.i(LOG_TAG, "[remove] " + e.message)
            }
        }
    }

    override fun readConversation(scope: String, key: String): String? {
        synchronized(lock) {
            try {
                val cursor: Cursor? = DBManager.getInstance().query(
                    scope + DB_NAME_SUFFIX,
                    MelvaDorListCacheTableEntry::class.java,
                    MelvaDorListCacheTableEntry.getTableName(),
                    DatabaseUtils.getColumnNames(MelvaDorListCacheTableEntry::class.java),
                    WHERE_CACHE_KEY,
                    arrayOf(key),
                    null,
                    SINGLE_ROW_LIMIT
                )
                // A null cursor is treated the same as a cache miss.
                if (cursor == null) {
                    return null
                }
                cursor.use {
                    if (!it.moveToFirst()) {
                        return null
                    }
                    // The column is looked up by name; if the entry's columns lack payload, the
                    // read is a miss rather than an error.
                    val index: Int = it.getColumnIndex("payload")
                    if (index < 0) {
                        return null
                    }
                    return it.getString(index)
                }
            } catch (e: SQLiteException) {
                QuabezoTraceUtils.i(LOG_TAG, "[read] " + e.message)
                return null
            }
        }
    }

    override fun writeConversation(scope: String, key: String, payload: String) {
        synchronized(lock) {
            // Blank payloads are not stored, so they never overwrite an existing row; the check
            // runs inside the lock but before any database work.
            if (payload.isBlank()) {
                return
            }
            var statement: SQLiteStatement? = null
            try {
                statement = DBManager.getInstance().compileStatement(
                    scope + DB_NAME_SUFFIX,
                    MelvaDorListCacheTableEntry::class.java,
                    DatabaseUtils.getReplaceStatement(
                        MelvaDorListCacheTableEntry::class.java,
                        MelvaDorListCacheTableEntry.getTableName()
                    )
                )
                val entry: MelvaDorListCacheTableEntry = MelvaDorListCacheTableEntry()
                entry.cacheKey = key
                entry.payload = payload
                entry.updatedAt = System.currentTimeMillis()
                entry.bindArgs(statement)
                statement.execute()
            } catch (e: SQLiteException) {
                QuabezoTraceUtils.i(LOG_TAG, "[write] " + e.message)
            } finally {
                statement?.close()
            }
        }
    }

    override fun invalidateConversations(scope: String) {
        synchronized(lock) {
            try {
                // Drops every row whose cacheKey matches the LIKE pattern "conversation_%"; page
                // keys start with "page_size_" and are left alone.
                DBManager.getInstance().delete(
                    scope + DB_NAME_SUFFIX,
                    MelvaDorListCacheTableEntry::class.java,
                    MelvaDorListCacheTableEntry.getTableName(),
                    "cacheKey LIKE ?",
                    arrayOf("conversation_%")
                )
            } catch (e: SQLiteException) {
                QuabezoTraceUtils.i(LOG_TAG, "[invalidate] " + e.message)
            }
        }
    }

    override fun currentScope(): String {
        // Unlike the upload task store, the account id is passed through without trimming or an
        // empty check.
        return AccountStorageScope.key(this.accountIdProvider.invoke())
    }

    companion object {
        private const val LOG_TAG = "MelvaDorListCache"

        private const val WHERE_CACHE_KEY = "cacheKey=?"

        private const val SINGLE_ROW_LIMIT = "1"

        private const val DB_NAME_SUFFIX = "_audio_memo_list_cache.db"

        private const val PAGE_SIZE_KEY_PREFIX = "page_size_"

        private const val EXCLUDE_EMPTY_KEY_PREFIX = "exclude_empty_"

        private const val UNSPECIFIED = "unspecified"
    }
}

/*
 * Keeps, per device and fid, a first-sync time and a count of sync starts in a SharedPreferences
 * file scoped to the account. Each start raises the count and sets the first time only once, and
 * remove clears both keys.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.Context
import android.content.SharedPreferences
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

class QuabezoFileSyncHistory(private val preferences: SharedPreferences) {

    /**
     * The first call stores startedAtMs as firstSyncTimeMs, and later calls read that saved value
     * back while adding one to syncCount. Three starts give a count of 3 and the first start's
     * time.
     */
    fun recordSyncStarted(deviceId: String, fid: Long, startedAtMs: Long): Entry = synchronized(lock) {
        val prefix = "$deviceId:$fid"
        val firstSyncTimeMs = preferences.getLong("$prefix:firstSyncTimeMs", startedAtMs)
        val syncCount = preferences.getLong("$prefix:syncCount", 0L) + 1L
        // commit writes synchronously and reports success. A failure is only logged, and the
        // returned Entry still holds the computed values.
        val saved = preferences.edit()
            .putLong("$prefix:firstSyncTimeMs", firstSyncTimeMs)
            .putLong("$prefix:syncCount", syncCount)
            .commit()
        if (!saved) {
            QuabezoTraceUtils.i("QuabezoFileSyncHistory", "persist sync history failed fid=$fid")
        }
        Entry(firstSyncTimeMs, syncCount)
    }

    fun remove(deviceId: String, fid: Long) = synchronized(lock) {
        val prefix = "$deviceId:$fid"
        val saved = preferences.edit()
            .remove("$prefix:firstSyncTimeMs")
            .remove("$prefix:syncCount")
            .commit()
        if (!saved) {
            QuabezoTraceUtils.i("QuabezoFileSyncHistory", "remove sync history failed fid=$fid")
        }
    }

    data class Entry(
        val firstSyncTimeMs: Long,
        val syncCount: Long
    )

    companion object {
        /**
         * One lock in the companion serves every instance, so reads and writes of all account
         * histories are serialized together.
         */
        private val lock = Any()

        fun create(context: Context, accountId: String): QuabezoFileSyncHistory {
            return QuabezoFileSyncHistory(
                context.applicationContext.getSharedPreferences(
                    "quabezo_file_sync_history_${AccountStorageScope.key(accountId)}",
                    Context.MODE_PRIVATE
                )
            )
        }
    }
}

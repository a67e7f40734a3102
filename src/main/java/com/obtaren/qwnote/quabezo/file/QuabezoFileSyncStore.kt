/*
 * Stores, per account, device and partition, the highest synced fid and a JSON list of pending
 * fids in one shared SharedPreferences file. Keys start with the account scope key, so accounts
 * that share the file don't collide. Pending lists are always written filtered to positive values,
 * de-duplicated and sorted, and reads normalize them the same way.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.Context
import android.content.SharedPreferences
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONArray
import org.json.JSONException

class QuabezoFileSyncStore(
    private val preferences: SharedPreferences,
    accountId: String
) {
    private val keyPrefix = "${AccountStorageScope.key(accountId)}:"

    fun lastSyncFid(deviceId: String, partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT): Long = synchronized(lock) {
        // Returns 0 when nothing is stored for this device and partition.
        preferences.getLong(keyPrefix + "last_sync_fid_v2$deviceId${partition.preferenceSuffix}", 0L)
    }

    fun pendingSyncFids(deviceId: String, partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT): List<Long> = synchronized(lock) {
        // A missing key reads as an empty array. Non-numeric entries read as 0 and are dropped
        // along with other non-positive values, so [3,0,3,1] yields [1,3].
        val raw = preferences.getString(keyPrefix + "pending_sync_fids_$deviceId${partition.preferenceSuffix}", "[]").orEmpty()
        try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                array.optLong(index).takeIf { it > 0L }
            }.distinct().sorted()
        } catch (error: JSONException) {
            // Corrupt JSON is logged and read as no pending fids instead of throwing.
            QuabezoTraceUtils.i("QuabezoFileSyncStore", "[pendingSyncFids] parse failed deviceId=$deviceId msg=${error.message}")
            emptyList()
        }
    }

    fun updateLastSyncFid(deviceId: String, fid: Long, partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT) = synchronized(lock) {
        // The value only moves forward: storing 5 after 7 keeps 7. The nested lastSyncFid call
        // takes the same lock again, which synchronized allows.
        if (fid > lastSyncFid(deviceId, partition)) {
            preferences.edit().putLong(keyPrefix + "last_sync_fid_v2$deviceId${partition.preferenceSuffix}", fid).apply()
        }
    }

    fun updatePendingSyncFids(
        deviceId: String,
        fids: List<Long>,
        partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT
    ) = synchronized(lock) {
        val namespacedKey = keyPrefix + "pending_sync_fids_$deviceId${partition.preferenceSuffix}"
        val uniqueFids = fids.asSequence().filter { it > 0L }.distinct().sorted().toList()
        val editor = preferences.edit()
        // An empty result removes the key instead of storing [], and later reads then default to
        // an empty list.
        if (uniqueFids.isEmpty()) {
            editor.remove(namespacedKey).apply()
            return@synchronized
        }
        editor.putString(namespacedKey, JSONArray(uniqueFids).toString()).apply()
    }

    fun removePendingSyncFid(
        deviceId: String,
        fid: Long,
        partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT
    ) = synchronized(lock) {
        if (fid <= 0L) return@synchronized
        // Read, filter and write all happen in one hold of the lock, so removals through this
        // class don't interleave and lose each other's changes.
        updatePendingSyncFids(deviceId, pendingSyncFids(deviceId, partition).filter { it != fid }, partition)
    }

    companion object {
        /**
         * One lock is shared by all instances and accounts, because they all write the same
         * preferences file.
         */
        private val lock = Any()

        fun create(context: Context, accountId: String): QuabezoFileSyncStore {
            return QuabezoFileSyncStore(
                context.applicationContext.getSharedPreferences("dingminutes_quabezo_file_store", Context.MODE_PRIVATE),
                accountId
            )
        }
    }
}

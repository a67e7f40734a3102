/*
 * Stores per-account upload receipts as one JSON array in SharedPreferences. save reloads the list
 * through read, replaces any receipt with the same commandId and rewrites the list. Both methods
 * lock the preferences object, so saves don't interleave.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog

import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.rpc.LiteRpcLog

internal class PreferencesClientLogReceiptStore(
    private val preferences: SharedPreferences,
    private val environment: String
) : ClientLogReceiptStore {

    override fun read(accountId: String): List<ClientLogReceipt> = synchronized(preferences) {
        val data = preferences.getString(receiptKey(accountId), null) ?: return emptyList()
        // Unacknowledged receipts are kept however old, acknowledged ones only within seven days
        // of uploadedAtMs, and receipts with blank ids are dropped.
        try {
            val expireBefore = System.currentTimeMillis() - COMPLETED_RETENTION_MS
            (JSON.parseArray(data, ClientLogReceipt::class.java) ?: emptyList())
                .filter { receipt ->
                    receipt.commandId.isNotBlank() &&
                        receipt.logId.isNotBlank() &&
                        (!receipt.acknowledged || receipt.uploadedAtMs >= expireBefore)
                }
        } catch (exception: JSONException) {
            // Unparsable data reads as an empty list, so the next save overwrites it.
            LiteRpcLog.e(TAG, "[receipt] invalid persisted data")
            emptyList()
        }
    }

    override fun save(accountId: String, receipt: ClientLogReceipt): Boolean = synchronized(preferences) {
        val expireBefore = System.currentTimeMillis() - COMPLETED_RETENTION_MS
        val updated = read(accountId)
            .filter { item ->
                item.commandId != receipt.commandId && (!item.acknowledged || item.uploadedAtMs >= expireBefore)
            }
            .plus(receipt)
        // Returns the synchronous success flag from commit, with the new receipt appended last.
        preferences.edit().putString(receiptKey(accountId), JSON.toJSONString(updated)).commit()
    }

    private fun receiptKey(accountId: String): String {
        // Environment "test" and account "a1" give the key ["test","a1"].
        return JSON.toJSONString(listOf(environment, accountId))
    }

    private companion object {
        const val TAG = "ClientLogCollect"
        const val COMPLETED_RETENTION_MS = 7L * 24 * 60 * 60 * 1_000
    }
}

/*
 * Records which Quabezo audio memo files were already handled, as boolean flags in a private
 * SharedPreferences file. A file is recorded under its absolute path and also under its device and
 * fid. Every key carries the account's storage-scope prefix, so accounts never read each other's
 * flags. mark writes the flags; contains accepts either one.
 */
package com.obtaren.qwnote.quabezo.melvador

import android.content.Context
import android.content.SharedPreferences
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.AccountStorageScope
import java.io.File

internal class QuabezoMelvaDorFileStore(
    context: Context,
    accountId: String = currentAccountId(),
) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCE_NAME,
        Context.MODE_PRIVATE,
    )
    /**
     * Resolved once at construction, so a store keeps the account it was created for.
     */
    private val keyPrefix = "${AccountStorageScope.key(accountId)}:"

    fun contains(
        deviceId: String,
        fid: Long,
        audioPath: String,
    ): Boolean {
        // Checks the path key first; a relative path is resolved against the working directory
        // before it becomes a key.
        if (audioPath.isNotBlank() &&
            preferences.getBoolean("$keyPrefix$KEY_PATH_PREFIX${File(audioPath).absolutePath}", false)
        ) {
            return true
        }
        return deviceId.isNotBlank() &&
            fid > 0L &&
            preferences.getBoolean("${keyPrefix}$KEY_FID_PREFIX$deviceId:$fid", false)
    }

    fun mark(
        deviceId: String,
        fid: Long,
        audioPath: String,
    ) {
        if (audioPath.isBlank()) return
        val file = File(audioPath)
        // With fid 0, "/memos/123.opus" resolves to fid 123; a non-numeric file name leads to
        // writing only the path key.
        val resolvedFid = fid.takeIf { it > 0L } ?: file.nameWithoutExtension.toLongOrNull()
        preferences.edit()
            .putBoolean("$keyPrefix$KEY_PATH_PREFIX${file.absolutePath}", true)
            .also { editor ->
                if (deviceId.isNotBlank() && resolvedFid != null && resolvedFid > 0L) {
                    editor.putBoolean("${keyPrefix}$KEY_FID_PREFIX$deviceId:$resolvedFid", true)
                }
            }
            .apply()
    }

    private companion object {
        const val PREFERENCE_NAME = "dingminutes_quabezo_audio_memo_files"
        const val KEY_FID_PREFIX = "fid:"
        const val KEY_PATH_PREFIX = "path:"

        fun currentAccountId(): String = AccountService.getInstance().currentAccountId()
    }
}

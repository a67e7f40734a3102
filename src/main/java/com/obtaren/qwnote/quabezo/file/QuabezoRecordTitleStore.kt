/*
 * Keeps user-edited recording titles in private SharedPreferences, keyed by device id and file id.
 * save validates its input and writes with apply, so the write finishes in the background. title
 * reads the value back and treats a blank stored value as absent.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.Context
import com.obtaren.qwnote.iot.connection.ConnectionEnv

/**
 * Quabezo 录音标题的本地持久化仓库。
 *
 * 这里不把内容写入日志，也不改变远端文件内容。
 */
internal object QuabezoRecordTitleStore {
    /** 保存 Quabezo 录音标题，trim 后为空时忽略。 */
    fun save(deviceId: String, fid: Long, title: String) {
        val normalizedTitle = title.trim()
        // Without an application context, the call returns silently and nothing is stored.
        val context = ConnectionEnv.context() ?: return
        // A blank device id, a zero or negative fid, or a whitespace-only title is dropped before
        // any write.
        if (deviceId.isBlank() || fid <= 0 || normalizedTitle.isEmpty()) {
            return
        }
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(key(deviceId, fid), normalizedTitle)
            .apply()
    }

    /** 读取 Quabezo 录音自定义标题。 */
    fun title(deviceId: String, fid: Long): String? {
        val context = ConnectionEnv.context() ?: return null
        if (deviceId.isBlank() || fid <= 0) {
            return null
        }
        // Blank values count as unset, so the caller gets null and can fall back to a default
        // title.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            .getString(key(deviceId, fid), null)
            ?.takeIf { it.isNotBlank() }
    }

    private fun key(deviceId: String, fid: Long): String {
        // For example, device "abc" and fid 42 give the key "abc:42".
        return "$deviceId:$fid"
    }

    private const val FILE_NAME = "dingminutes_quabezo_record_titles"
}

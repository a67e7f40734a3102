/*
 * Builds the default realtime minutes title from the creation time to the minute, a space, and the
 * localized recording file name.
 */
package com.obtaren.qwnote.paas.record

import android.content.Context
import com.obtaren.qwnote.device.sdk.bundle.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 纪要模式公共帮助类。
 */
object MinutesHelper {
    /**
     * Quabezo 实时纪要的默认标题格式。
     *
     * @param context 用于读取录音文件名资源的 Context。
     * @param timestampMs 创建时间。
     * @return 标题文本。
     */
    fun buildDefaultRealtimeMinutesTitle(
        context: Context,
        timestampMs: Long = System.currentTimeMillis(),
    ): String {
        return buildDefaultRealtimeMinutesTitle(
            timestampMs = timestampMs,
            recordingFileName = context.getString(R.string.qwennote_quabezo_recording_file_name),
        )
    }

    /**
     * Takes the file name directly, so it needs no Context.
     */
    internal fun buildDefaultRealtimeMinutesTitle(
        timestampMs: Long,
        recordingFileName: String,
    ): String {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. It
        // uses the default locale and time zone, and it drops seconds.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timestampMs))
        return "$date $recordingFileName"
    }
}

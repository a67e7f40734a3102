/*
 * Sends the outcomes of audio memo ASR starts and memo generation to QNStatistics under event code
 * audio_memo. Success is encoded as 1 or 0, and the elapsed milliseconds go into timeCost as a
 * double.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.alibaba.qwen.minicore.statistics.QNStatistics
import com.obtaren.qwnote.quabezo.QuabezoDeviceType

internal object MelvaDorStatistics : MelvaDorStatisticsReporter {
    override fun reportAsrStart(
        success: Boolean,
        durationMs: Long,
        errorCode: String,
        deviceType: QuabezoDeviceType
    ) {
        // errorCode is sent empty on success, and the device type is sent as its enum name.
        QNStatistics.commit(
            module = "audio_memo",
            point = "start_audio_memo",
            dimens = mapOf(
                "success" to if (success) "1" else "0",
                "errorCode" to if (success) "" else errorCode,
                "quabezoDeviceType" to deviceType.name
            ),
            measures = mapOf("timeCost" to durationMs.toDouble())
        )
    }

    override fun reportGeneration(
        audioType: String,
        success: Boolean,
        errorCode: String,
        durationMs: Long
    ) {
        // Unlike reportAsrStart, errorCode is sent unchanged whether or not the generation
        // succeeded.
        QNStatistics.commit(
            module = "audio_memo",
            point = "generate_audio_memo",
            dimens = mapOf(
                "audioType" to audioType,
                "success" to if (success) "1" else "0",
                "errorCode" to errorCode
            ),
            measures = mapOf("timeCost" to durationMs.toDouble())
        )
    }

}

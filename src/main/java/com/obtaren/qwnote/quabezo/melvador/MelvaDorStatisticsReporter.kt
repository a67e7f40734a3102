/*
 * Reports the outcome and elapsed milliseconds of starting ASR and of generating a memo;
 * implemented by MelvaDorStatistics.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.QuabezoDeviceType

internal interface MelvaDorStatisticsReporter {
    fun reportAsrStart(
        success: Boolean,
        durationMs: Long,
        errorCode: String,
        deviceType: QuabezoDeviceType
    )

    fun reportGeneration(
        audioType: String,
        success: Boolean,
        errorCode: String,
        durationMs: Long
    )
}

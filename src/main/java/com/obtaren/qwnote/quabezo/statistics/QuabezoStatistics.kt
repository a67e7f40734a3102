/*
 * Reports single-point statistics events through QNStatistics. Success and failure wrappers feed
 * one private method that builds the dimension and measure maps.
 */
package com.obtaren.qwnote.quabezo.statistics

import com.alibaba.qwen.minicore.statistics.QNStatistics
import com.obtaren.qwnote.quabezo.QuabezoDeviceType

import kotlin.jvm.JvmStatic

object QuabezoStatistics {
    private fun commitEvent(
        eventName: String,
        success: Boolean,
        duration: Long,
        errorCode: String,
        extraArg:String,
        quabezoDeviceType: QuabezoDeviceType,
    ) {
        // Dimensions are strings, so success becomes "1" or "0" and the device type is sent by
        // enum name. Duration goes as the timeCost measure, so 250 becomes 250.0.
        QNStatistics.commit(
            "common", "single_point",
            mapOf(
                "eventName" to eventName,
                "success" to if (success) "1" else "0",
                "errorCode" to errorCode,
                "extraArg" to extraArg,
                "quabezoDeviceType" to quabezoDeviceType.name
            ),
            mapOf(
                "timeCost" to duration.toDouble()
            )
        )
    }

    @JvmStatic
    fun commitFail(
        eventName: String,
        duration: Long,
        errorCode: String,
        extraArg:String,
        quabezoDeviceType: QuabezoDeviceType
    ) {
        commitEvent(eventName, false, duration, errorCode, extraArg, quabezoDeviceType)
    }

    @JvmStatic
    fun commitSuccess(eventName:String, duration: Long, extraArg:String, quabezoDeviceType: QuabezoDeviceType) {
        // Success events always carry an empty error code.
        commitEvent(eventName, true, duration, "", extraArg = extraArg, quabezoDeviceType)
    }
}

/*
 * Holds one device's update request, including its target version and whether the upgrade is
 * forced.
 */
package com.obtaren.qwnote.quabezo.ota

data class QuabezoOtaRequest(
    val deviceId: String,
    val forceUpgrade: Boolean,
    val version: String,
    val batteryCondition: Int,
    val requestedType: String,
)

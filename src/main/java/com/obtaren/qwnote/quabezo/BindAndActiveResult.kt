/*
 * Holds a device's ids, activation code, corp id, timestamp and bind target as one immutable
 * value; hardwareEdition is optional.
 */
package com.obtaren.qwnote.quabezo

data class BindAndActiveResult(
    val devId: String,
    val activeCode: String,
    val corpId: String,
    val timestamp: Long,
    val bindTargetType: Int,
    val bindTargetId: String,
    val devServId: Int,
    val hardwareEdition: String? = null
)

/*
 * Pairs a device id with a numeric fid, compared by value as a data class.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoFileIdentity(
    val deviceId: String,
    val fid: Long
)

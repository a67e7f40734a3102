/*
 * Holds device, file and account identifiers, with account type defaulting to -1.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoGenerateMinutesConfigRequest(
    val deviceId: String,
    val fid: Long,
    val fileId: String,
    val accountType: Int = -1,
    val accountId: String = ""
)

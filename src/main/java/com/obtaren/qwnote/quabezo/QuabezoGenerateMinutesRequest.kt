/*
 * Minutes-generation request for a device and file; default options add no attributes.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoGenerateMinutesRequest(
    val deviceId: String,
    val fid: Long,
    val fileId: String = "",
    val options: QuabezoGenerateMinutesOptions = QuabezoGenerateMinutesOptions(),
    val accountType: Int = -1,
    val accountId: String = ""
)

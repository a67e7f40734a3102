/*
 * Immutable value pairing a deviceId with a forceUpgrade flag and a QNTransferMode.
 */
package com.obtaren.qwnote.sdk.openapi

data class QNOtaRequest(
    val deviceId: String,
    val forceUpgrade: Boolean,
    val transferMode: QNTransferMode,
)

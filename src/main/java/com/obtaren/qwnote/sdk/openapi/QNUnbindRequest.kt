/*
 * Immutable value holding one device id, compared by value.
 */
package com.obtaren.qwnote.sdk.openapi

data class QNUnbindRequest(
    val deviceId: String,
)

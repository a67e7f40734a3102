/*
 * @JvmOverloads lets Java callers omit trailing defaults: empty set, zero timeout.
 */
package com.obtaren.qwnote.sdk.openapi

data class QNScanOptions @JvmOverloads constructor(
    val deviceTypes: Set<QNDeviceType> = emptySet(),
    val timeoutMs: Long = 0L,
)

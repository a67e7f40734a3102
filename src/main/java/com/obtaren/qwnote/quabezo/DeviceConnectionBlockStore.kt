package com.obtaren.qwnote.quabezo

/**
 * Reads and sets whether connection is blocked for a given key.
 */
internal interface DeviceConnectionBlockStore {
    fun isBlocked(key: DeviceConnectionBlockKey): Boolean

    fun setBlocked(key: DeviceConnectionBlockKey, blocked: Boolean)
}

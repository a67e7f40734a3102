/*
 * Stores bound-device data as one string. read can return null, so callers must handle that.
 */
package com.obtaren.qwnote.quabezo

internal interface BoundDevicePersistence {
    fun read(): String?
    fun write(value: String?)
}

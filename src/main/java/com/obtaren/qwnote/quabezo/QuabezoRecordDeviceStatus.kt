/*
 * Device recording states, each carrying the string used as its property value.
 */
package com.obtaren.qwnote.quabezo

enum class QuabezoRecordDeviceStatus(val propertyValue: String) {
    RECORDING("recording"),
    IDLE("idle"),
}

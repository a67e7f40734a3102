/*
 * Device details such as serial number, MAC and signal strength, plus a derived bound flag.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoDevice(
    val sn: String,
    val name: String,
    val type: QuabezoDeviceType,
    val devId: String,
    val mac: String,
    val rssi: Int,
) {
    /**
     * Recomputed from devId through QuabezoIds on every read. Because it is declared in the class
     * body, equals, hashCode and copy ignore it.
     */
    val isBound: Boolean
        get() = QuabezoIds.isBound(devId)
}

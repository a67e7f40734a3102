/*
 * Fun-interface callback that receives a QuabezoDeviceConnection when a connection changes.
 */
package com.obtaren.qwnote.quabezo

fun interface QuabezoDeviceConnectionListener {
    fun onDeviceConnectionChanged(connection: QuabezoDeviceConnection)
}

/*
 * Optional audio diagnostics hooks; each has an empty default, so implementers override only what
 * they need.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoAudioDiagnosticsListener {
    fun onBleInput(data: ByteArray) {}

    fun onNativePcm(data: ByteArray, size: Int, header: String?) {}

    fun onNativeAudioLog(message: String) {}

    fun onStreamPacket(message: String) {}
}

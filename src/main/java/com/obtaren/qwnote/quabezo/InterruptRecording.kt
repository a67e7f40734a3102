/*
 * A function object that asks the device file service to interrupt for recording when invoked.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.file.QuabezoDeviceFileService

internal class InterruptRecording(private val service: QuabezoDeviceFileService) : () -> Unit {
    override fun invoke() {
        service.interruptForRecording()
    }
}

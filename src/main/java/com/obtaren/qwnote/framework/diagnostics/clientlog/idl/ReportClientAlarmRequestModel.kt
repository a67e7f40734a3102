/*
 * Request for reporting a client alarm, carrying the user, device, version, network type, the
 * nested error, a client report id and channel-fallback details. decode writes each indexed value
 * to its field.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl

import app.codec.Decodable
import app.codec.FieldIndex

internal class ReportClientAlarmRequestModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var uid: String? = null

    @JvmField
    @FieldIndex(2)
    var device: String = ""

    @JvmField
    @FieldIndex(3)
    var version: String = ""

    @JvmField
    @FieldIndex(4)
    var network: String = "unknown"

    @JvmField
    @FieldIndex(5)
    var error: ClientAlarmErrorModel = ClientAlarmErrorModel()

    @JvmField
    @FieldIndex(6)
    var clientReportId: String = ""

    @JvmField
    @FieldIndex(7)
    var channelFallback: Boolean = false

    @JvmField
    @FieldIndex(8)
    var lwpFailReason: String? = null

    @JvmField
    @FieldIndex(9)
    var phoneNumber: String? = null

    override fun decode(index: Int, value: Any?) {
        // Indexes 2 to 7 cast to non-null types and need a present value. Only uid, lwpFailReason
        // and phoneNumber accept null.
        when (index) {
            1 -> uid = value as String?
            2 -> device = value as String
            3 -> version = value as String
            4 -> network = value as String
            // The cast requires index 5 to arrive as a ClientAlarmErrorModel instance.
            5 -> error = value as ClientAlarmErrorModel
            6 -> clientReportId = value as String
            7 -> channelFallback = value as Boolean
            8 -> lwpFailReason = value as String?
            9 -> phoneNumber = value as String?
        }
    }
}

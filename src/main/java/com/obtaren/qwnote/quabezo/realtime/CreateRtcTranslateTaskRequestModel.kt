/*
 * Holds the request fields for creating a realtime translation task. Fields 1 to 6 carry
 * FieldIndex numbers, reuseExisting (default true) and hardwareEdition carry none, and decode
 * ignores every value passed to it.
 */
package com.obtaren.qwnote.quabezo.realtime

import app.codec.Decodable
import app.codec.FieldIndex

class CreateRtcTranslateTaskRequestModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var accountType: Int? = null

    @JvmField
    @FieldIndex(2)
    var accountId: String? = null

    @JvmField
    @FieldIndex(3)
    var requestId: String? = null

    @JvmField
    @FieldIndex(4)
    var deviceId: Long? = null

    @JvmField
    @FieldIndex(5)
    var attributes: Map<String, String>? = null

    @JvmField
    @FieldIndex(6)
    var deviceSpecAttributes: Map<String, String>? = null

    @JvmField
    var reuseExisting: Boolean = true

    @JvmField
    var hardwareEdition: String? = null

    override fun decode(index: Int, value: Any?) = Unit
}

/*
 * One IoT message: command code, optional parsed JSON body, raw text.
 */
package com.obtaren.qwnote.quabezo

import org.json.JSONObject

data class IotMessage(
    val cmd: Int,
    val body: JSONObject?,
    val raw: String?,
)

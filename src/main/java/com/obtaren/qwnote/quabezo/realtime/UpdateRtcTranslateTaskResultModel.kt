/*
 * Keeps no fields, and decode ignores every index and value it receives.
 */
package com.obtaren.qwnote.quabezo.realtime

import app.codec.Decodable

class UpdateRtcTranslateTaskResultModel : Decodable {
    override fun decode(index: Int, value: Any?) {
    }
}

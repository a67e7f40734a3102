/*
 * Writes device log lines through QuabezoTraceUtils: the builder forms append the message to the
 * given prefix before logging it under the tag.
 */
package quabezo.internal

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

object QuabezoLogger {
    fun appendAndLog(builder: StringBuilder, msg: String?, tag: String) {
        QuabezoTraceUtils.i(tag, builder.append(msg).toString())
    }

    fun warn(builder: StringBuilder, msg: String?, tag: String) {
        QuabezoTraceUtils.w(tag, builder.append(msg).toString())
    }

    fun logError(builder: StringBuilder, msg: String?, tag: String) {
        QuabezoTraceUtils.e(tag, builder.append(msg).toString())
    }

    fun error(msg: String, tag: String) {
        QuabezoTraceUtils.e(tag, msg)
    }
}

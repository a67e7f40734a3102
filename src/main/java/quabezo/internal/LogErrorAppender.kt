/*
 * Appends the session's serial number, then the code between its label and the message label.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoSessionImpl

object LogErrorAppender {
    fun appendError(session: QuabezoSessionImpl, builder: StringBuilder, codeLabel: String, code: String?, msgLabel: String): StringBuilder =
        builder.append(session.sn).append(codeLabel).append(code).append(msgLabel)
}

/*
 * Passes a bound session's connect result through unchanged. On failure it only adds a log line
 * with the session's sn, and unlike the other bind callbacks it does not discard the session.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import quabezo.internal.QuabezoLogger

internal class ConnectBoundSessionCallback(
  private val session: QuabezoSessionImpl,
  private val callback: Callback<QuabezoSession>,
) : Callback<QuabezoSession> {
  override fun onSuccess(t: QuabezoSession) {
    callback.onSuccess(t)
  }

  override fun onException(code: String, msg: String) {
    QuabezoLogger.appendAndLog(
      StringBuilder("[bind] fail(rebuild 4G) sn=${session.sn} code=$code msg="),
      msg,
      "QuabezoImpl",
    )
    callback.onException(code, msg)
  }
}

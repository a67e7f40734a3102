/*
 * Final step of a bind. When the Unit-typed connect succeeds, it traces the sn and deviceId and
 * hands the session itself to the caller. On failure it logs, discards the session by its own sn
 * and forwards the error.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import quabezo.internal.QuabezoLogger

internal class ConnectBoundSessionConnectCallback(
  private val session: QuabezoSessionImpl,
  private val callback: Callback<QuabezoSession>,
  private val impl: QuabezoImpl,
) : Callback<Unit> {
  override fun onSuccess(t: Unit) {
    QuabezoTraceUtils.i(
      "QuabezoImpl",
      "[bind] success sn=${session.sn} deviceId=${session.deviceId}",
    )
    callback.onSuccess(session)
  }

  override fun onException(code: String, msg: String) {
    QuabezoLogger.appendAndLog(
      StringBuilder("[bind] fail(connect) sn=${session.sn} code=$code msg="),
      msg,
      "QuabezoImpl",
    )
    impl.discard(session, session.sn)
    callback.onException(code, msg)
  }
}

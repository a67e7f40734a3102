/*
 * Continues a bind once the unbound device has been activated. Success triggers a bound-device
 * refresh, and QuabezoImpl then connects the session using the refreshed list. If either activation
 * or the refresh fails, it logs which stage failed, discards the session for this sn and forwards
 * the code and message to the caller.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import quabezo.internal.QuabezoLogger

internal class BindUnboundCallback(
  private val impl: QuabezoImpl,
  private val session: QuabezoSessionImpl,
  private val callback: Callback<QuabezoSession>,
  private val sn: String,
) : Callback<Unit> {
  override fun onSuccess(t: Unit) {
    impl.queryBoundDevicesAndReconcile(
      "bind success",
      object : Callback<List<BoundDevice>> {
        override fun onSuccess(refreshDevices: List<BoundDevice>) {
          impl.connectBoundSessionAfterRefresh(session, refreshDevices, callback)
        }
        override fun onException(code: String, msg: String) {
          QuabezoLogger.appendAndLog(
            StringBuilder("[bind] fail(refresh) sn=$sn code=$code msg="),
            msg,
            "QuabezoImpl",
          )
          impl.discard(session, sn)
          callback.onException(code, msg)
        }
      },
    )
  }

  /**
   * This is the activation step itself failing, so no refresh is attempted.
   */
  override fun onException(code: String, msg: String) {
    QuabezoLogger.appendAndLog(
      StringBuilder("[bind] fail(activate) sn=$sn code=$code msg="),
      msg,
      "QuabezoImpl",
    )
    impl.discard(session, sn)
    callback.onException(code, msg)
  }
}

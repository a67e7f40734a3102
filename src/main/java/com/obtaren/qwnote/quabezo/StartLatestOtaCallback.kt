/*
 * Turns a latest-version lookup into an OTA start. A null version fails at once with code 2009.
 * Otherwise QuabezoImpl.startOtaInternal runs with a request built from the stored deviceId, the
 * force flag and extra. Errors from the lookup and from the start both reach the OTA callback's
 * onFailed.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.ota.QuabezoOtaCallback
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaRequest
import com.obtaren.qwnote.iot.callback.Callback
import kotlin.Unit

/** 查询到最新固件版本后发起 OTA；没有新版本时直接回调失败。 */
internal class StartLatestOtaCallback(
  private val callback: QuabezoOtaCallback,
  private val deviceId: String,
  private val forceUpgrade: Boolean,
  private val extra: String,
  private val impl: QuabezoImpl,
) : Callback<String?> {
  override fun onSuccess(latestVersion: String?) {
    if (latestVersion == null) {
      callback.onFailed(QuabezoErrors.ERROR_OTA_ALREADY_LATEST, "device firmware is already up to date")
      return
    }
    impl.startOtaInternal(
      QuabezoOtaRequest(
        deviceId,
        forceUpgrade,
        latestVersion,
        30,
        extra,
      ),
      null,
      object : Callback<Unit> {
        // Success adds nothing here, and only start errors are mapped to onFailed.
        override fun onSuccess(t: Unit) {}

        override fun onException(code: String, msg: String) {
          callback.onFailed(code, msg)
        }
      },
      callback,
    )
  }

  override fun onException(code: String, msg: String) {
    callback.onFailed(code, msg)
  }
}

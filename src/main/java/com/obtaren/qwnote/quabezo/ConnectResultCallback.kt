/*
 * Wraps the callback of a connect attempt. It closes the stat operation with the outcome. On
 * failure it also raises a client alarm, tells every registered state listener which device failed
 * and then forwards the error. Listeners get the bound device's type, or OTHER when no bound
 * device was given.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.base.utils.QNStatOperation
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmCode
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.iot.callback.Callback

internal class ConnectResultCallback(
  private val operation: QNStatOperation,
  private val callback: Callback<QuabezoSession>,
  private val trigger: QuabezoConnectTrigger,
  private val impl: QuabezoImpl,
  private val deviceId: String,
  private val phoneDeviceId: String,
  private val device: BoundDevice?,
) : Callback<QuabezoSession> {
  override fun onSuccess(t: QuabezoSession) {
    operation.finish(success = true)
    callback.onSuccess(t)
  }

  override fun onException(code: String, msg: String) {
    operation.finish(success = false, errorCode = code)
    // Codes 1004, 1005 and 1006 skip the alarm. For example, code 1005 still finishes the
    // operation and notifies listeners but reports no alarm.
    val shouldAlarm = code != QuabezoErrors.ERROR_DEVICE_CONNECTION_CANCELLED && code != QuabezoErrors.ERROR_DEVICE_AUTO_CONNECT_SKIPPED && code != QuabezoErrors.ERROR_DEVICE_CONNECTION_BLOCKED
    if (shouldAlarm) {
      QNAlarmManager.report(
        QNAlarmCode.DEVICE_CONNECT_FAILED,
        mapOf("stage" to "connect", "errorCode" to code, "trigger" to trigger.name),
      )
    }
    impl.stateListeners.forEach {
      // 遍历期间监听器可能已被移除，回调前再确认仍在注册中
      if (impl.stateListeners.contains(it)) {
        it.onConnectFailed(
          deviceId,
          phoneDeviceId,
          device?.type ?: QuabezoDeviceType.OTHER,
          code,
          msg,
        )
      }
    }
    callback.onException(code, msg)
  }
}

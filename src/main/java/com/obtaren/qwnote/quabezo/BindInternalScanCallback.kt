/*
 * Scan callback used while binding one device by sn. Each found device is checked against the
 * bound-ID set. A device that is already bound is rejected with code 1002. Any other device is
 * handed to QuabezoImpl.bindUnboundDevice with the original request and callback. Scan errors pass
 * straight through to the caller.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.BleDevice
import com.obtaren.qwnote.iot.bluetooth.ScanCallback
import com.obtaren.qwnote.iot.callback.Callback
import quabezo.internal.QuabezoLogger

internal class BindInternalScanCallback(
  private val sn: String,
  private val callback: Callback<QuabezoSession>,
  private val impl: QuabezoImpl,
  private val request: BindRequest,
) : ScanCallback {
  override fun onDeviceFound(device: BleDevice) {
    if (QuabezoIds.isBound(device.devId)) {
      QuabezoLogger.appendAndLog(StringBuilder("[bind] reject: already bound sn="), sn, "QuabezoImpl")
      callback.onException(QuabezoErrors.ERROR_DEVICE_ALREADY_BOUND, "device already bound")
      return
    }
    impl.bindUnboundDevice(request, device, callback)
  }

  override fun onError(code: String, msg: String) {
    callback.onException(code, msg)
  }
}

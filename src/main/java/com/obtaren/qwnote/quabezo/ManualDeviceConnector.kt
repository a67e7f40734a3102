/*
 * Turns a bound device and a callback into a QuabezoImpl connect call using the device's devId. The
 * call is always tagged as a manual trigger.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback

internal class ManualDeviceConnector(
  private val impl: QuabezoImpl,
) : (BoundDevice, Callback<QuabezoSession>) -> Unit {
  override fun invoke(device: BoundDevice, callback: Callback<QuabezoSession>) {
    impl.connect(device.devId, QuabezoConnectTrigger.MANUAL, callback)
  }
}

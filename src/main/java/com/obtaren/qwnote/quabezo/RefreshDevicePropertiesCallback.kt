/*
 * Turns a bound-device list result into a Unit callback, discarding the list on success and
 * forwarding failures as they are.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import kotlin.Unit

internal class RefreshDevicePropertiesCallback(private val callback: Callback<Unit>) :
  Callback<List<BoundDevice>> {
  override fun onSuccess(t: List<BoundDevice>) = callback.onSuccess(Unit)

  override fun onException(code: String, msg: String) = callback.onException(code, msg)
}

/*
 * Adapts a bound-device list callback to a Unit callback, dropping the list on success and passing
 * failures through unchanged.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import kotlin.Unit

internal class RefreshBoundDevicesCallback(private val callback: Callback<Unit>) :
  Callback<List<BoundDevice>> {
  override fun onSuccess(t: List<BoundDevice>) = callback.onSuccess(Unit)

  override fun onException(code: String, msg: String) = callback.onException(code, msg)
}

/*
 * Handles a bound-device list query by discarding the list on success and only writing a trace
 * line on failure.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class ActivateAccountCallback : Callback<List<BoundDevice>> {
  override fun onSuccess(t: List<BoundDevice>) {}

  override fun onException(code: String, msg: String) {
    QuabezoTraceUtils.i("QuabezoImpl", "[init] queryBoundDeviceList failed code=$code msg=$msg")
  }
}

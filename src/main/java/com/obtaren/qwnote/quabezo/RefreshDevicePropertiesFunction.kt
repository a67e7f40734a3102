/*
 * Function object that forwards each call to
 * QuabezoImpl.refreshDevicePropertiesAfterProtocolConnected through Kotlin interface delegation.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback

internal class RefreshDevicePropertiesFunction(
  private val receiver: QuabezoImpl,
) : (Callback<Unit>) -> Unit by receiver::refreshDevicePropertiesAfterProtocolConnected

/*
 * Function value that passes each connection change to QuabezoImpl.notifyDeviceConnectionChanged.
 */
package com.obtaren.qwnote.quabezo

internal class NotifyConnectionChangedFunction(
  private val receiver: QuabezoImpl,
) : (QuabezoDeviceConnection) -> Unit by receiver::notifyDeviceConnectionChanged

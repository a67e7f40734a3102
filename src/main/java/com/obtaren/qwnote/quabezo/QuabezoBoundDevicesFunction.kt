/*
 * Exposes QuabezoImpl's getBoundDevicesSync result as a no-argument function.
 */
package com.obtaren.qwnote.quabezo

internal class QuabezoBoundDevicesFunction(
  private val impl: QuabezoImpl,
) : () -> Any {
  override fun invoke() = impl.getBoundDevicesSync()
}

/*
 * Exposes QuabezoImpl's activeSession as a no-argument function, read afresh on each call.
 */
package com.obtaren.qwnote.quabezo

internal class QuabezoDeviceProvider(
  private val impl: QuabezoImpl,
) : () -> QuabezoSessionImpl? {
  override fun invoke() = impl.activeSession
}

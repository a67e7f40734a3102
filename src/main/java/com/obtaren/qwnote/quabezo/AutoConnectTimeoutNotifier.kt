/*
 * Tells every registered auto-connect timeout listener, in list order, that no device was found.
 */
package com.obtaren.qwnote.quabezo

internal class AutoConnectTimeoutNotifier(
  private val impl: QuabezoImpl,
) : () -> Unit {
  override fun invoke() {
    impl.autoConnectTimeoutListeners.forEach { it.onAutoConnectDeviceNotFound() }
  }
}

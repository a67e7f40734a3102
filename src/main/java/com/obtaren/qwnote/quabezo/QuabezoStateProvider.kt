/*
 * Exposes QuabezoImpl's currentAccountId as a no-argument function, read afresh on each call.
 */
package com.obtaren.qwnote.quabezo

internal class QuabezoStateProvider(
  private val impl: QuabezoImpl,
) : () -> String? {
  override fun invoke() = impl.currentAccountId
}

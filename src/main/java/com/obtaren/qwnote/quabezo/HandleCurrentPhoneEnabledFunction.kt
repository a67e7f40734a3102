/*
 * Function value that forwards each String argument to QuabezoImpl.handleCurrentPhoneEnabled.
 */
package com.obtaren.qwnote.quabezo

internal class HandleCurrentPhoneEnabledFunction(
  private val receiver: QuabezoImpl,
) : (String) -> Unit by receiver::handleCurrentPhoneEnabled

/*
 * Function value that delegates each String argument to QuabezoImpl.handleTakeoverRequested.
 */
package com.obtaren.qwnote.quabezo

internal class HandleTakeoverFunction(
  private val receiver: QuabezoImpl,
) : (String) -> Unit by receiver::handleTakeoverRequested

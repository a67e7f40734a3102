/*
 * Adapts a String result to a Unit callback. The resolved secret itself is dropped, and failures
 * pass through unchanged.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import kotlin.Unit

internal class ResolveFileEncryptionSecretCallback(private val callback: Callback<Unit>) :
  Callback<String> {
  override fun onSuccess(t: String) = callback.onSuccess(Unit)

  override fun onException(code: String, msg: String) = callback.onException(code, msg)
}

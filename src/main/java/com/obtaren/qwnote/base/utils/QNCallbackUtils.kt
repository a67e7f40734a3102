/*
 * Null-tolerant helpers for completing a QNCallback, either directly or through an executor. Every
 * overload funnels into runOnExecutor, and a null callback means nothing is invoked.
 */
package com.obtaren.qwnote.base.utils

import java.util.concurrent.Executor

object QNCallbackUtils {

  /**
   * A null executor runs the action synchronously on the caller's thread. Otherwise the action is
   * posted, and this call returns before it runs.
   */
  private fun runOnExecutor(executor: Executor?, action: () -> Unit) {
    if (executor == null) {
      action()
    } else {
      executor.execute { action() }
    }
  }

  @JvmStatic
  fun <T> onFail(callback: QNCallback<T>?, error: QNError) =
      onFail(null, callback, error)

  /**
   * Wraps the code and reason into a QNError and delivers it on the caller's thread.
   */
  @JvmStatic
  fun <T> onFail(callback: QNCallback<T>?, code: String, reason: String) =
      onFail(null, callback, QNError(code, reason))

  @JvmStatic
  fun <T> onFail(executor: Executor?, callback: QNCallback<T>?, error: QNError) =
      runOnExecutor(executor) { callback?.onException(error) }

  @JvmStatic
  fun <T> onFail(executor: Executor?, callback: QNCallback<T>?, code: String, reason: String) =
      onFail(executor, callback, QNError(code, reason))

  /**
   * Delivers the result synchronously because no executor is given.
   */
  @JvmStatic
  fun <T> onSuccess(callback: QNCallback<T>?, result: T) =
      onSuccess(null, callback, result)

  @JvmStatic
  fun <T> onSuccess(executor: Executor?, callback: QNCallback<T>?, result: T) =
      runOnExecutor(executor) { callback?.onSuccess(result) }
}

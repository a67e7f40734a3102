/*
 * OTA progress callback whose hooks all default to doing nothing.
 */
package com.obtaren.qwnote.quabezo.ota

abstract class QuabezoOtaCallback {
    open fun onStart() {}

    open fun onProgress(percent: Int) {}

    open fun onSuccess() {}

    open fun onFailed(code: String, message: String) {}
}

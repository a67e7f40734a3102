/*
 * Gives empty callbacks for an update's start, failure and completion, so a subclass overrides
 * only the ones it needs.
 */
package com.obtaren.qwnote.quabezo.ota

open class QuabezoOtaObserver {
    open fun onStarted(deviceId: String) {
    }

    open fun onFailed(deviceId: String, code: String, message: String) {
    }

    open fun onCompleted(deviceId: String) {
    }
}

/*
 * Bridges the public QNCallback and the internal Callback. adapt sends both outcomes through
 * dispatchDeviceCallback before they reach the SDK callback. map converts a success value with
 * transform and forwards errors unchanged. If transform throws, the target's onSuccess is never
 * called.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.sdk.openapi.QNCallback

/** 将 SDK 回调适配为内部 quabezo 回调契约。 */
internal fun <T> QNCallback<T>.adapt(): Callback<T> =
    object : Callback<T> {
        override fun onException(code: String, msg: String) {
            dispatchDeviceCallback { this@adapt.onException(code, msg) }
        }

        override fun onSuccess(t: T) {
            dispatchDeviceCallback { this@adapt.onSuccess(t) }
        }
    }

/** 映射 quabezo 回调结果。 */
internal fun <T, R> Callback<R>.map(transform: (T) -> R): Callback<T> =
    object : Callback<T> {
        override fun onException(code: String, msg: String) = this@map.onException(code, msg)
        override fun onSuccess(t: T) = this@map.onSuccess(transform(t))
    }

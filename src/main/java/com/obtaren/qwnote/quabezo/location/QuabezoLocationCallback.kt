/*
 * Reports a location request's single outcome: a location, or an error code and message.
 */
package com.obtaren.qwnote.quabezo.location

internal interface QuabezoLocationCallback {
    fun onSuccess(location: QuabezoLocation)
    fun onFailure(code: String, message: String)
}

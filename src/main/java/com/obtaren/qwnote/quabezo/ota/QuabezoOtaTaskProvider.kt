/*
 * Contract that asynchronously turns an OTA request into an upgrade package.
 */
package com.obtaren.qwnote.quabezo.ota

import com.obtaren.qwnote.quabezo.QuabezoOtaUpgradePackage
import com.obtaren.qwnote.iot.callback.Callback

fun interface QuabezoOtaTaskProvider {
    fun create(request: QuabezoOtaRequest, callback: Callback<QuabezoOtaUpgradePackage>)
}

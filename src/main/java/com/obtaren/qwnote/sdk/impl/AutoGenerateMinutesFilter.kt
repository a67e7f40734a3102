/*
 * Returns true only when auto_generate_minutes is exactly "1". A missing key gives false.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.quabezo.QuabezoDeviceSetting

internal object AutoGenerateMinutesFilter : (Map<String, String>) -> Boolean {
    override fun invoke(map: Map<String, String>): Boolean = map[QuabezoDeviceSetting.AUTO_GENERATE_MINUTES] == "1"
}

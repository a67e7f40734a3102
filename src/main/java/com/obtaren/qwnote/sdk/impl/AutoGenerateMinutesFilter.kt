/*
 * Returns true only when auto_generate_minutes is exactly "1". A missing key gives false.
 */
package com.obtaren.qwnote.sdk.impl

internal object AutoGenerateMinutesFilter : (Map<String, String>) -> Boolean {
    override fun invoke(map: Map<String, String>): Boolean = map["auto_generate_minutes"] == "1"
}

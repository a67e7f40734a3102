/*
 * Carries one update event as a map whose values may be null.
 */
package com.obtaren.qwnote.quabezo.ota

data class QuabezoOtaEvent(
    val data: Map<String, Any?>,
)

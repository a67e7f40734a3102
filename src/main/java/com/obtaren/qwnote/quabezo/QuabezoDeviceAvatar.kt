/*
 * Pairs an avatar type label with a URL string.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoDeviceAvatar(
    val type: String,
    val url: String
)

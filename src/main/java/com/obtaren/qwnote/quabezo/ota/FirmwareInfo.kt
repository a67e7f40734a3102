/*
 * Result of a firmware query: whether to upgrade, the current version and a transfer offset.
 */
package com.obtaren.qwnote.quabezo.ota

data class FirmwareInfo(
    val upgrade: Boolean,
    val curVersion: String,
    val offset: Int,
)

package com.obtaren.qwnote.quabezo.ota

/**
 * OTA upgrade state together with its raw data.
 */
data class QuabezoOtaSnapshot(
    val isUpgrading: Boolean,
    val data: Map<String, Any>,
)

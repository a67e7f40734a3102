/*
 * Holds the task ID and download URL of one OTA upgrade package.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoOtaUpgradePackage(
    val taskId: String,
    val downloadUrl: String,
)

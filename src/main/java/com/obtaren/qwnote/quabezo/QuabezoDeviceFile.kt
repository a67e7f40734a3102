/*
 * One device file identified by fid, with its duration in seconds and sync flags. The incognito,
 * encryption and cancel flags default to false.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoDeviceFile(
    val fid: Long,
    val durationSec: Long,
    val hasSynced: Boolean,
    val isIncognitoMode: Boolean = false,
    val isEncrypt: Boolean = false,
    val syncCancelled: Boolean = false,
)

/*
 * Mutable holder for one recording status snapshot, each field defaulting to empty, zero or false.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoRecordingStatus(
    var audioStatus: String = "",
    var fid: String = "",
    var durationMs: Int = 0,
    var action: String = "",
    var incognitoMode: Boolean = false,
    var incognitoTranscriptRetained: Boolean = false,
)

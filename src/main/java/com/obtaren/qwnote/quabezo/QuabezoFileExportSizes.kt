/*
 * Optional byte sizes of the MP3 and WAV exports, each defaulting to null.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoFileExportSizes(
    val mp3Bytes: Long? = null,
    val wavBytes: Long? = null
)

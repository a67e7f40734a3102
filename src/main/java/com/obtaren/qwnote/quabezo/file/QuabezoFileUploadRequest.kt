/*
 * Names the file entry and the storage for one upload; the content type defaults to audio/ogg.
 */
package com.obtaren.qwnote.quabezo.file

data class QuabezoFileUploadRequest(
    val entry: QuabezoFileEntry,
    val storage: QuabezoFileUploadStorage,
    val contentType: String = "audio/ogg",
    val requestId: String = ""
)

/*
 * A closed set of cloud file changes: newly created files, a file's info update, or a minutes
 * update carrying its URL and transcription state.
 */
package com.obtaren.qwnote.quabezo

sealed class CloudFileChangeEvent {

    data class Created(
        val files: List<QuabezoFileIdentity>,
    ) : CloudFileChangeEvent()

    data class FileInfoChanged(
        val file: QuabezoFileIdentity,
        val fileId: String = "",
    ) : CloudFileChangeEvent()

    data class MinutesInfoChanged(
        val file: QuabezoFileIdentity,
        val fileId: String,
        val minutesUrl: String,
        val state: CloudFileTranscriptionState,
    ) : CloudFileChangeEvent()
}

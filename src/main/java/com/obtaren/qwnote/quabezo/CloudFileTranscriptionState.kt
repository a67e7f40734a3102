/*
 * Transcription states a cloud file can report, including Unknown.
 */
package com.obtaren.qwnote.quabezo

enum class CloudFileTranscriptionState {
    Unknown,
    NotTranscribed,
    Transcribing,
    Transcribed,
    TranscriptionFailed,
}

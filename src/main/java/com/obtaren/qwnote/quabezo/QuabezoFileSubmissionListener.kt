/*
 * Notified when a file's transcription submission status changes, with the file given as a
 * QuabezoFileIdentity.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoFileSubmissionListener {
    fun onSubmissionStateChanged(file: QuabezoFileIdentity, status: QuabezoFileTranscriptionSubmitStatus)
}

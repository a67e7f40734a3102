/*
 * Upload lifecycle of a device file, reported through FileUploadObserver.
 */
package com.obtaren.qwnote.quabezo

enum class FileUploadState {
    NotUploaded,
    Uploading,
    Uploaded,
    UploadFailed,
}

/*
 * The storage choice, passed through unchanged to fileUpdater.
 */
package com.obtaren.qwnote.quabezo.file

enum class QuabezoFileUploadStorage {
    CLOUD_STORAGE,
    TEMPORARY_FOR_MINUTES,
}

/*
 * Task lifecycle states, running from PENDING through upload and processing steps.
 */
package com.obtaren.qwnote.paas.offline

enum class OfflineMinutesState {
    PENDING,
    VALIDATING_FILE,
    CREATING_UPLOAD,
    UPLOADING_FILE,
    COMPLETING_UPLOAD,
    CREATING_MINUTES,
    PROCESSING,
    COMPLETED,
    FAILED,
    CANCELED
}

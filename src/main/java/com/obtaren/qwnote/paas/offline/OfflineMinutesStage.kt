/*
 * Names each pipeline step from validation to querying, with NONE meaning no step.
 */
package com.obtaren.qwnote.paas.offline

enum class OfflineMinutesStage {
    NONE,
    FILE_VALIDATION,
    UPLOAD_AUTHORIZATION,
    UPLOAD,
    MINUTES_CREATION,
    MINUTES_QUERY
}

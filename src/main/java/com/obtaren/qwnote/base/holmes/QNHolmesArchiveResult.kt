/*
 * Archive outcome: the packaged zip with its day-aligned bounds, or a failure reason.
 */
package com.obtaren.qwnote.base.holmes

import java.io.File

sealed class QNHolmesArchiveResult {
    data class Success(
        val file: File,
        val fromTime: Long,
        val toTime: Long
    ) : QNHolmesArchiveResult()

    data class Failure(val reason: String) : QNHolmesArchiveResult()
}

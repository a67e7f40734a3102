/*
 * Function object that passes the requested range straight to QNHolmesArchive.archiveRange.
 */
package com.obtaren.qwnote.base.holmes

internal object ArchiveRangeFunction : (Long, Long) -> QNHolmesArchiveResult {
    override fun invoke(fromMillis: Long, toMillis: Long): QNHolmesArchiveResult {
        return QNHolmesArchive.archiveRange(fromMillis, toMillis)
    }
}

/*
 * Finishes a request that pushed a pending file title for a given file id. It works under the
 * session's lock so the title fields change together. On success the pending title is cleared only
 * while it is still the one that was sent. On either outcome the synced-version marker is reset to
 * -1 if it still points at this request.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class SyncPendingFileTitleCallback(
    private val session: QuabezoRealtimeMinutesSession,
    private val requestId: Long,
    private val title: String,
    private val fid: Long,
) : QNCallback<Unit> {
    override fun onSuccess(value: Unit) {
        synchronized(session) {
            // Clear the pending title only if it has not changed since this request was sent
            if (session.titleVersion == requestId && session.pendingFileTitle == title &&
                (session.pendingTitleFid == 0L || session.pendingTitleFid == fid)
            ) {
                session.pendingFileTitle = null
                session.pendingTitleFid = 0L
            }
            // A newer request that has since overwritten syncedTitleVersion keeps its marker
            // untouched.
            if (session.syncedTitleVersion == requestId) {
                session.syncedTitleVersion = -1L
            }
        }
    }

    override fun onException(error: QNError) {
        synchronized(session) {
            if (session.syncedTitleVersion == requestId) {
                session.syncedTitleVersion = -1L
            }
        }
        QuabezoTraceUtils.i(
            "QuabezoRealtimeMinutes",
            "[updateFileTitle] failed fid=$fid code=${error.code} msg=${error.reason}",
        )
    }
}

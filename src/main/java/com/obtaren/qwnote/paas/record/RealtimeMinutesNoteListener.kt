/*
 * Reports note updates for a session: the full-list callback is required, while the single-note
 * callback does nothing by default.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesNoteListener {
    fun onNoteChanged(
        session: RealtimeMinutesSession,
        note: RealtimeMinutesMark
    ) {}

    fun onNoteListChanged(
        session: RealtimeMinutesSession,
        notes: List<RealtimeMinutesMark>,
    )
}

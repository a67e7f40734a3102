/*
 * Receives the session and its new title whenever it reports a title change.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesTitleListener {
    fun onTitleChanged(session: RealtimeMinutesSession, title: String)
}

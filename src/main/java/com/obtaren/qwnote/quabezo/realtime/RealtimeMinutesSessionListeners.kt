/*
 * The listener lists of a realtime minutes session and their add/remove members, shared by the
 * device-bound and the 4G-bound session. Copy-on-write lists let listeners add or remove
 * themselves while a notification loop is iterating, and addIfAbsent keeps a listener from being
 * registered twice.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.paas.record.RealtimeMinutesIncognitoListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesNoteListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesSession
import com.obtaren.qwnote.paas.record.RealtimeMinutesStateListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesTitleListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesTranscriptListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesVoiceBroadcastListener
import java.util.concurrent.CopyOnWriteArrayList

internal abstract class RealtimeMinutesSessionListeners : RealtimeMinutesSession {
    internal val stateListeners = CopyOnWriteArrayList<RealtimeMinutesStateListener>()
    internal val transcriptListeners = CopyOnWriteArrayList<RealtimeMinutesTranscriptListener>()
    internal val noteListeners = CopyOnWriteArrayList<RealtimeMinutesNoteListener>()
    internal val titleListeners = CopyOnWriteArrayList<RealtimeMinutesTitleListener>()
    internal val incognitoListeners = CopyOnWriteArrayList<RealtimeMinutesIncognitoListener>()
    internal val voiceBroadcastListeners = CopyOnWriteArrayList<RealtimeMinutesVoiceBroadcastListener>()

    /** A newly added listener immediately receives the current state and pause flag; a duplicate add gets no replay. */
    override fun addStateListener(listener: RealtimeMinutesStateListener) {
        if (stateListeners.addIfAbsent(listener)) {
            listener.onStateChanged(this, state)
            listener.onPauseChanged(this, isPaused)
        }
    }

    override fun removeStateListener(listener: RealtimeMinutesStateListener) {
        stateListeners.remove(listener)
    }

    /** Cached transcripts are not replayed to a new listener. */
    override fun addTranscriptListener(listener: RealtimeMinutesTranscriptListener) {
        transcriptListeners.addIfAbsent(listener)
    }

    override fun removeTranscriptListener(listener: RealtimeMinutesTranscriptListener) {
        transcriptListeners.remove(listener)
    }

    /** A new note listener receives a snapshot of the cached notes. */
    override fun addNoteListener(listener: RealtimeMinutesNoteListener) {
        if (noteListeners.addIfAbsent(listener)) listener.onNoteListChanged(this, notes)
    }

    override fun removeNoteListener(listener: RealtimeMinutesNoteListener) {
        noteListeners.remove(listener)
    }

    /** A new title listener receives the current title at once. */
    override fun addTitleListener(listener: RealtimeMinutesTitleListener) {
        if (titleListeners.addIfAbsent(listener)) listener.onTitleChanged(this, title)
    }

    override fun removeTitleListener(listener: RealtimeMinutesTitleListener) {
        titleListeners.remove(listener)
    }

    /** No replay here: incognito listeners hear only later changes. */
    override fun addIncognitoListener(listener: RealtimeMinutesIncognitoListener) {
        incognitoListeners.addIfAbsent(listener)
    }

    override fun removeIncognitoListener(listener: RealtimeMinutesIncognitoListener) {
        incognitoListeners.remove(listener)
    }

    /** A new broadcast listener receives the current confirmed flag at once. */
    override fun addVoiceBroadcastListener(listener: RealtimeMinutesVoiceBroadcastListener) {
        if (voiceBroadcastListeners.addIfAbsent(listener)) listener.onVoiceBroadcastChanged(this, voiceBroadcastEnabled)
    }

    override fun removeVoiceBroadcastListener(listener: RealtimeMinutesVoiceBroadcastListener) {
        voiceBroadcastListeners.remove(listener)
    }
}

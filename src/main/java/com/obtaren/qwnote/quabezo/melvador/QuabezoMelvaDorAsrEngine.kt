/*
 * Runs one streaming speech-recognition session for a Quabezo session and turns its events into a
 * growing transcript. start first asks the task requester for a stream URL. On success it opens
 * the session's ASR stream and routes each raw event string to handleAsrEvent, which updates the
 * sentence state and pushes the full transcript to the listener. All flags and text buffers are
 * guarded by lock, while callbacks and session calls run outside it. The engine is single-use:
 * once stop, cancel or a task failure sets terminated, start is refused and late task results or
 * events are dropped.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.QuabezoAsrListener
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONException
import org.json.JSONObject

internal class QuabezoMelvaDorAsrEngine(
    private val session: QuabezoSession,
    private val taskRequester: QuabezoMelvaDorAsrTaskRequester,
) : MelvaDorAsrEngine {
    private val lock = Any()
    /**
     * Completed sentences in arrival order; nothing ever clears this list, so the transcript only
     * grows for the life of the engine.
     */
    private val finalSentences = mutableListOf<String>()
    private var listener: MelvaDorAsrEngineListener? = null
    /**
     * Text of the sentence still being recognised; each change event replaces it, and it is reset
     * when a sentence begins or ends.
     */
    private var partialText = ""
    private var taskActive = false
    /**
     * Set only once the task has succeeded; events need both this and taskActive to be handled.
     */
    private var streamOpen = false
    /**
     * Set once startAsrStream has returned while the engine was still live; stop and cancel close
     * the stream only when this is set.
     */
    private var streamStarted = false
    private var terminated = false

    override fun start(
        request: MelvaDorAsrRequest,
        listener: MelvaDorAsrEngineListener,
        callback: MelvaDorAsrEngineStartCallback,
    ) {
        val accepted = synchronized(lock) {
            // A second start, or a start after termination, is rejected here without calling the
            // requester.
            if (terminated || taskActive) {
                false
            } else {
                this.listener = listener
                taskActive = true
                true
            }
        }
        if (!accepted) {
            callback.onFailure(
                "audio_memo_quabezo_asr_invalid_task",
                "Quabezo audio memo ASR task is invalid or already started",
            )
            return
        }

        taskRequester.request(
            request = request,
            callback = object : QuabezoMelvaDorAsrTaskCallback {
                override fun onSuccess(wssUrl: String) {
                    val streamShouldStart = synchronized(lock) {
                        // Re-checks state because stop or cancel may have run while the task
                        // request was pending; in that case no stream opens and onStarted is never
                        // called.
                        if (terminated || !taskActive) {
                            false
                        } else {
                            streamOpen = true
                            true
                        }
                    }
                    if (!streamShouldStart) return
                    session.startAsrStream(wssUrl, object : QuabezoAsrListener {
                        override fun onAsrEvent(payload: String) = handleAsrEvent(payload)
                    })
                    val keepStream = synchronized(lock) {
                        if (terminated || !taskActive) {
                            false
                        } else {
                            streamStarted = true
                            true
                        }
                    }
                    if (!keepStream) {
                        session.stopAsrStream()
                        return
                    }
                    callback.onStarted()
                }

                override fun onFailure(
                    code: String,
                    message: String,
                ) {
                    val shouldNotify = synchronized(lock) {
                        // Only the first failure of a live task is reported, and it terminates the
                        // engine so it cannot be restarted.
                        if (terminated || !taskActive) {
                            false
                        } else {
                            taskActive = false
                            terminated = true
                            this@QuabezoMelvaDorAsrEngine.listener = null
                            true
                        }
                    }
                    if (shouldNotify) {
                        callback.onFailure(code, message)
                    }
                }
            },
        )
    }

    override fun stop(callback: MelvaDorAsrEngineStopCallback) {
        val shouldStop = synchronized(lock) {
            val wasStreamOpen = streamStarted
            streamStarted = false
            taskActive = false
            streamOpen = false
            terminated = true
            listener = null
            wasStreamOpen
        }
        // Only a stream that was actually opened is stopped; stopping while the task request is
        // still pending just marks the engine terminated.
        if (shouldStop) {
            session.stopAsrStream()
        }
        // Invoked even when no stream was open, so callers always get a stop confirmation.
        callback.onStopped()
    }

    override fun cancel() {
        val shouldStop = synchronized(lock) {
            val wasStreamOpen = streamStarted
            streamStarted = false
            taskActive = false
            streamOpen = false
            terminated = true
            listener = null
            wasStreamOpen
        }
        if (shouldStop) {
            session.stopAsrStream()
        }
    }

    private fun handleAsrEvent(event: String) {
        val currentListener = synchronized(lock) {
            // Events that arrive before the stream opens or after teardown return here.
            listener.takeIf { taskActive && streamOpen }
        } ?: return
        try {
            val payload = JSONObject(event)
                .optJSONObject("payload")
                ?: return
            val name = payload.optString("name") ?: ""
            val sentence = payload.optJSONObject("sentence")
            val fullTranscript = synchronized(lock) {
                // Parsing ran unlocked, so this re-checks; a teardown in between sets listener to
                // null, which fails the identity test.
                if (!taskActive || !streamOpen || listener !== currentListener) return
                when (name) {
                    "SentenceBegin" -> {
                        partialText = ""
                    }

                    "TranscriptionResultChanged" -> {
                        partialText = sentence?.optString("text").orEmpty()
                    }

                    "SentenceEnd" -> {
                        // Falls back to the last partial result when the final sentence has no text.
                        val text = sentence?.optString("text").orEmpty().ifBlank { partialText }
                        // A blank end with no partial text adds nothing, but the listener still
                        // receives the unchanged transcript.
                        if (text.isNotBlank()) {
                            finalSentences += text
                        }
                        partialText = ""
                    }

                    else -> return
                }
                // Sentences are joined with no separator: after a SentenceEnd with "Hello." and a
                // change to "Wor", this yields "Hello.Wor".
                finalSentences.joinToString("") + partialText
            }
            currentListener.onTranscriptChanged(fullTranscript)
        } catch (exception: JSONException) {
            // Malformed event JSON is logged and dropped, and the transcript state stays
            // unchanged.
            QuabezoTraceUtils.w(
                TAG,
                "[handleAsrEvent] invalid payload: ${exception.message}",
            )
        }
    }

    private companion object {
        const val TAG = "QuabezoMelvaDorAsr"
    }
}

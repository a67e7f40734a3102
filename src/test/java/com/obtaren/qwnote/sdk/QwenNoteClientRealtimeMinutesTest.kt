/*
 * Runs realtime minutes sessions end to end, once with PCM audio that the test writes from the
 * phone and once with a simulated card that is found, bound and streams its own audio. Each test
 * checks that marks and text notes added while running are listed on the resulting minutes, and
 * that those minutes become READY with a transcript naming the title and the byte count. Both
 * tests finish through markAndFinish, which adds a final mark, ends the session and returns the
 * minutes id from its result. The checks then go through RpcMinutesDetailGateway and
 * RecordingStore. tearDown unbinds any connected card and waits for its link to close before
 * logging out and stopping the backend. QNCallback, Callback and the session's own callbacks all
 * pass through outcome, which blocks on the main looper and rethrows failures.
 */
package com.obtaren.qwnote.sdk

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.paas.detail.data.RpcMinutesDetailGateway
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.model.MinutesDetailEntry
import com.obtaren.qwnote.paas.detail.model.MinutesDetailNote
import com.obtaren.qwnote.paas.record.RealtimeAudioFormat
import com.obtaren.qwnote.paas.record.RealtimeAudioSource
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark
import com.obtaren.qwnote.paas.record.RealtimeMinutesMarkCallback
import com.obtaren.qwnote.paas.record.RealtimeMinutesRequest
import com.obtaren.qwnote.paas.record.RealtimeMinutesSession
import com.obtaren.qwnote.paas.record.RealtimeMinutesSettingCallback
import com.obtaren.qwnote.paas.record.RealtimeMinutesState
import com.obtaren.qwnote.quabezo.BindRequest
import com.obtaren.qwnote.quabezo.QuabezoDevice
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.ScanRequest
import com.obtaren.qwnote.sdk.openapi.QwenNoteClient
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientConfig
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientCredential
import demo.backend.DemoBackend
import demo.backend.RecordingStore
import demo.card.CardShadows
import demo.card.SimulatedCard
import demo.sdkCredential
import demo.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Realtime minutes of a logged-in QwenNoteClient, recorded on the phone or on a bound card, against the demo backend
 * and the cloud, conference and card stand-ins. The class runs in a Robolectric sandbox of its own (an instrumented
 * package that no other test class names): QwenNoteClient initialises once per sandbox, and QNDeviceSDK's init there
 * (QNDeviceSdkTest, the demo app) leaves it without realtime minutes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["demo.realtime"])
class QwenNoteClientRealtimeMinutesTest {
    /**
     * A property initializer, so each test method gets a new backend, stopped in tearDown.
     */
    private val backend = DemoBackend("13800000000:123456:Ann").start(0)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The simulated card keeps its files in a "card" directory under the app's files dir.
     */
    private val card = SimulatedCard(dir = File(app.filesDir, "card"))
    private lateinit var accountId: String

    @Before
    fun login() {
        val credential = backend.sdkCredential()
        accountId = credential.getString("accountId")
        // The client has to be initialised before login, with the app key from the backend's
        // credential.
        QwenNoteClient.init(app, QwenNoteClientConfig(credential.getString("appKey"), "did"))
        QwenNoteClient.login(QwenNoteClientCredential(accountId, credential.getString("accessUrl"), credential.getString("accessToken")))
        // Login is asynchronous; the tests start only once the client reports it is logged in.
        waitFor { QwenNoteClient.isLogin() }
    }

    /** A bound card is unbound and its link closed, before the next test's application. */
    @After
    fun tearDown() {
        val quabezo = QwenNoteClient.quabezo()
        // connectedSession is null in the phone test, so only the card test unbinds here.
        quabezo.connectedSession()?.let { s -> call<Unit> { quabezo.unbind(s.deviceId, it) } }
        // Waits until the card itself reports its link closed, not just until the unbind callback
        // returns.
        waitFor { !card.sessionOpen }
        // get blocks until an empty task queued on the card's worker has run, before the client
        // logs out.
        card.worker.submit {}.get()
        QwenNoteClient.logout()
        backend.stop()
    }

    @Test
    fun aMarkAddedDuringAPhoneSessionIsListedOnTheMinutesItsResultNamesTranscribedFromItsAudio() {
        // With EXTERNAL_PCM the session's audio comes from the writeAudio call below.
        val request = RealtimeMinutesRequest("did", title = "Standup", audioSource = RealtimeAudioSource.EXTERNAL_PCM)
        // createSession may return null, and the !! then fails the test.
        val session = QwenNoteClient.realtimeMinutes().createSession(request)!!
        session.start()
        // start is asynchronous; audio is written only once the session is RUNNING.
        waitFor { session.state == RealtimeMinutesState.RUNNING }
        // 3200 zero bytes of 16 kHz mono 16-bit PCM come to 1600 samples, or 0.1 s; the transcript
        // below reports the 3200.
        session.writeAudio(ByteArray(3200), 3200, RealtimeAudioFormat("pcm", 16_000, 1, 16))
        val (mark, minutesId) = markAndFinish(session)
        // Exactly one note is listed, at the mark's relative time.
        assertEquals(listOf(mark.relativeTimeMs), notesOf(minutesId).map { it.relativeTimeMs })
        assertEquals("Standup", detailOf(minutesId).title)
        // Waits for READY and checks that the only listed note id is the mark's.
        val task = readyWithNotes(minutesId, mark.noteId)
        assertEquals(listOf("Standup, 3200 bytes"), task.transcript.map { it.paragraph })
    }

    @Test
    fun aMarkAndAnEditedTextNoteMadeDuringACardsSessionAreListedOnTheTitledMinutesItsResultNamesTranscribedFromTheCardsStream() {
        // The card is installed before the scan, so the scan can find it.
        CardShadows.install(app, card)
        val quabezo = QwenNoteClient.quabezo()
        // The scan runs for up to 2 s; single requires exactly one device.
        val found = call<List<QuabezoDevice>> { quabezo.startScan(ScanRequest(timeoutMs = 2_000), it) }
        // Binding by the found serial number yields the session whose deviceId the request and the
        // session below use.
        val device = call<QuabezoSession> { quabezo.bind(BindRequest(found.single().sn), it) }
        val request = RealtimeMinutesRequest(device.deviceId, title = "Budget review")
        val session = qn<RealtimeMinutesSession> { QwenNoteClient.quabezoRealtimeMinutes().create(device, request, it) }
        // Creating the session is enough to put the card into recording; nothing else is called
        // before this check.
        assertEquals("recording", card.audioStatus)
        // Notes are added only after card audio has flowed, so the transcript's byte count is
        // above zero.
        waitFor { session.sentBytes > 0 }
        // The text note's id and relative time are kept for the update and the note listing below.
        val text = outcome<RealtimeMinutesMark> { done -> session.addTextNote(" budget ", markCallback(done)) }
        // The update is addressed by the note id returned when the note was added.
        outcome<Unit> { done -> session.updateTextNote(text.noteId, "budget agreed", object : RealtimeMinutesSettingCallback {
            override fun onSuccess() = done(Result.success(Unit))
            override fun onFailure(error: QNError) = done(Result.failure(AssertionError("${error.code} ${error.reason}")))
        }) }
        val (mark, minutesId) = markAndFinish(session)
        // Finishing the session returns the card to idle.
        assertEquals("idle", card.audioStatus)
        // The detail fetched by the result's minutes id carries that same uuid and the requested
        // title.
        assertEquals(minutesId to "Budget review", detailOf(minutesId).let { it.uuid to it.title })
        // The text note is listed before the mark, in the order they were added; the mark has
        // empty content and the text note shows its updated text.
        assertEquals(listOf(Triple(2, "budget agreed", text.relativeTimeMs), Triple(0, "", mark.relativeTimeMs)),
            notesOf(minutesId).map { Triple(it.type, it.content, it.relativeTimeMs) })
        val task = readyWithNotes(minutesId, text.noteId, mark.noteId)
        // sentBytes is read after the session ENDED, so it is the final count that the transcript
        // is expected to repeat.
        assertEquals(listOf("Budget review, ${session.sentBytes} bytes"), task.transcript.map { it.paragraph })
    }

    /** Adds a mark to the running session and finishes it: the mark, and the minutes its result names. */
    private fun markAndFinish(session: RealtimeMinutesSession): Pair<RealtimeMinutesMark, String> {
        // The mark is added while the session still runs, and only then is finish called.
        val mark = outcome<RealtimeMinutesMark> { done -> session.addMark(markCallback(done)) }
        session.finish()
        // result is read only after ENDED; a null result there fails the test through !!.
        waitFor { session.state == RealtimeMinutesState.ENDED }
        return mark to session.result!!.minutesId
    }

    /** Waits for the minutes to be ready; they then list these notes under these ids and have notes. */
    private fun readyWithNotes(minutesId: String, vararg noteIds: String): RecordingStore.Task {
        // The task object is fetched once and its status polled, so this relies on RecordingStore
        // changing that task in place.
        val task = RecordingStore.task(accountId, minutesId)!!
        waitFor { task.status == RecordingStore.READY }
        // Note ids are compared as strings, in the order they are passed in.
        assertEquals(noteIds.toList(), notesOf(minutesId).map { it.noteId.toString() })
        assertTrue(detail(minutesId).hasNotes)
        return task
    }

    /**
     * Each helper call builds a new RpcMinutesDetailGateway; nothing is shared between calls.
     */
    private fun notesOf(minutesId: String) = qn<List<MinutesDetailNote>> { RpcMinutesDetailGateway().loadNotes(minutesId, it) }

    private fun detail(minutesId: String) = qn<MinutesDetail> { RpcMinutesDetailGateway().loadDetail(MinutesDetailEntry(minutesId), it) }

    /**
     * The title and uuid of the minutes come from the detail's portalTaskModel.
     */
    private fun detailOf(minutesId: String) = detail(minutesId).portalTaskModel

    private fun markCallback(done: (Result<RealtimeMinutesMark>) -> Unit) = object : RealtimeMinutesMarkCallback {
        override fun onSuccess(mark: RealtimeMinutesMark) = done(Result.success(mark))
        override fun onFailure(code: String, message: String) = done(Result.failure(AssertionError("$code $message")))
    }

    /**
     * Turns a QNCallback call into a blocking value, with failures as AssertionError of code and
     * reason.
     */
    private fun <T> qn(start: (QNCallback<T>) -> Unit): T = outcome { done ->
        start(object : QNCallback<T> {
            override fun onSuccess(value: T) = done(Result.success(value))
            override fun onException(error: QNError) = done(Result.failure(AssertionError("${error.code} ${error.reason}")))
        })
    }

    /**
     * Turns a Callback call, used for the card binding APIs, into a blocking value, with failures
     * carrying code and message.
     */
    private fun <T> call(start: (Callback<T>) -> Unit): T = outcome { done ->
        start(object : Callback<T> {
            override fun onSuccess(t: T) = done(Result.success(t))
            override fun onException(code: String, msg: String) = done(Result.failure(AssertionError("$code $msg")))
        })
    }

    /** Waits for the first result a callback adapter hands to done. */
    private fun <T> outcome(start: ((Result<T>) -> Unit) -> Unit): T {
        var outcome: Result<T>? = null
        // Only the first result is kept, even if the adapter calls back again.
        start { if (outcome == null) outcome = it }
        // Waits up to 20 s, then rethrows a failure so the test fails with its code.
        waitFor(20_000) { outcome != null }
        return outcome!!.getOrThrow()
    }
}

/*
 * Runs a logged-in QwenNoteClient against a demo backend started for each test, and checks minutes
 * listing, tag filtering, search, tag editing, offline transcription, audio memos, voice prints
 * and personal hot words end to end. The login in @Before initialises the client, logs in with the
 * backend's credential and waits for isLogin. tearDown logs out before stopping the backend, so
 * every test begins logged in and ends logged out. Tests seed minutes straight into RecordingStore
 * under the logged-in account id and read them back through the SDK. Callback-style calls become
 * blocking values through call and outcome, which pump the main looper with waitFor and rethrow a
 * reported failure as an AssertionError carrying the SDK's code.
 */
package com.obtaren.qwnote.sdk

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.home.model.MinutesListPage
import com.obtaren.qwnote.paas.home.model.MinutesListQuery
import com.obtaren.qwnote.paas.offline.OfflineMinutesRequest
import com.obtaren.qwnote.paas.offline.OfflineMinutesState
import com.obtaren.qwnote.paas.search.model.MinutesSearchPage
import com.obtaren.qwnote.paas.search.model.MinutesSearchQuery
import com.obtaren.qwnote.paas.tag.MinutesTagDetail
import com.obtaren.qwnote.paas.tag.MinutesTagDraft
import com.obtaren.qwnote.paas.tag.MinutesTagPage
import com.obtaren.qwnote.paas.hotword.HotWordService
import com.obtaren.qwnote.paas.voiceprint.VoicePrintConfig
import com.obtaren.qwnote.paas.voiceprint.VoicePrintConfigService
import com.obtaren.qwnote.paas.voiceprint.VoicePrintRecordingResult
import com.obtaren.qwnote.paas.voiceprint.VoicePrintServices
import com.obtaren.qwnote.quabezo.melvador.MelvaDorChangeListener
import com.obtaren.qwnote.quabezo.melvador.MelvaDorCreateCallback
import com.obtaren.qwnote.quabezo.melvador.MelvaDorDeleteCallback
import com.obtaren.qwnote.quabezo.melvador.MelvaDorItem
import com.obtaren.qwnote.quabezo.melvador.MelvaDorListCallback
import com.obtaren.qwnote.quabezo.melvador.MelvaDorUpdateCallback
import com.obtaren.qwnote.quabezo.melvador.OfflineMelvaDorCreateRequest
import com.obtaren.qwnote.sdk.openapi.QwenNoteClient
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientConfig
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientCredential
import demo.backend.DemoBackend
import demo.backend.RecordingStore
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

/** The minutes list, search and tag, audio memo, voice print and hot word jobs of a logged-in QwenNoteClient, against the demo backend and the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class QwenNoteClientMinutesTest {
    /**
     * A property initializer, so each test gets a backend of its own, because JUnit builds a new
     * instance per test method; tearDown stops it.
     */
    private val backend = DemoBackend("13800000000:123456:Ann").start(0)
    /**
     * Set by login from the credential; tests use it to put and read RecordingStore tasks that
     * belong to the account the SDK is logged in as.
     */
    private lateinit var accountId: String

    @Before
    fun login() {
        val credential = backend.sdkCredential()
        accountId = credential.getString("accountId")
        // init has to come before login; the app key is taken from the backend's credential rather
        // than fixed here.
        QwenNoteClient.init(RuntimeEnvironment.getApplication(), QwenNoteClientConfig(credential.getString("appKey"), "did"))
        QwenNoteClient.login(QwenNoteClientCredential(accountId, credential.getString("accessUrl"), credential.getString("accessToken")))
        // Login completes asynchronously, so the tests wait here (default 10 s) and never call the
        // SDK before the session exists.
        waitFor { QwenNoteClient.isLogin() }
    }

    @After
    fun tearDown() {
        // The client logs out while the backend still answers, and only then is the backend
        // stopped.
        QwenNoteClient.logout()
        backend.stop()
    }

    @Test
    fun listedMinutesAreTheAccountsNewestFirst() {
        // The two tasks differ only in gmtCreate (1_000 against 2_000), so their listed order
        // shows the sort by creation time.
        RecordingStore.put(accountId, RecordingStore.Task("l1", "Older", RecordingStore.READY, 1000, gmtCreate = 1_000))
        RecordingStore.put(accountId, RecordingStore.Task("l2", "Newer", RecordingStore.READY, 1000, gmtCreate = 2_000))
        val page = call<MinutesListPage> { QwenNoteClient.listMinutes().loadPage(MinutesListQuery(), it) }
        // The filter keeps only ids starting with "l", so any other minutes already on the account
        // cannot change the checked order: newer l2 first, then l1.
        assertEquals(listOf("l2", "l1"), page.items.map { it.uuid }.filter { it.startsWith("l") })
    }

    @Test
    fun theTabOfAnAutoMatchingTagListsTheMinutesThatMentionIt() {
        // Only t1's transcript contains "hiring", in lower case, while the tag below is "Hiring",
        // so t1 matching shows that the match ignores case and reads the transcript.
        RecordingStore.put(accountId, RecordingStore.Task("t1", "Roadmap", RecordingStore.READY, 1000,
            transcript = listOf(RecordingStore.Line(null, 0, 1000, "the hiring plan"))))
        RecordingStore.put(accountId, RecordingStore.Task("t2", "Lunch", RecordingStore.READY, 1000))
        // addTag reports only success, so the new tag's id has to be found by loading the home
        // tags.
        call<Unit> { QwenNoteClient.minutesTags().addTag(MinutesTagDraft("Hiring", true, ""), it) }
        // single fails the test if there is no home tag named "Hiring", or more than one.
        val tab = call<MinutesTagPage> { QwenNoteClient.minutesTags().loadHomeTags(it) }.tags.single { it.displayName == "Hiring" }
        // Listing with the tag's id as tabId is expected to return t1 alone; t2 has no transcript
        // that mentions the tag.
        assertEquals(listOf("t1"), call<MinutesListPage> { QwenNoteClient.listMinutes().loadPage(MinutesListQuery(tabId = tab.id), it) }.items.map { it.uuid })
    }

    @Test
    fun searchFindsTheMinutesWhoseTitleMatches() {
        RecordingStore.put(accountId, RecordingStore.Task("q1", "Quarterly forecast", RecordingStore.READY, 1000))
        RecordingStore.put(accountId, RecordingStore.Task("q2", "Lunch", RecordingStore.READY, 1000))
        // "forecast" matches inside the title "Quarterly forecast", so a partial title match is
        // enough; "Lunch" is left out.
        val page = call<MinutesSearchPage> { QwenNoteClient.minutesSearch().searchPage(MinutesSearchQuery("forecast"), it) }
        assertEquals(listOf("q1"), page.items.map { it.uuid })
    }

    @Test
    fun anAddedTagIsAHomeTagThatIsLoadedUpdatedAndDeleted() {
        val tags = QwenNoteClient.minutesTags()
        // The draft name carries leading and trailing spaces, yet the lookup below is by
        // "Partners", so the saved name is expected to be trimmed.
        call<Unit> { tags.addTag(MinutesTagDraft(" Partners ", true, "deals"), it) }
        val tag = call<MinutesTagPage> { tags.loadHomeTags(it) }.tags.single { it.displayName == "Partners" }
        // loadTag returns the trimmed name together with the flag and description exactly as
        // drafted.
        assertEquals(MinutesTagDetail(tag.id, "Partners", true, "deals"), call<MinutesTagDetail> { tags.loadTag(tag.id, it) })
        // The update replaces every field, clearing the description and turning the flag off, as
        // the next assertion checks.
        call<Unit> { tags.updateTag(tag.id, MinutesTagDraft("Vendors", false, ""), it) }
        assertEquals(MinutesTagDetail(tag.id, "Vendors", false, ""), call<MinutesTagDetail> { tags.loadTag(tag.id, it) })
        call<Unit> { tags.deleteTag(tag.id, it) }
        // After deletion, no home tag keeps the old id.
        assertTrue(call<MinutesTagPage> { tags.loadHomeTags(it) }.tags.none { it.id == tag.id })
    }

    @Test
    fun offlineMinutesOfARecordingCompleteAsTheAccountsTranscribedMinutes() {
        // 256 bytes counting 0 to 255; the transcript expected below names the file and this size.
        val audio = File(RuntimeEnvironment.getApplication().filesDir, "meeting.m4a").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        val offline = QwenNoteClient.offlineMinutes()
        // submit returns the task id at once; the work then runs in the background and is polled
        // through task.
        val taskId = offline.submit(OfflineMinutesRequest(audio.path, requestId = "r1", durationMs = 1000)).taskId
        // terminal covers a failed task as well as a completed one, so the wait ends either way
        // and the next assertion tells them apart.
        waitFor(20_000) { offline.task(taskId)?.terminal == true }
        val done = offline.task(taskId)!!
        // errorCode is the assertion message, so a failed task shows its code.
        assertEquals(done.errorCode, OfflineMinutesState.COMPLETED, done.state)
        // A COMPLETED offline task already names its minutes, but the minutes can still be
        // transcribing, so the test waits for READY before reading the transcript.
        waitFor { RecordingStore.task(accountId, done.minutesId)!!.status == RecordingStore.READY }
        // single requires exactly one paragraph: the file name and its 256-byte size.
        assertEquals("meeting.m4a, 256 bytes", RecordingStore.task(accountId, done.minutesId)!!.transcript.single().paragraph)
    }

    @Test
    fun anOfflineAudioMemoIsListedEditedAndDeleted() {
        val memos = QwenNoteClient.audioMemos()
        // The memo is created from a 128-byte file, and its creation result supplies the id that
        // the later calls use.
        val created = createMemo("memo.ogg", 128)
        // The list is fetched again on each call and reduced to id and content pairs.
        fun listed() = listMemos().map { it.melvaDorId to it.content }
        // Only the created memo is listed, so the account is expected to start with no memos.
        assertEquals(listOf(created.melvaDorId), listed().map { it.first })
        outcome<MelvaDorItem> { done -> memos.updateMelvaDor(created.melvaDorId, "buy milk", object : MelvaDorUpdateCallback {
            override fun onSuccess(melvaDor: MelvaDorItem) = done(Result.success(melvaDor))
            override fun onFailure(code: String, message: String) = done(Result.failure(AssertionError("$code $message")))
        }) }
        assertEquals(listOf(created.melvaDorId to "buy milk"), listed())
        // deleteMemo hands back the count the SDK reports, which is 1 for the single id.
        assertEquals(1, deleteMemo(created.melvaDorId))
        assertEquals(emptyList<Pair<String, String>>(), listed())
    }

    @Test
    fun anAudioMemoTranscribedInTheCloudIsPushedToTheListListeners() {
        val created = createMemo("note.ogg", 96)
        fun content() = listMemos().single { it.melvaDorId == created.melvaDorId }.content
        // Right after creation the memo has no text yet; the cloud fills it in later.
        assertEquals("", content())
        var changed = false
        // The listener goes in after the first listing, so changed turns true only from a later
        // push, such as the memo's transcription landing.
        QwenNoteClient.audioMemos().addChangeListener(object : MelvaDorChangeListener { override fun onAudioMemosChanged() { changed = true } })
        waitFor(20_000) { changed }
        // Only the ending is checked, since the pushed text ends with the 96-byte size of the file
        // written by createMemo.
        assertTrue(content().endsWith(", 96 bytes"))
        deleteMemo(created.melvaDorId)
    }

    /**
     * Writes size bytes to a file under the app's files dir and creates an offline memo from it,
     * returning the created item or failing with the callback's code and message.
     */
    private fun createMemo(name: String, size: Int): MelvaDorItem {
        val audio = File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }
        return outcome { done -> QwenNoteClient.audioMemos().createOfflineMelvaDor(OfflineMelvaDorCreateRequest(audio.path, 2000), object : MelvaDorCreateCallback {
            override fun onSuccess(melvaDor: MelvaDorItem) = done(Result.success(melvaDor))
            override fun onFailure(code: String, message: String) = done(Result.failure(AssertionError("$code $message")))
        }) }
    }

    /**
     * Since outcome keeps the first list delivered, a later, fresher list from the same call is
     * dropped.
     */
    private fun listMemos() = outcome<List<MelvaDorItem>> { done -> QwenNoteClient.audioMemos().loadAudioMemos(10, object : MelvaDorListCallback {
        override fun onSuccess(audioMemos: List<MelvaDorItem>) = done(Result.success(audioMemos))
        override fun onFailure(error: Throwable) = done(Result.failure(error))
    }) }

    /**
     * Deletes one memo and returns the deleted count the callback reports.
     */
    private fun deleteMemo(id: String) = outcome<Int> { done -> QwenNoteClient.audioMemos().deleteAudioMemos(listOf(id), object : MelvaDorDeleteCallback {
        override fun onSuccess(deletedCount: Int) = done(Result.success(deletedCount))
        override fun onFailure(code: String, message: String) = done(Result.failure(AssertionError("$code $message")))
    }) }

    @Test
    fun aVoicePrintRegisteredAfterAuthorizationShowsInTheConfig() {
        val config = VoicePrintConfigService()
        // Before authorization the account's voice print config reports enabled as false.
        assertEquals(false, call<VoicePrintConfig> { config.query(null, it) }.enabled)
        // Authorization comes before the upload; afterwards the config is expected to read as
        // enabled.
        call<Unit> { config.authorize(it) }
        val wav = File(RuntimeEnvironment.getApplication().filesDir, "enroll.wav").apply { writeBytes(ByteArray(640) { it.toByte() }) }
        // VoicePrintServices.current() is non-null once the client is logged in; the upload of the
        // 640-byte wav must yield a non-empty voice print id.
        assertTrue(call<VoicePrintRecordingResult> { VoicePrintServices.current()!!.uploadWav(wav.path, 5000, it) }.voicePrintId.isNotEmpty())
        val after = call<VoicePrintConfig> { config.query(null, it) }
        // After one authorize and one upload, both enabled and hasRecord read true.
        assertEquals(listOf(true, true), listOf(after.enabled, after.hasRecord))
    }

    @Test
    fun aPersonalHotWordIsAccepted() {
        // The test has no assertion of its own: a failure callback becomes an AssertionError
        // through call, and success passes.
        call<Unit> { HotWordService.impl.addPersonalHotWord("Qwen", it) }
    }

    /**
     * Turns a QNCallback call into a blocking value; onException becomes an AssertionError of the
     * error's code and reason.
     */
    private fun <T> call(start: (QNCallback<T>) -> Unit): T = outcome { done ->
        start(object : QNCallback<T> {
            override fun onSuccess(result: T) = done(Result.success(result))
            override fun onException(exception: QNError) = done(Result.failure(AssertionError("${exception.code} ${exception.reason}")))
        })
    }

    /** Waits for the first result a callback adapter hands to done (later ones, such as a fresher list after a cached one, are ignored). */
    private fun <T> outcome(start: ((Result<T>) -> Unit) -> Unit): T {
        var outcome: Result<T>? = null
        // Only the first result is kept, however many times the adapter calls back.
        start { if (outcome == null) outcome = it }
        // 20 s, twice waitFor's default, to leave room for cloud round trips.
        waitFor(20_000) { outcome != null }
        // getOrThrow rethrows the adapter's AssertionError, so a failed call fails the test with
        // the SDK's code.
        return outcome!!.getOrThrow()
    }
}

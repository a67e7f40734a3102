/*
 * Runs the SDK's cloud clients end to end against a demo backend started for each test. These
 * include LiteRPC file upload, the device server's binding, file and minutes calls, the minutes
 * list, detail, search and share gateways, mark and realtime task gateways, speaker labels and
 * paragraph editing. connect is the common first step: it initialises the runtime, logs in over
 * HTTP and configures LiteRPC with a token provider. It then pushes a forged token and waits for
 * READY, checking that exactly one token request was needed. Tests seed RecordingStore under the
 * credential's account id and read results back through the gateways, or through the backend's
 * HTTP API. await, with cb and qn as adapters, blocks on callbacks, and tearDown shuts the LiteRPC
 * singleton down before stopping the backend.
 */
package demo.cloud

import com.alibaba.doraemon.Doraemon
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.paas.detail.data.MinutesAudioExportLoader
import com.obtaren.qwnote.paas.detail.data.MinutesContentCopyLoader
import com.obtaren.qwnote.paas.detail.data.MinutesCopyContentType
import com.obtaren.qwnote.paas.detail.data.MinutesShareAccess
import com.obtaren.qwnote.paas.detail.data.MinutesShareScopeSnapshot
import com.obtaren.qwnote.paas.detail.data.RpcMinutesDetailGateway
import com.obtaren.qwnote.paas.detail.data.RpcMinutesShareScopeGateway
import com.obtaren.qwnote.paas.detail.model.MinutesChapter
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.model.MinutesDetailNote
import com.obtaren.qwnote.paas.detail.model.MinutesDetailEntry
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptFeedback
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptPage
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphModel
import com.obtaren.qwnote.paas.detail.edit.MinutesParagraphEditSession
import com.obtaren.qwnote.paas.detail.rpc.model.ParagraphID
import com.obtaren.qwnote.paas.home.data.RpcMinutesListGateway
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesItem
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesRequest
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesResponse
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesReqModel
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesRspModel
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark
import com.obtaren.qwnote.paas.record.RealtimeMinutesMarkCallback
import com.obtaren.qwnote.paas.record.RpcRealtimeMinutesMarkGateway
import com.obtaren.qwnote.paas.home.model.MinutesListStatus
import com.obtaren.qwnote.paas.home.model.minutesListStatus
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListReqModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel
import com.obtaren.qwnote.paas.search.data.MinutesSearchRepository
import com.obtaren.qwnote.paas.search.data.RpcMinutesSearchGateway
import com.obtaren.qwnote.paas.search.model.MinutesSearchPage
import com.obtaren.qwnote.paas.search.model.MinutesSearchQuery
import com.obtaren.qwnote.paas.speakerlabel.MinutesSpeakerLabelServiceImpl
import com.obtaren.qwnote.paas.voiceprint.RpcVoicePrintEmbeddingGateway
import com.obtaren.qwnote.paas.voiceprint.VoicePrintAccountProfile
import com.obtaren.qwnote.paas.voiceprint.VoicePrintServiceImpl
import com.obtaren.qwnote.quabezo.BindAndActiveResult
import com.obtaren.qwnote.quabezo.BoundDevice
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.a1.A1RpcServer
import com.obtaren.qwnote.quabezo.file.QuabezoFileEntry
import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadRequest
import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadStorage
import com.obtaren.qwnote.quabezo.file.QuabezoOssUploadAuthorization
import com.obtaren.qwnote.quabezo.realtime.CreateRtcTranslateTaskRequestModel
import com.obtaren.qwnote.quabezo.realtime.QuabezoRealtimeTaskReceipt
import com.obtaren.qwnote.quabezo.realtime.QuabezoRecordTaskReceipt
import com.obtaren.qwnote.quabezo.realtime.QuabezoRecordTaskSnapshot
import com.obtaren.qwnote.quabezo.realtime.RpcQuabezoRealtimeMarkGateway
import com.obtaren.qwnote.quabezo.realtime.RpcQuabezoRealtimeTaskGateway
import com.obtaren.qwnote.quabezo.realtime.RpcQuabezoRecordTaskGateway
import com.obtaren.qwnote.quabezo.realtime.UpdateRtcTranslateTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.DeleteNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.UpdateNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConfig
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteRpcToken
import com.obtaren.qwnote.rpc.LiteRpcTokenProvider
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadInfo
import com.obtaren.qwnote.rpc.upload.S3Uploader
import demo.backend.DemoBackend
import demo.post
import demo.backend.RecordingStore
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Application that connect passes to Doraemon, QNRuntime, LiteRPC and
 * AccountService.
 */
@RunWith(RobolectricTestRunner::class)
class CloudServerTest {
    /**
     * A property initializer, so each test method gets a new backend, stopped in tearDown.
     */
    private val backend = DemoBackend("13800000000:123456:Ann").start(0)
    private val http = OkHttpClient()
    /**
     * A process-wide singleton shared by every test, so tearDown has to shut it down each time.
     */
    private val rpc = LiteRPC.getInstance()
    /**
     * Counts calls to the token provider; connect asserts it went up exactly once.
     */
    private val tokenRequests = AtomicInteger()

    @After
    fun tearDown() {
        // LiteRPC is shut down while its backend still runs, and only then is the backend stopped.
        rpc.shutdown()
        backend.stop()
    }

    /**
     * Replaces demo.waitFor in this class with a 20 s timeout for cloud round trips.
     */
    private fun waitFor(cond: () -> Boolean) = demo.waitFor(20_000, cond)

    /** Logs in to the backend, then connects LiteRPC with a forged token: the cloud's 401 makes it ask the provider for the backend's credential. */
    private fun connect(): JSONObject {
        val app = RuntimeEnvironment.getApplication()
        Doraemon.init(app) // as the program's start does before LiteRPC, whose configure starts the sync engine
        QNRuntime.initialize(app, QNRuntime.RunningMode.DEBUG, "demo", "demo-app-key", "did", "1", QNRuntime.Environment.RELEASE,
            QNRuntime.Flavor.STANDARD, QNRuntime.Artifact.QWEN_NOTE_SDK)
        // This login token is used for the first credential and again by the provider on every
        // refresh.
        val token = backend.post("/api/auth/login", null, """{"phone":"13800000000","password":"123456"}""").getString("token")
        val credential = backend.post("/api/qwen-note/credential", token, "{}").getJSONObject("data")
        rpc.configure(app, LiteRpcConfig())
        // Each token request fetches a new credential from the backend and passes its accessToken
        // and accessUrl to the callback.
        rpc.setTokenProvider(object : LiteRpcTokenProvider {
            override fun requestToken(callback: QNCallback<LiteRpcToken>) {
                tokenRequests.incrementAndGet()
                val fresh = backend.post("/api/qwen-note/credential", token, "{}").getJSONObject("data")
                callback.onSuccess(LiteRpcToken(fresh.getString("accessToken"), fresh.getString("accessUrl")))
            }
        })
        // Only the token is forged; the access URL is real, so the link reaches the cloud and the
        // refusal comes from the token check.
        rpc.updateToken(LiteRpcToken("forged", credential.getString("accessUrl")))
        waitFor { rpc.connectionState() == LiteRpcConnectionState.READY }
        // A count of 1 shows that the one refreshed token was accepted; a second refusal would
        // have raised it.
        assertEquals(1, tokenRequests.get())
        return credential
    }

    @Test
    fun commonFileUploadsToItsTargetAndCommits() {
        connect()
        // A 640-byte file counting up from 0, so a wrong or partial download does not compare
        // equal.
        val file = File.createTempFile("voice", ".wav").apply { writeBytes(ByteArray(640) { it.toByte() }) }
        var outcome: String? = null
        // On success the SDK hands back the media id, which the test then fetches as a URL.
        rpc.uploadFile("qwennote_voiceprint", LiteRpcFileUploadInfo(file.path, "v1", "wav"), object : LiteRpcFileUploadCallback {
            override fun onSuccess(mediaId: String) { outcome = mediaId }
            // A failure is kept as text too, so waitFor ends and the assertion message shows the
            // code.
            override fun onFailure(code: String, message: String) { outcome = "failed $code $message" }
        })
        waitFor { outcome != null }
        // Downloads the media id's URL and compares it byte for byte with the file, with the
        // outcome as the message.
        assertArrayEquals(outcome, file.readBytes(), http.newCall(Request.Builder().url(outcome!!).build()).execute().use { it.body()!!.bytes() })
    }

    @Test
    fun bindListUploadAndTranscribeReachTheCloudThroughTheDeviceServer() {
        val credential = connect()
        val accountId = credential.getString("accountId")
        // AccountService is logged in with the same credential, so the device server calls below
        // act as this account.
        AccountService.initialize(RuntimeEnvironment.getApplication())
            .loginWithCredential(accountId, credential.getString("accessUrl"), credential.getString("accessToken"))
        val server = A1RpcServer()
        val bound = cb<BindAndActiveResult> { server.bindAndActive(accountId, "SN0001", "", "AA:BB", 7, it) }
        assertTrue(bound.activeCode.isNotEmpty())
        // Right after bind and activate the bound list is still empty; the device shows up only
        // after reportDeviceBindStatus.
        assertEquals(emptyList<BoundDevice>(), cb<List<BoundDevice>> { server.queryBoundDeviceList(it) })
        cb<Unit> { server.reportDeviceBindStatus(1, accountId, bound.devId, 7, 1, it) }
        val device = cb<List<BoundDevice>> { server.queryBoundDeviceList(it) }.single()
        // The listed device carries the serial number passed in, the returned devId and the
        // account id.
        assertEquals(listOf("SN0001", bound.devId, accountId), listOf(device.sn, device.devId, device.accountId))

        val audio = File.createTempFile("meeting", ".ogg").apply { writeBytes(ByteArray(320) { it.toByte() }) }
        val local = QuabezoFileEntry(fid = 1_700_000_000, deviceId = bound.devId, fileName = "meeting.ogg", filePath = audio.path,
            createTime = 1_700_000_000, durationMs = 4_000, fileSize = 320, md5 = "", accountType = device.accountType, accountId = accountId)
        // The cloud file's fileId is copied into the local entry, which the upload authorization
        // then uses.
        val entry = local.copy(fileId = cb<FileDTO> { server.createCloudFile(local, false, it) }.fileId)
        val upload = cb<QuabezoOssUploadAuthorization> { server.createOssFileUploadTask(QuabezoFileUploadRequest(entry, QuabezoFileUploadStorage.TEMPORARY_FOR_MINUTES), it) }
        var put: Any? = null
        // The completion gets null on success, mapped to "ok", or a non-null value otherwise; both
        // set put, so the wait ends either way.
        S3Uploader().upload(audio.path, upload.target, {}) { put = it ?: "ok" }
        waitFor { put != null }
        assertEquals("ok", put)
        // The entry is resubmitted with the upload's object name as fileId and its bucket as
        // spaceId, plus the attribute that names the companion asset.
        val uploaded = cb<FileDTO> { server.updateCloudFileAssets(entry.copy(fileId = upload.objectName, spaceId = upload.bucketName),
            mapOf("rmkObjectName" to "${upload.objectName}.rmk"), QuabezoFileUploadStorage.TEMPORARY_FOR_MINUTES, it) }
        assertTrue(uploaded.dentryUuid.isNotEmpty())
        assertEquals("${upload.objectName}.rmk", uploaded.attributes["rmkObjectName"]) // the file references its uploaded assets
        // Generating minutes for the uploaded file returns the minutes id that the backend and
        // gateways are checked against.
        val minutesId = cb<QuabezoGenerateMinutesResult> { server.createGenerateMinutesTask(
            QuabezoGenerateMinutesRequest(bound.devId, entry.fid, entry.fileId, accountType = device.accountType, accountId = accountId), it) }.minutesId
        val token = backend.post("/api/auth/login", null, """{"phone":"13800000000","password":"123456"}""").getString("token")
        // getJSONObject(0) takes the first listed recording, which must be the new minutes, titled
        // by file name and holding audio.
        val listed = backend.post("/api/recordings", token, "{}").getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(minutesId, "meeting.ogg", true), listOf(listed.getString("taskUuid"), listed.getString("title"), listed.getBoolean("hasAudio")))
        // The task exists as soon as it is generated but is read only after it turns READY.
        waitFor { RecordingStore.task(accountId, minutesId)!!.status == RecordingStore.READY }
        val page = qn<FetchMinutesDataListRspModel> { RpcMinutesListGateway().fetchMinutesDataList(FetchMinutesDataListReqModel().apply { pageSize = 10 }, it) }
        // Once READY, the list gateway shows the item's status as SUMMARY_COMPLETED.
        assertEquals(MinutesListStatus.SUMMARY_COMPLETED, page.itemList.single { it.uuid == minutesId }.minutesListStatus())
        val detail = RpcMinutesDetailGateway()
        assertEquals("meeting.ogg", qn<MinutesDetail> { detail.loadDetail(MinutesDetailEntry(taskUuid = minutesId), it) }.portalTaskModel.title)
        val transcript = qn<MinutesTranscriptPage> { detail.loadTranscript(minutesId, null, 0, callback = it) }
        // The transcript is one paragraph naming the uploaded file and its 320 bytes.
        assertEquals("meeting.ogg, 320 bytes", transcript.paragraphs.single().content)
        cb<Unit> { server.unbindV3(device.accountType.toString(), accountId, device.sn, device.devId, 7, it) }
        // After unbindV3 the account has no bound devices again.
        assertEquals(emptyList<BoundDevice>(), cb<List<BoundDevice>> { server.queryBoundDeviceList(it) })
    }

    @Test
    fun searchMatchesTitleOrTranscriptOfTheAccountsMinutes() {
        val accountId = connect().getString("accountId")
        // s1 matches by title, s2 only by transcript, and s3 not at all; the uppercase query shows
        // that matching ignores case.
        RecordingStore.put(accountId, RecordingStore.Task("s1", "Budget review", RecordingStore.READY, 1000))
        RecordingStore.put(accountId, RecordingStore.Task("s2", "Standup", RecordingStore.READY, 1000,
            transcript = listOf(RecordingStore.Line(null, 0, 1000, "the budget is late"))))
        RecordingStore.put(accountId, RecordingStore.Task("s3", "Lunch", RecordingStore.READY, 1000))
        val search = MinutesSearchRepository(RpcMinutesSearchGateway())
        // With pageSize 1 the first page holds one hit, reports more, and sets nextOffset to "1".
        val page = qn<MinutesSearchPage> { search.searchPage(MinutesSearchQuery("BUDGET", pageSize = 1), it) }
        assertEquals(listOf(true, "1"), listOf(page.hasMore, page.nextOffset))
        // The second page starts at offset "1" with the default size; only the union is checked,
        // since the order of the two hits is not fixed.
        val next = qn<MinutesSearchPage> { search.searchPage(MinutesSearchQuery("BUDGET", page.nextOffset), it) }
        assertEquals(setOf("s1", "s2"), (page.items + next.items).map { it.uuid }.toSet())
    }

    @Test
    fun detailChaptersFollowTheTranscriptAndFeedbackSharingAndCollectionAreKept() {
        // Two transcript lines, which the chapter check below expects back as two chapters.
        minutes("c1", RecordingStore.Line(null, 0, 1000, "goals"), RecordingStore.Line(null, 1000, 3000, "dates"))
        val detail = RpcMinutesDetailGateway()
        // Each chapter takes its title and start time from a transcript line: "goals" at 0 and
        // "dates" at 1000 ms.
        assertEquals(listOf("goals" to 0L, "dates" to 1000L), qn<List<MinutesChapter>> { detail.loadChapters("c1", it) }.map { it.title to it.startMs })
        qn<Unit> { detail.setCollected("c1", true, it) }
        qn<Unit> { detail.submitTranscriptFeedback("c1", MinutesTranscriptFeedback.LIKE, it) }
        // The feedback given is read back unchanged.
        assertEquals(MinutesTranscriptFeedback.LIKE, qn<MinutesTranscriptFeedback> { detail.loadTranscriptFeedback("c1", it) })
        val share = RpcMinutesShareScopeGateway()
        val scope = qn<MinutesShareScopeSnapshot> { share.load("c1", it) }
        // New minutes start PRIVATE; saving PUBLIC from that snapshot is then read back as PUBLIC.
        assertEquals(MinutesShareAccess.PRIVATE, scope.access)
        qn<MinutesShareScopeSnapshot> { share.save("c1", scope, MinutesShareAccess.PUBLIC, null, it) }
        assertEquals(MinutesShareAccess.PUBLIC, qn<MinutesShareScopeSnapshot> { share.load("c1", it) }.access)
        val collected = qn<QueryCollectedMinutesRspModel> { RpcMinutesListGateway().queryCollectedMinutes(QueryCollectedMinutesReqModel().apply { pageSize = 10 }, it) }
        // The collected list holds only c1, marked collected by setCollected above.
        assertEquals(listOf("c1" to true), collected.itemList.map { it.uuid to it.collected })
    }

    @Test
    fun minutesAudioAndTranscriptAreExported() {
        // The line starts at 61_000 ms, or 61 s, which the copied text renders as "01:01".
        val accountId = minutes("x1", RecordingStore.Line("Ann", 61_000, 62_000, "agreed"))
        // The audio bytes are set straight on the stored task, so the exported file must contain
        // exactly 1, 2, 3.
        RecordingStore.task(accountId, "x1")!!.audio = byteArrayOf(1, 2, 3)
        val detail = RpcMinutesDetailGateway()
        val file = File.createTempFile("export", ".m4a")
        qn<File> { MinutesAudioExportLoader(detail).load("x1", "", file, {}, it) }
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        // The transcript copy reads start time, speaker and text as "01:01 Ann: agreed".
        assertEquals("01:01 Ann: agreed", qn<String> { MinutesContentCopyLoader(detail).load("x1", MinutesCopyContentType.TRANSCRIPT, callback = it) })
    }

    @Test
    fun realtimeMarkIsListedAmongTheMinutesNotes() {
        connect()
        // No minutes task "rt1" is seeded; the mark is created against that id alone.
        val created = await<RealtimeMinutesMark> { done ->
            RpcRealtimeMinutesMarkGateway().createMark("rt1", 4200, object : RealtimeMinutesMarkCallback {
                override fun onSuccess(mark: RealtimeMinutesMark) { done(Result.success(mark)) }
                override fun onFailure(code: String, message: String) { done(Result.failure(AssertionError("$code $message"))) }
            })
        }
        val notes = qn<List<MinutesDetailNote>> { RpcMinutesDetailGateway().loadNotes("rt1", it) }
        // The listed note's id, as a string, and its relative time of 4200 ms match the created
        // mark.
        assertEquals(listOf(created.noteId to 4200L), notes.map { it.noteId.toString() to it.relativeTimeMs })
    }

    @Test
    fun deviceRealtimeMarkIsEditedListedAndDeleted() {
        connect()
        val marks = RpcQuabezoRealtimeMarkGateway()
        val mark = qn<RealtimeMinutesMark> { marks.createNote(CreateNoteRequestModel().apply { fid = 7L; relativeTime = 1500L; noteType = 0 }, it) }
        qn<Unit> { marks.updateNote(UpdateNoteRequestModel().apply { noteId = mark.noteId; content = "decision" }, it) }
        val query = QueryNoteListRequestModel().apply { fid = 7L }
        // The update sets the content and keeps the relative time from creation.
        assertEquals(listOf("decision" to 1500L), qn<List<RealtimeMinutesMark>> { marks.queryNotes(query, it) }.map { it.content to it.relativeTimeMs })
        qn<Unit> { marks.deleteNote(DeleteNoteRequestModel().apply { noteId = mark.noteId }, it) }
        // After deletion the query for fid 7 returns an empty list.
        assertEquals(emptyList<RealtimeMinutesMark>(), qn<List<RealtimeMinutesMark>> { marks.queryNotes(query, it) })
    }

    @Test
    fun deviceRealtimeMinutesGetAReusedConferenceAndARecordTaskThatKeepsItsSettings() {
        connect()
        val rtc = RpcQuabezoRealtimeTaskGateway()
        val start = CreateRtcTranslateTaskRequestModel().apply { deviceId = 7L }
        val receipt = qn<QuabezoRealtimeTaskReceipt> { rtc.createTask(start, it) }
        assertTrue(receipt.confId.isNotEmpty() && receipt.confToken.isNotEmpty())
        // A second createTask with the same request returns an equal receipt, so the conference is
        // reused rather than created again.
        assertEquals(receipt, qn<QuabezoRealtimeTaskReceipt> { rtc.createTask(start, it) })
        qn<Unit> { rtc.updateTask(UpdateRtcTranslateTaskRequestModel().apply { rtcTranslateTaskId = receipt.taskId; sourceLanguage = "en" }, it) }
        val records = RpcQuabezoRecordTaskGateway()
        qn<QuabezoRecordTaskReceipt> { records.createTask(CreateRecordTaskRequestModel().apply { deviceId = 7L; fid = 9L; attributes = mapOf("enable_incognito_mode" to "1") }, it) }
        // The update sends only the transcribe attribute, yet the snapshot keeps the mode
        // attribute from creation, so updates merge attributes.
        qn<Unit> { records.updateTask(UpdateRecordTaskRequestModel().apply { deviceId = 7L; fid = 9L; attributes = mapOf("enable_incognito_transcribe" to "true") }, it) }
        val snapshot = qn<QuabezoRecordTaskSnapshot> { records.queryTask(QueryRecordTaskRequestModel().apply { deviceId = 7L; fid = 9L }, it) }
        // Both incognito flags read true, and keepAlivePeriodSecond, 30 here, comes from the
        // server since neither request set it.
        assertEquals(listOf(true, true, 30L), listOf(snapshot.incognitoModeEnabled, snapshot.incognitoTranscribeEnabled, snapshot.keepAlivePeriodSecond))
    }

    @Test
    fun deletedMinutesLeaveTheAccountsList() {
        val accountId = connect().getString("accountId")
        listOf("d1", "d2").forEach { RecordingStore.put(accountId, RecordingStore.Task(it, it, RecordingStore.READY, 1000)) }
        // d1 is deleted on its own first, so the batch below can succeed only for d2.
        qn<Unit> { RpcMinutesDetailGateway().deleteTask("d1", callback = it) }
        val batch = qn<BatchDeleteMinutesResponse> { RpcMinutesListGateway().batchDeleteTaskV2(BatchDeleteMinutesRequest().apply {
            items = listOf("d1", "d2").map { id -> BatchDeleteMinutesItem().apply { uuid = id } } }, it) }
        // deleteSuccessItems lists only d2; d1 was already gone and is not reported as deleted
        // again.
        assertEquals(listOf("d2"), batch.deleteSuccessItems!!.map { it.uuid })
        val page = qn<FetchMinutesDataListRspModel> { RpcMinutesListGateway().fetchMinutesDataList(FetchMinutesDataListReqModel().apply { pageSize = 50 }, it) }
        // orEmpty treats a missing item list as empty, so the check also passes when the account
        // has no minutes left.
        assertTrue(page.itemList.orEmpty().none { it.uuid == "d1" || it.uuid == "d2" })
    }

    @Test
    fun manualSpeakerLabelRenamesEveryParagraphOfThatSpeaker() {
        // Speaker 1 owns the first and third paragraphs, and Speaker 2 the second.
        val accountId = minutes("l1", RecordingStore.Line("Speaker 1", 0, 1000, "hi"), RecordingStore.Line("Speaker 2", 1000, 2000, "hello"),
            RecordingStore.Line("Speaker 1", 2000, 3000, "bye"))
        val dir = Files.createTempDirectory("labels").toFile()
        val labels = MinutesSpeakerLabelServiceImpl(accountId, File(dir, "state.json"), RpcVoicePrintEmbeddingGateway(),
            VoicePrintServiceImpl(File(dir, "references.json"), accountId, RpcVoicePrintEmbeddingGateway(), { VoicePrintAccountProfile(accountId, "Ann") }))
        qn<MinutesBatchUpdateParagraphNickNameResponseModel> { labels.manualLabel(MinutesBatchUpdateParagraphNickNameRequestModel().apply {
            // the paragraph the caller is on, as list item and current paragraph: the client writes the second as a reference
            currentParagraph = ParagraphID().apply { paragraphId = 1L; startTime = 0L }
            // globalChange "true" asks for every paragraph of the chosen paragraph's speaker to be
            // renamed.
            taskUuid = "l1"; paragraphIDList = listOf(currentParagraph); nickName = "Ann"; globalChange = "true"
        }, it) }
        val page = qn<MinutesTranscriptPage> { RpcMinutesDetailGateway().loadTranscript("l1", null, 0, callback = it) }
        // Both Speaker 1 paragraphs became "Ann", while the Speaker 2 paragraph kept its name.
        assertEquals(listOf("Ann", "Speaker 2", "Ann"), page.paragraphs.map { it.speakerName })
        // The manually labelled name is now among the account's marked speakers.
        assertEquals(listOf("Ann"), qn<List<String>> { RpcMinutesDetailGateway().loadMarkedSpeakers(it) })
        val current = ParagraphID().apply { paragraphId = 2L; startTime = 1000L }
        // With the global flag false, only the paragraph passed in, the second one starting at
        // 1000 ms, is renamed.
        qn<MinutesBatchUpdateParagraphNickNameResponseModel> { RpcMinutesDetailGateway().changeSpeaker("l1", listOf(current), current, null, "Bob", false, it) }
        assertEquals(listOf("Ann", "Bob", "Ann"), qn<MinutesTranscriptPage> { RpcMinutesDetailGateway().loadTranscript("l1", null, 0, callback = it) }.paragraphs.map { it.speakerName })
    }

    @Test
    fun editedParagraphIsSavedAndReloaded() {
        minutes("e1", RecordingStore.Line(null, 0, 1000, "hello wrld"), RecordingStore.Line(null, 1000, 2000, "bye"))
        val detail = RpcMinutesDetailGateway()
        val session = MinutesParagraphEditSession().apply { setSource(qn<MinutesTranscriptPage> { detail.loadTranscript("e1", null, 0, callback = it) }.paragraphs) }
        // In the paragraph keyed 0L, replaces 4 characters from offset 6; in "hello wrld" that is
        // "wrld", so the text becomes "hello world".
        session.replaceRange(0L, 6, 4, "world")
        val saved = qn<List<MinutesParagraphModel>> { detail.updateParagraphs(session.buildRequest("e1")!!, it) }
        // applyServerResult returns [0L], the key of the one paragraph that was edited.
        assertEquals(listOf(0L), session.applyServerResult(saved))
        // A fresh load shows the edit saved, with the untouched second paragraph unchanged.
        assertEquals(listOf("hello world", "bye"), qn<MinutesTranscriptPage> { detail.loadTranscript("e1", null, 0, callback = it) }.paragraphs.map { it.content })
    }

    /** Connects and gives the account a ready minutes task with this transcript; returns the account id. */
    private fun minutes(uuid: String, vararg lines: RecordingStore.Line): String = connect().getString("accountId").also {
        // The task's duration is taken from the last line's end time, so at least one line has to
        // be passed in.
        RecordingStore.put(it, RecordingStore.Task(uuid, uuid, RecordingStore.READY, lines.last().endTime, transcript = lines.toList()))
    }

    private fun <T> await(start: ((Result<T>) -> Unit) -> Unit): T {
        var outcome: Result<T>? = null
        // Unlike the other test classes' outcome, every callback overwrites the result, so the
        // last one delivered before the wait ends wins.
        start { outcome = it }
        // Waits up to 20 s; a failed result is then rethrown by getOrThrow.
        waitFor { outcome != null }
        return outcome!!.getOrThrow()
    }

    /**
     * Adapts a Callback, as used by A1RpcServer, turning onException's code and message into an
     * AssertionError.
     */
    private fun <T> cb(start: (Callback<T>) -> Unit): T = await { done ->
        start(object : Callback<T> {
            override fun onSuccess(t: T) { done(Result.success(t)) }
            override fun onException(code: String, msg: String) { done(Result.failure(AssertionError("$code $msg"))) }
        })
    }

    /**
     * Adapts a QNCallback, as used by the gateways, turning the error's code and reason into an
     * AssertionError.
     */
    private fun <T> qn(start: (QNCallback<T>) -> Unit): T = await { done ->
        start(object : QNCallback<T> {
            override fun onSuccess(result: T) { done(Result.success(result)) }
            override fun onException(exception: QNError) { done(Result.failure(AssertionError("${exception.code} ${exception.reason}"))) }
        })
    }
}

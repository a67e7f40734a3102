package com.obtaren.qwnote.paas

import android.os.Looper
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.data.RpcMinutesDetailGateway
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptPage
import com.obtaren.qwnote.paas.offline.FileOfflineMinutesTaskStore
import com.obtaren.qwnote.paas.offline.MockOfflineMinutesGateway
import com.obtaren.qwnote.paas.offline.OfflineMinutesRequest
import com.obtaren.qwnote.paas.offline.OfflineMinutesServiceImpl
import com.obtaren.qwnote.paas.offline.OfflineMinutesState
import com.obtaren.qwnote.paas.upload.MinutesUploadServiceImpl
import com.obtaren.qwnote.paas.upload.MockOssUploader
import com.obtaren.qwnote.paas.voiceprint.VoicePrintAccountProfile
import com.obtaren.qwnote.paas.voiceprint.VoicePrintEmbeddingGateway
import com.obtaren.qwnote.paas.voiceprint.VoicePrintServiceImpl
import com.obtaren.qwnote.paas.voiceprint.VoicePrintVector
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConfig
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteRpcToken
import com.obtaren.qwnote.rpc.LiteRpcTokenProvider
import com.obtaren.qwnote.rpc.LiteSubscription
import demo.backend.DemoBackend
import demo.backend.RecordingStore
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MinutesJobsTest {
    @Test
    fun minutesDetailTranscriptComesFromTheCloudThroughLiteRpc() {
        val backend = DemoBackend("13800000000:123456:Ann").start(0)
        try {
            val http = OkHttpClient()
            fun post(path: String, token: String?, body: String): JSONObject {
                val request = Request.Builder().url("http://127.0.0.1:${backend.port}$path")
                    .post(RequestBody.create(MediaType.parse("application/json"), body))
                token?.let { request.header("Authorization", "Bearer $it") }
                return http.newCall(request.build()).execute().use { JSONObject(it.body()!!.string()) }
            }
            val app = RuntimeEnvironment.getApplication()
            QNRuntime.initialize(app, QNRuntime.RunningMode.DEBUG, "demo", "demo-app-key", "did", "1", QNRuntime.Environment.RELEASE,
                QNRuntime.Flavor.STANDARD, QNRuntime.Artifact.QWEN_NOTE_SDK)
            val token = post("/api/auth/login", null, """{"phone":"13800000000","password":"123456"}""").getString("token")
            val credential = post("/api/qwen-note/credential", token, "{}").getJSONObject("data")
            RecordingStore.put(credential.getString("accountId"), RecordingStore.Task("task-1", "Weekly", RecordingStore.READY, 4000,
                transcript = listOf(RecordingStore.Line("Ann", 0, 1500, "Good morning"), RecordingStore.Line("Bob", 1500, 4000, "Hello all"))))
            LiteRPC.getInstance().configure(app, LiteRpcConfig())
            LiteRPC.getInstance().setTokenProvider(object : LiteRpcTokenProvider {
                override fun requestToken(callback: QNCallback<LiteRpcToken>) {
                    val fresh = post("/api/qwen-note/credential", token, "{}").getJSONObject("data")
                    callback.onSuccess(LiteRpcToken(fresh.getString("accessToken"), fresh.getString("accessUrl")))
                }
            })
            LiteRPC.getInstance().updateToken(LiteRpcToken(credential.getString("accessToken"), credential.getString("accessUrl")))
            waitFor { LiteRPC.getInstance().connectionState() == LiteRpcConnectionState.READY }

            var page: Result<MinutesTranscriptPage>? = null
            RpcMinutesDetailGateway().loadTranscript("task-1", null, 0L, callback = object : QNCallback<MinutesTranscriptPage> {
                override fun onSuccess(value: MinutesTranscriptPage) { page = Result.success(value) }
                override fun onException(error: QNError) { page = Result.failure(AssertionError("${error.code} ${error.reason}")) }
            })
            waitFor { page != null }
            val paragraphs = page!!.getOrThrow().paragraphs
            assertEquals(listOf("Ann: Good morning", "Bob: Hello all"), paragraphs.map { "${it.speakerName}: ${it.content}" })
            assertEquals(listOf(0L, 1500L), paragraphs.map { it.startMs })
        } finally {
            LiteRPC.getInstance().shutdown()
            backend.stop()
        }
    }

    @Test
    fun offlineMinutesOfAnUploadedRecordingCompleteAndAResubmitAfterRestartGetsTheSameTask() {
        val root = Files.createTempDirectory("minutes").toFile()
        val audio = File(root, "meeting.ogg").apply { writeBytes(ByteArray(256) { 7 }) }
        val request = OfflineMinutesRequest(audio.path, requestId = "r1", durationMs = 1000)
        fun service() = OfflineMinutesServiceImpl(FileOfflineMinutesTaskStore(File(root, "tasks"), "acct"),
            MockOfflineMinutesGateway(root), MinutesUploadServiceImpl(MockOssUploader()))
        val first = service()
        val taskId = first.submit(request).taskId
        waitFor { first.task(taskId)?.terminal == true }
        val done = first.task(taskId)!!
        assertEquals(done.errorCode, OfflineMinutesState.COMPLETED, done.state)
        first.close()

        val again = service().submit(request)
        assertEquals(listOf(taskId, "COMPLETED", done.minutesId), listOf(again.taskId, again.state.name, again.minutesId))
        assertTrue(done.minutesId.isNotEmpty())
    }

    @Test
    fun voicePrintReferencesSavedForAnAccountMatchTheClosestSpeakerAfterReload() {
        val file = File(Files.createTempDirectory("voiceprint").toFile(), "references.json")
        val gateway = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VoicePrintEmbeddingGateway::class.java)) { _, _, _ -> null }
            as VoicePrintEmbeddingGateway
        fun service() = VoicePrintServiceImpl(file, "acct", gateway, { VoicePrintAccountProfile("acct", "Me") }, true, { LiteSubscription {} }, { false })
        service().save(listOf(
            VoicePrintVector("ENROLL:me", "v1", 3, listOf(1.0, 0.0, 0.0)),
            VoicePrintVector("label:ann", "v1", 3, listOf(0.0, 1.0, 0.0)),
        ))
        val matches = service().compare(VoicePrintVector("speaker-1", "v1", 3, listOf(0.9, 0.1, 0.0)))
        assertEquals(listOf("ENROLL:me"), matches.map { it.key })
    }

    private fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(cond())
    }
}

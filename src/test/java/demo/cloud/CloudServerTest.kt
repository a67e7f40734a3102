package demo.cloud

import android.os.Looper
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.data.RpcMinutesDetailGateway
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.model.MinutesDetailEntry
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptPage
import com.obtaren.qwnote.paas.home.data.RpcMinutesListGateway
import com.obtaren.qwnote.paas.home.model.MinutesListStatus
import com.obtaren.qwnote.paas.home.model.minutesListStatus
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListReqModel
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client.DeviceIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client.DeviceMonitorIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.BindAndActiveModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.QueryUserBindDevicesRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.ReportDeviceBindStatusRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateGenerateMinutesTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.client.DeviceFileIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileRequestModel
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConfig
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteRpcToken
import com.obtaren.qwnote.rpc.LiteRpcTokenProvider
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadInfo
import demo.backend.DemoBackend
import demo.backend.RecordingStore
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudServerTest {
    private val backend = DemoBackend("13800000000:123456:Ann").start(0)
    private val http = OkHttpClient()
    private val rpc = LiteRPC.getInstance()
    private val tokenRequests = AtomicInteger()

    @After
    fun tearDown() {
        rpc.shutdown()
        backend.stop()
    }

    private fun post(path: String, token: String?, body: String): JSONObject {
        val request = Request.Builder().url("http://127.0.0.1:${backend.port}$path")
            .post(RequestBody.create(MediaType.parse("application/json"), body))
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.newCall(request.build()).execute().use { JSONObject(it.body()!!.string()) }
    }

    private fun <T> await(start: (RpcRequestHandler<T>) -> Unit): T {
        var outcome: Result<T>? = null
        start(object : RpcRequestHandler<T>() {
            override fun onLoadSuccess(result: T) { outcome = Result.success(result) }
            override fun onException(code: String, reason: String, e: Throwable?) { outcome = Result.failure(AssertionError("$code $reason")) }
        })
        waitFor { outcome != null }
        return outcome!!.getOrThrow()
    }

    private fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(cond())
    }

    /** Logs in to the backend, then connects LiteRPC with a forged token: the cloud's 401 makes it ask the provider for the backend's credential. */
    private fun connect(): String {
        val app = RuntimeEnvironment.getApplication()
        QNRuntime.initialize(app, QNRuntime.RunningMode.DEBUG, "demo", "demo-app-key", "did", "1", QNRuntime.Environment.RELEASE,
            QNRuntime.Flavor.STANDARD, QNRuntime.Artifact.QWEN_NOTE_SDK)
        val token = post("/api/auth/login", null, """{"phone":"13800000000","password":"123456"}""").getString("token")
        val credential = post("/api/qwen-note/credential", token, "{}").getJSONObject("data")
        rpc.configure(app, LiteRpcConfig())
        rpc.setTokenProvider(object : LiteRpcTokenProvider {
            override fun requestToken(callback: QNCallback<LiteRpcToken>) {
                tokenRequests.incrementAndGet()
                val fresh = post("/api/qwen-note/credential", token, "{}").getJSONObject("data")
                callback.onSuccess(LiteRpcToken(fresh.getString("accessToken"), fresh.getString("accessUrl")))
            }
        })
        rpc.updateToken(LiteRpcToken("forged", credential.getString("accessUrl")))
        waitFor { rpc.connectionState() == LiteRpcConnectionState.READY }
        assertEquals(1, tokenRequests.get())
        return credential.getString("accountId")
    }

    @Test
    fun commonFileUploadsToItsTargetAndCommits() {
        connect()
        val file = File.createTempFile("voice", ".wav").apply { writeBytes(ByteArray(640) { it.toByte() }) }
        var outcome: String? = null
        rpc.uploadFile("qwennote_voiceprint", LiteRpcFileUploadInfo(file.path, "v1", "wav"), object : LiteRpcFileUploadCallback {
            override fun onSuccess(mediaId: String) { outcome = mediaId }
            override fun onFailure(code: String, message: String) { outcome = "failed $code $message" }
        })
        waitFor { outcome != null }
        assertArrayEquals(outcome, file.readBytes(), http.newCall(Request.Builder().url(outcome!!).build()).execute().use { it.body()!!.bytes() })
    }

    @Test
    fun loginBindListAndTranscribeReachTheCloud() {
        val accountId = connect()
        val bound = await { rpc.getService(DeviceIService::class.java).bindAndActive(BindAndActiveModel().apply {
            desc = "SN0001"; nick = "A1"; devServid = 7; deviceMac = "AA:BB"; bindTargetId = accountId
        }, it) }
        val monitor = rpc.getService(DeviceMonitorIService::class.java)
        assertTrue(bound.activeCode.isNotEmpty())
        assertEquals(emptyList<Any>(), await { monitor.queryUserBindDevices(QueryUserBindDevicesRequestModel(), it) }.deviceModel.orEmpty())
        await<Void?> { rpc.getService(DeviceIService::class.java).reportDeviceBindStatus(ReportDeviceBindStatusRequestModel().apply {
            deviceId = bound.devId.toLong(); bindStatus = 1; bindTargetId = accountId
        }, it) }
        val devices = await { monitor.queryUserBindDevices(QueryUserBindDevicesRequestModel(), it) }.deviceModel
        assertEquals(listOf(bound.devId), devices.map { it.deviceId })
        assertEquals("SN0001", devices[0].sn)

        val file = await { rpc.getService(DeviceFileIService::class.java).createFile(CreateFileRequestModel().apply {
            this.accountId = accountId; fileName = "meeting.wav"; deviceId = bound.devId.toLong(); attributes = mapOf("fileSize" to "320")
        }, it) }.file!!
        val task = await { rpc.getService(DeviceTaskIService::class.java).createGenerateMinutesTask(CreateGenerateMinutesTaskRequestModel().apply {
            this.accountId = accountId; deviceId = bound.devId.toLong(); fileIds = listOf(file.fileId)
        }, it) }.generateMinutesTask!!
        val minutesId = task.minutes!!.single().minutesId
        assertEquals(file.fileId, task.minutes!!.single().fileId)
        val token = post("/api/auth/login", null, """{"phone":"13800000000","password":"123456"}""").getString("token")
        val listed = post("/api/recordings", token, "{}").getJSONArray("items").getJSONObject(0)
        assertEquals(minutesId, listed.getString("taskUuid"))
        assertEquals("meeting.wav", listed.getString("title"))
        waitFor { RecordingStore.task(accountId, minutesId)!!.status == RecordingStore.READY }
        val page = qn<FetchMinutesDataListRspModel> { RpcMinutesListGateway().fetchMinutesDataList(FetchMinutesDataListReqModel().apply { pageSize = 10 }, it) }
        assertEquals(MinutesListStatus.SUMMARY_COMPLETED, page.itemList.single { it.uuid == minutesId }.minutesListStatus())
        val detail = RpcMinutesDetailGateway()
        assertEquals("meeting.wav", qn<MinutesDetail> { detail.loadDetail(MinutesDetailEntry(taskUuid = minutesId), it) }.portalTaskModel.title)
        val transcript = qn<MinutesTranscriptPage> { detail.loadTranscript(minutesId, null, 0, callback = it) }
        assertEquals("meeting.wav, 320 bytes", transcript.paragraphs.single().content)
    }

    private fun <T> qn(start: (QNCallback<T>) -> Unit): T {
        var outcome: Result<T>? = null
        start(object : QNCallback<T> {
            override fun onSuccess(result: T) { outcome = Result.success(result) }
            override fun onException(exception: QNError) { outcome = Result.failure(AssertionError("${exception.code} ${exception.reason}")) }
        })
        waitFor { outcome != null }
        return outcome!!.getOrThrow()
    }
}

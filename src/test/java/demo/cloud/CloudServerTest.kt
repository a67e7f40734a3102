package demo.cloud

import com.alibaba.fastjson.JSON
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.BindAndActiveModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.BindDeviceModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.QueryUserBindDevicesRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.QueryUserBindDevicesResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateGenerateMinutesTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateGenerateMinutesTaskResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileResultModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphResponseModel
import com.obtaren.qwnote.rpc.LiteRpcResponse
import com.obtaren.qwnote.rpc.upload.CommitCommonFileRequestModel
import com.obtaren.qwnote.rpc.upload.CommitCommonFileResultModel
import com.obtaren.qwnote.rpc.upload.OssUploadError
import com.obtaren.qwnote.rpc.upload.OssUploadTarget
import com.obtaren.qwnote.rpc.upload.RequestCommonFileUploadRequestModel
import com.obtaren.qwnote.rpc.upload.RequestCommonFileUploadResultModel
import com.obtaren.qwnote.rpc.upload.S3Uploader
import com.obtaren.qwnote.rpc.websocket.LiteRpcJson
import com.obtaren.qwnote.rpc.websocket.buildRegHeaders
import demo.backend.DemoBackend
import demo.backend.RecordingStore
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudServerTest {
    private val backend = DemoBackend("13800000000:123456:Ann").start(0)
    private val http = OkHttpClient()
    private val replies = LinkedBlockingQueue<String>()
    private var mid = 0

    @After
    fun tearDown() = backend.stop()

    private fun post(path: String, token: String?, body: String): JSONObject {
        val request = Request.Builder().url("http://127.0.0.1:${backend.port}$path")
            .post(RequestBody.create(MediaType.parse("application/json"), body))
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.newCall(request.build()).execute().use { JSONObject(it.body()!!.string()) }
    }

    private fun call(socket: WebSocket, uri: String, headers: Map<String, String>, body: Any?): LiteRpcResponse {
        val frame = JSONObject().put("lwp", uri).put("headers", LiteRpcJson.mapToJson(headers).put("mid", "${++mid} 0"))
        body?.let { frame.put("body", LiteRpcJson.parseBody(JSON.toJSONString(it).toByteArray())) }
        socket.send(frame.toString())
        val reply = JSONObject(replies.poll(10, TimeUnit.SECONDS)!!)
        assertEquals("$mid 0", reply.getJSONObject("headers").getString("mid"))
        return LiteRpcResponse(reply.getInt("code"), LiteRpcJson.bodyToBytes(reply.opt("body")))
    }

    private fun <T> rpc(socket: WebSocket, uri: String, model: Any, type: Class<T>): T {
        val response = call(socket, "/r/Adaptor/$uri", emptyMap(), listOf(model))
        assertEquals(response.bodyText(), 200, response.code)
        return JSON.parseObject(response.bodyText(), type)
    }

    private fun connect(token: String): Pair<WebSocket, String> {
        val credential = post("/api/qwen-note/credential", token, "{}").getJSONObject("data")
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(credential.getString("accessUrl")).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { replies.add(text) }
        })
        assertEquals(401, call(socket, "/reg", buildRegHeaders("demo-app-key", "did", "ua", "forged"), null).code)
        assertEquals(200, call(socket, "/reg", buildRegHeaders("demo-app-key", "did", "ua", credential.getString("accessToken")), null).code)
        return socket to credential.getString("accountId")
    }

    private fun login() = post("/api/auth/login", null, """{"phone":"13800000000","password":"123456"}""").getString("token")

    @Test
    fun commonFileUploadsToItsTargetAndCommits() {
        val (socket, _) = connect(login())
        val request = RequestCommonFileUploadRequestModel().apply { bizType = "qwennote_voiceprint"; fileName = "v1"; extension = "wav" }
        val commit = CommitCommonFileRequestModel().apply { bizType = "qwennote_voiceprint"; fileName = "v1"; extension = "wav" }
        val info = rpc(socket, "QwenNoteFileI/requestCommonFileUpload", request, RequestCommonFileUploadResultModel::class.java).ossUploadInfo!!
        assertEquals(404, call(socket, "/r/Adaptor/QwenNoteFileI/commitCommonFile", emptyMap(), listOf(commit)).code)
        val file = File.createTempFile("voice", ".wav").apply { writeBytes(ByteArray(640) { it.toByte() }) }
        val target = OssUploadTarget(info.endpoint!!, info.bucket!!, info.fileName!!, info.accessKeyId!!, info.accessKeySecret!!,
            info.securityToken!!, info.expiration!!, info.region)
        val errors = LinkedBlockingQueue<Any>()
        S3Uploader().upload(file.path, target.copy(securityToken = "forged"), {}) { errors.add(it ?: "ok") }
        assertEquals("s3_http_403", (errors.poll(10, TimeUnit.SECONDS) as OssUploadError).code)
        S3Uploader().upload(file.path, target, {}) { errors.add(it ?: "ok") }
        assertEquals("ok", errors.poll(10, TimeUnit.SECONDS))
        val url = rpc(socket, "QwenNoteFileI/commitCommonFile", commit, CommitCommonFileResultModel::class.java).resourceUrl!!
        assertArrayEquals(file.readBytes(), http.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.bytes() })
        socket.close(1000, "done")
    }

    @Test
    fun loginBindListAndTranscribeReachTheCloud() {
        val token = login()
        val (socket, accountId) = connect(token)

        val bound = rpc(socket, "DeviceI/bindAndActive", BindAndActiveModel().apply {
            desc = "SN0001"; nick = "A1"; devServid = 7; deviceMac = "AA:BB"; bindTargetId = accountId
        }, BindDeviceModel::class.java)
        val devices = rpc(socket, "DeviceMonitorI/queryUserBindDevices",
            QueryUserBindDevicesRequestModel(), QueryUserBindDevicesResultModel::class.java).deviceModel
        assertEquals(listOf(bound.devId), devices.map { it.deviceId })
        assertEquals("SN0001", devices[0].sn)

        val file = rpc(socket, "DeviceFileI/createFile", CreateFileRequestModel().apply {
            this.accountId = accountId; fileName = "meeting.wav"; deviceId = bound.devId.toLong(); attributes = mapOf("fileSize" to "320")
        }, CreateFileResultModel::class.java).file!!
        val task = rpc(socket, "DeviceTaskI/createGenerateMinutesTask", CreateGenerateMinutesTaskRequestModel().apply {
            this.accountId = accountId; deviceId = bound.devId.toLong(); fileIds = listOf(file.fileId)
        }, CreateGenerateMinutesTaskResultModel::class.java).generateMinutesTask!!
        val minutesId = task.minutes!!.single().minutesId
        assertEquals(file.fileId, task.minutes!!.single().fileId)
        val listed = post("/api/recordings", token, "{}").getJSONArray("items").getJSONObject(0)
        assertEquals(minutesId, listed.getString("taskUuid"))
        assertEquals("meeting.wav", listed.getString("title"))
        val deadline = System.currentTimeMillis() + 10_000
        while (RecordingStore.task(accountId, minutesId)!!.status != RecordingStore.READY && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val paragraphs = rpc(socket, "MinutesAppI/minutesParagraphList", MinutesParagraphRequestModel().apply { taskUuid = minutesId },
            MinutesParagraphResponseModel::class.java).itemList
        assertEquals("meeting.wav, 320 bytes", paragraphs.single().paragraph)
        socket.close(1000, "done")
    }
}

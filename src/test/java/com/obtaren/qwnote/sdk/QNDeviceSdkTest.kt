package com.obtaren.qwnote.sdk

import com.obtaren.qwnote.sdk.openapi.QNBindRequest
import com.obtaren.qwnote.sdk.openapi.QNBoundDevice
import com.obtaren.qwnote.sdk.openapi.QNCallback
import com.obtaren.qwnote.sdk.openapi.QNDeviceConfig
import com.obtaren.qwnote.sdk.openapi.QNDeviceCredential
import com.obtaren.qwnote.sdk.openapi.QNDeviceFile
import com.obtaren.qwnote.sdk.openapi.QNDeviceListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceSDK
import com.obtaren.qwnote.sdk.openapi.QNDeviceSession
import com.obtaren.qwnote.sdk.openapi.QNScanOptions
import com.obtaren.qwnote.sdk.openapi.QNScannedDevice
import com.obtaren.qwnote.sdk.openapi.QNUnbindRequest
import demo.backend.DemoBackend
import demo.card.CardShadows
import demo.card.SimulatedCard
import demo.waitFor
import java.io.File
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QNDeviceSdkTest {
    private val backend = DemoBackend("13800000000:123456:Ann").start(0)
    private val app = RuntimeEnvironment.getApplication()
    private val card = SimulatedCard(dir = File(app.filesDir, "card"))

    @After
    fun tearDown() = backend.stop()

    private fun post(path: String, token: String?, body: String): JSONObject {
        val request = Request.Builder().url("http://127.0.0.1:${backend.port}$path")
            .post(RequestBody.create(MediaType.parse("application/json"), body))
        token?.let { request.header("Authorization", "Bearer $it") }
        return OkHttpClient().newCall(request.build()).execute().use { JSONObject(it.body()!!.string()) }
    }

    @Test
    fun loggedInSdkScansBindsListsFilesAndUnbindsTheCard() {
        CardShadows.install(app, card)
        val token = post("/api/auth/login", null, """{"phone":"13800000000","password":"123456"}""").getString("token")
        val credential = post("/api/qwen-note/credential", token, "{}").getJSONObject("data")
        QNDeviceSDK.init(app, QNDeviceConfig(credential.getString("appKey"), "did"))
        var scanned = emptyList<QNScannedDevice>()
        QNDeviceSDK.addListener(object : QNDeviceListener() {
            override fun onDeviceScanResultsChanged(devices: List<QNScannedDevice>) { scanned = devices }
        })
        QNDeviceSDK.login(QNDeviceCredential(credential.getString("accountId"), credential.getString("accessUrl"), credential.getString("accessToken")))
        waitFor { QNDeviceSDK.isLogin() }

        QNDeviceSDK.startDeviceScan(QNScanOptions(timeoutMs = 10_000))
        waitFor(20_000) { scanned.isNotEmpty() }
        QNDeviceSDK.stopDeviceScan()
        val session = call<QNDeviceSession> { QNDeviceSDK.bindDevice(QNBindRequest(scanned.single().sn), it) }
        val bound = call<List<QNBoundDevice>> { QNDeviceSDK.getBoundDevices(it) }.single()
        assertEquals(scanned.single().sn, bound.sn)

        val files = call<List<QNDeviceFile>> { session.getDeviceFiles(it) }
        assertEquals(card.recordings.keys.sorted().map { it.toString() }, files.map { it.fid }.sorted())

        call<Unit> { QNDeviceSDK.unbindDevice(QNUnbindRequest(bound.deviceId), it) }
        assertEquals(emptyList<QNBoundDevice>(), call<List<QNBoundDevice>> { QNDeviceSDK.getBoundDevices(it) })
    }

    private fun <T> call(start: (QNCallback<T>) -> Unit): T {
        var outcome: Result<T>? = null
        start(object : QNCallback<T> {
            override fun onSuccess(result: T) { outcome = Result.success(result) }
            override fun onException(code: String, message: String) { outcome = Result.failure(AssertionError("$code $message")) }
        })
        waitFor(20_000) { outcome != null }
        return outcome!!.getOrThrow()
    }
}

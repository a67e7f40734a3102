package com.obtaren.qwnote.sdk

import com.obtaren.qwnote.quabezo.CloudFileTranscriptionState
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.sdk.openapi.QNBindRequest
import com.obtaren.qwnote.sdk.openapi.QNBoundDevice
import com.obtaren.qwnote.sdk.openapi.QNCallback
import com.obtaren.qwnote.sdk.openapi.QNDeviceConfig
import com.obtaren.qwnote.sdk.openapi.QNDeviceCredential
import com.obtaren.qwnote.sdk.openapi.QNDeviceFile
import com.obtaren.qwnote.sdk.openapi.QNDeviceListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceFileSyncStatus
import com.obtaren.qwnote.sdk.openapi.QNDeviceSessionListener
import com.obtaren.qwnote.sdk.openapi.QNFileTranscriptionSubmitStatus
import com.obtaren.qwnote.sdk.openapi.QNLocalFile
import com.obtaren.qwnote.sdk.openapi.QNDeviceSDK
import com.obtaren.qwnote.sdk.openapi.QNDeviceSession
import com.obtaren.qwnote.sdk.openapi.QNScanOptions
import com.obtaren.qwnote.sdk.openapi.QNScannedDevice
import com.obtaren.qwnote.sdk.openapi.QNUnbindRequest
import com.obtaren.qwnote.sdk.openapi.QwenNoteClient
import demo.backend.DemoBackend
import demo.card.CardShadows
import demo.card.SimulatedCard
import demo.sdkCredential
import demo.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
    fun tearDown() {
        waitFor { !card.sessionOpen }
        card.worker.submit {}.get() // the phone closes its link on the card's thread, before the next test's app
        QNDeviceSDK.logout()
        backend.stop()
    }

    /**
     * One test runs the device jobs in the order a host runs them: the SDK is a process-wide singleton
     * whose BLE link would outlive a test's Robolectric application.
     */
    @Test
    fun loggedInSdkBindsTheCardSyncsAFileSubmitsItsTranscriptionAndUnbinds() {
        CardShadows.install(app, card)
        val credential = backend.sdkCredential()
        val accountId = credential.getString("accountId")
        QNDeviceSDK.init(app, QNDeviceConfig(credential.getString("appKey"), "did"))
        var scanned = emptyList<QNScannedDevice>()
        QNDeviceSDK.addListener(object : QNDeviceListener() {
            override fun onDeviceScanResultsChanged(devices: List<QNScannedDevice>) { scanned = devices }
        })
        QNDeviceSDK.login(QNDeviceCredential(accountId, credential.getString("accessUrl"), credential.getString("accessToken")))
        waitFor { QNDeviceSDK.isLogin() }
        QNDeviceSDK.startDeviceScan(QNScanOptions(timeoutMs = 10_000))
        waitFor(20_000) { scanned.isNotEmpty() }
        QNDeviceSDK.stopDeviceScan()
        val session = call<QNDeviceSession> { QNDeviceSDK.bindDevice(QNBindRequest(scanned.single().sn), it) }
        val deviceId = session.getDeviceInfo().deviceId
        assertEquals(listOf(deviceId), call<List<QNBoundDevice>> { QNDeviceSDK.getBoundDevices(it) }.map { it.deviceId })
        val files = call<List<QNDeviceFile>> { session.getDeviceFiles(it) }
        assertEquals(card.recordings.keys.map { it.toString() }, files.map { it.fid }.sorted())

        val fid = card.recordings.lastKey()
        var synced = -1
        session.addListener(object : QNDeviceSessionListener() {
            override fun onFileSyncAllCompleted(successCount: Int, total: Int) { synced = successCount }
        })
        session.syncFiles(listOf(fid.toString()))
        waitFor(20_000) { synced >= 0 }
        assertEquals(QNDeviceFileSyncStatus.SYNCED, session.getDeviceFileSyncStatus(fid.toString()))
        val local = call<List<QNLocalFile>> { QNDeviceSDK.getLocalFiles(deviceId, it) }.single { it.fid == fid.toString() }
        assertArrayEquals(card.recordings[fid]!!.file.readBytes(), File(local.filePath).readBytes())
        call<Unit> { QNDeviceSDK.transcribeFile(deviceId, local.fid, it) }
        waitFor { QNDeviceSDK.getFileTranscriptionSubmitStatus(deviceId, local.fid) == QNFileTranscriptionSubmitStatus.SUBMITTED }
        // The cloud pushes the file's finished minutes; the device engine the SDK runs on reports it.
        waitFor(20_000) { QwenNoteClient.quabezo().getCloudFileTranscriptionState(QuabezoFileIdentity(deviceId, fid)) == CloudFileTranscriptionState.Transcribed }

        call<Unit> { QNDeviceSDK.unbindDevice(QNUnbindRequest(deviceId), it) }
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

/*
 * Runs the device SDK end to end under Robolectric, against an in-process DemoBackend and a
 * SimulatedCard reached through CardShadows. Each test calls bindCard to log in, scan and bind the
 * card, then drives the session and checks the card's state, the SDK's callbacks and the local or
 * cloud results. The call helper turns each QNCallback into a returned value or an AssertionError,
 * and waitFor polls for state that listeners set. tearDown unbinds, waits for the card's link to
 * close and logs out, because QNDeviceSDK is shared by every test in the process.
 */
package com.obtaren.qwnote.sdk

import com.obtaren.qwnote.quabezo.CloudFileTranscriptionState
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.melvador.MelvaDorChangeListener
import com.obtaren.qwnote.quabezo.melvador.MelvaDorDeleteCallback
import com.obtaren.qwnote.quabezo.melvador.MelvaDorItem
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaConfirmation
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaInterruption
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaRequest
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.quabezo.melvador.MelvaDorListCallback
import com.obtaren.qwnote.sdk.openapi.QNAudioSourceInfo
import com.obtaren.qwnote.sdk.openapi.QNBindRequest
import com.obtaren.qwnote.sdk.openapi.QNBoundDevice
import com.obtaren.qwnote.sdk.openapi.QNCallback
import com.obtaren.qwnote.sdk.openapi.QNConnectionState
import com.obtaren.qwnote.sdk.openapi.QNDeviceConfig
import com.obtaren.qwnote.sdk.openapi.QNDeviceCredential
import com.obtaren.qwnote.sdk.openapi.QNDeviceFile
import com.obtaren.qwnote.sdk.openapi.QNDeviceListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceFileSyncStatus
import com.obtaren.qwnote.sdk.openapi.QNDeviceSessionListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceStatus
import com.obtaren.qwnote.sdk.openapi.QNFirmwareInfo
import com.obtaren.qwnote.sdk.openapi.QNFileTranscriptionSubmitStatus
import com.obtaren.qwnote.sdk.openapi.QNLocalFile
import com.obtaren.qwnote.sdk.openapi.QNOtaCallback
import com.obtaren.qwnote.sdk.openapi.QNOtaRequest
import com.obtaren.qwnote.sdk.openapi.QNRecordingState
import com.obtaren.qwnote.sdk.openapi.QNRecordingStatus
import com.obtaren.qwnote.sdk.openapi.QNDeviceSDK
import com.obtaren.qwnote.sdk.openapi.QNDeviceSession
import com.obtaren.qwnote.sdk.openapi.QNScanOptions
import com.obtaren.qwnote.sdk.openapi.QNScheduleRecordingInfo
import com.obtaren.qwnote.sdk.openapi.QNScheduleRecordingItem
import com.obtaren.qwnote.sdk.openapi.QNTransferMode
import com.obtaren.qwnote.sdk.openapi.QNScannedDevice
import com.obtaren.qwnote.sdk.openapi.QNUnbindRequest
import com.obtaren.qwnote.sdk.openapi.QwenNoteClient
import demo.backend.DemoBackend
import demo.card.CardShadows
import demo.cloud.CloudServer
import demo.card.SimulatedCard
import demo.sdkCredential
import demo.waitFor
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QNDeviceSdkTest {
    /**
     * Each test instance starts its own backend, and tearDown stops it.
     */
    private val backend = DemoBackend("13800000000:123456:Ann").start(0)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The card keeps its files under the application's files directory.
     */
    private val card = SimulatedCard(dir = File(app.filesDir, "card"))

    /** Each test leaves the card unbound and its link closed: the SDK is a process-wide singleton whose BLE link would outlive a test's application. */
    @After
    fun tearDown() {
        // Unbinding goes through the call helper, so a failed unbind fails tearDown.
        QNDeviceSDK.getConnectedSession()?.let { s -> call<Unit> { QNDeviceSDK.unbindDevice(QNUnbindRequest(s.getDeviceInfo().deviceId), it) } }
        waitFor { !card.sessionOpen }
        card.worker.submit {}.get() // the phone closes its link on the card's thread, before the next test's app
        QNDeviceSDK.logout()
        backend.stop()
    }

    @Test
    fun loggedInSdkBindsTheCardSyncsAFileSubmitsItsTranscriptionAndUnbinds() {
        val session = bindCard()
        val deviceId = session.getDeviceInfo().deviceId
        // The account's bound list holds exactly the card just bound.
        assertEquals(listOf(deviceId), call<List<QNBoundDevice>> { QNDeviceSDK.getBoundDevices(it) }.map { it.deviceId })
        val files = call<List<QNDeviceFile>> { session.getDeviceFiles(it) }
        // The listed ids are sorted before they are compared with the card's keys, so the order of
        // the reply doesn't matter.
        assertEquals(card.recordings.keys.map { it.toString() }, files.map { it.fid }.sorted())

        val fid = card.recordings.lastKey()
        // -1 means onFileSyncAllCompleted hasn't run yet; once it runs, it stores the success
        // count here.
        var synced = -1
        session.addListener(object : QNDeviceSessionListener() {
            override fun onFileSyncAllCompleted(successCount: Int, total: Int) { synced = successCount }
        })
        session.syncFiles(listOf(fid.toString()))
        waitFor(20_000) { synced >= 0 }
        assertEquals(QNDeviceFileSyncStatus.SYNCED, session.getDeviceFileSyncStatus(fid.toString()))
        val local = call<List<QNLocalFile>> { QNDeviceSDK.getLocalFiles(deviceId, it) }.single { it.fid == fid.toString() }
        // The local copy must match the card's recording byte for byte.
        assertArrayEquals(card.recordings[fid]!!.file.readBytes(), File(local.filePath).readBytes())
        call<Unit> { QNDeviceSDK.transcribeFile(deviceId, local.fid, it) }
        // transcribeFile succeeding isn't enough: the submit status is polled until it reads
        // SUBMITTED.
        waitFor { QNDeviceSDK.getFileTranscriptionSubmitStatus(deviceId, local.fid) == QNFileTranscriptionSubmitStatus.SUBMITTED }
        // The cloud pushes the file's finished minutes; the device engine the SDK runs on reports it.
        waitFor(20_000) { QwenNoteClient.quabezo().getCloudFileTranscriptionState(QuabezoFileIdentity(deviceId, fid)) == CloudFileTranscriptionState.Transcribed }

        call<Unit> { QNDeviceSDK.unbindDevice(QNUnbindRequest(deviceId), it) }
        // After the unbind, the account lists no bound device.
        assertEquals(emptyList<QNBoundDevice>(), call<List<QNBoundDevice>> { QNDeviceSDK.getBoundDevices(it) })
    }

    @Test
    fun cardHoldingMoreFilesThanOneListReplyListsThemAll() {
        // the card lists at most 300 files a reply, newest first
        card.worker.submit { val last = card.recordings.lastKey(); (1..300L).forEach { card.addRecording(last + it, 100) } }.get()
        val session = bindCard()
        val files = call<List<QNDeviceFile>> { session.getDeviceFiles(it) }
        assertEquals(card.recordings.keys.map { it.toString() }, files.map { it.fid }.sorted())
    }

    @Test
    fun recordingStartsPausesResumesAndStopsIntoANewCardFile() {
        val session = bindCard()
        val heard = mutableListOf<QNRecordingState>()
        session.addListener(object : QNDeviceSessionListener() {
            override fun onRecordingStatusChanged(status: QNRecordingStatus) { heard += status.state }
        })
        // The returned status carries the fid of the card file the recording ends up in, which is
        // checked after the stop.
        val started = call<QNRecordingStatus> { session.startRecording(it) }
        assertEquals("recording", card.audioStatus)
        call<Unit> { session.pauseRecording(it) }
        assertEquals("paused", card.audioStatus)
        // The card is already paused when the call returns; the session's own status is polled
        // until it shows PAUSED.
        waitFor { session.getRecordingStatus()?.state == QNRecordingState.PAUSED }
        call<Unit> { session.resumeRecording(it) }
        assertEquals("recording", card.audioStatus)
        call<Unit> { session.stopRecording(it) }
        assertEquals("idle", card.audioStatus)
        assertTrue(started.fid.toLong() in card.recordings)
        waitFor { heard.lastOrNull() == QNRecordingState.IDLE }
        // from the start to the stop the listener heard these four states and nothing between (each may repeat; the idle
        // card's status may come first, and a status the card sent before the stop may follow it, as the SDK shows a stop at once)
        val order = listOf(QNRecordingState.RECORDING, QNRecordingState.PAUSED, QNRecordingState.RECORDING, QNRecordingState.IDLE)
        // Example: IDLE, RECORDING, RECORDING, PAUSED, RECORDING, IDLE, RECORDING loses its
        // leading IDLE, then the repeated RECORDING collapses and the first four are kept:
        // RECORDING, PAUSED, RECORDING, IDLE.
        val states = heard.dropWhile { it == QNRecordingState.IDLE }
        assertEquals(order, states.filterIndexed { i, state -> i == 0 || state != states[i - 1] }.take(4))
    }

    @Test
    fun settingsAreStoredOnTheCardAndTheCloudAndReadBack() {
        val session = bindCard()
        call<Unit> { session.setDefaultIncognitoMode(true, it) }
        assertEquals(1, card.settings["incognitomode"])
        assertTrue(call<Boolean> { session.queryDefaultIncognitoMode(it) })
        var oneShot = false
        session.addListener(object : QNDeviceSessionListener() {
            override fun onOneShotIncognitoModeChanged(enabled: Boolean) { oneShot = enabled }
        })
        call<Unit> { session.setOneShotIncognitoMode(true, it) }
        assertEquals(1, card.settings["one_shot_incognito"])
        // The one-shot listener has already fired by the time setOneShotIncognitoMode's callback
        // returns.
        assertTrue(oneShot)
        call<Unit> { session.setDefaultAudioSource(2, it) }
        call<Unit> { session.setOneShotAudioSource(1, it) }
        // The default source and the one-shot source go to two separate card keys.
        assertEquals(listOf(2, 1), listOf(card.settings["audio_source"], card.settings["audio_source_switch"]))
        // an A1 card declares the one source 1, which the session answers without asking the card
        assertEquals(QNAudioSourceInfo(1, 0), call<QNAudioSourceInfo> { session.queryAudioSource(it) })
        call<Unit> { session.setVoiceKeyCustomization(3, it) }
        assertEquals(3, call<Int> { session.queryVoiceKeyCustomization(it) })
        val status = call<QNDeviceStatus> { session.queryDeviceStatus(it) }
        assertEquals(80, status.batteryPercent)
        assertEquals(card.firmwareVersion, status.firmwareVersion)
        assertEquals(QNFirmwareInfo(card.firmwareVersion, true, 0), call<QNFirmwareInfo> { session.queryFirmware("9.0.0", it) })
    }

    @Test
    fun cardFilesAreRemarkedDeletedAndTheirSyncCancelledAndLocalFilesListedAndDeleted() {
        val session = bindCard()
        val fids = card.recordings.keys.map { it.toString() }
        // Waits for the first sync, so the later local-file list holds every card file, including
        // the one deleted from the card.
        waitForCardFilesSynced(session)
        // Destructuring needs at least three card recordings, and the check after the delete shows
        // the card held exactly three.
        val (first, second, last) = fids
        call<Unit> { session.sendRemark(last, 1_500, 1, it) }
        assertEquals(listOf("$last@1500#1"), card.remarks)
        call<Unit> { session.deleteDeviceFile(first, it) }
        assertEquals(listOf(second, last), card.recordings.keys.map { it.toString() })

        // long enough that the cancel reaches the phone while the file is still coming in
        val fresh = card.worker.submit<Long> { card.addRecording(last.toLong() + 60, 120_000).fid }.get().toString()
        var failure = ""
        session.addListener(object : QNDeviceSessionListener() {
            override fun onFileSyncFailed(code: String, message: String) { failure = code }
        })
        session.syncFiles(listOf(fresh))
        call<Unit> { session.cancelSync(it) }
        // Cancelling reports quabezo_file_sync_cancelled through onFileSyncFailed before
        // cancelSync's callback returns, and the file stays unsynced.
        assertEquals("quabezo_file_sync_cancelled", failure)
        assertEquals(QNDeviceFileSyncStatus.NOT_SYNCED, session.getDeviceFileSyncStatus(fresh))

        val deviceId = session.getDeviceInfo().deviceId
        // Deleting a file from the card keeps its synced local copy, and the cancelled fresh file
        // never became local.
        assertEquals(fids, call<List<QNLocalFile>> { QNDeviceSDK.getLocalFiles(deviceId, it) }.map { it.fid }.sorted())
        call<Unit> { QNDeviceSDK.deleteLocalFile(deviceId, last, it) }
        // deleteLocalFile removes only the named fid.
        assertEquals(listOf(first, second), call<List<QNLocalFile>> { QNDeviceSDK.getLocalFiles(deviceId, it) }.map { it.fid }.sorted())
    }

    @Test
    fun syncedCardFileIsExportedAsMp3() {
        val session = bindCard()
        waitForCardFilesSynced(session)
        val fid = card.recordings.lastKey()
        // exportFile answers with the path of the MP3 it wrote.
        val mp3 = File(call<String> { session.exportFile(fid.toString(), it) }).readBytes()
        // an MPEG frame header: 11 sync bits and layer III; 8 kHz audio is MPEG 2.5, whose bit rates (kbit/s) are indexed below
        assertEquals(listOf(0xff, 0xe2), listOf(mp3[0].toInt() and 0xff, mp3[1].toInt() and 0xe6))
        // The bit-rate index is the top four bits of the third header byte; index 2, for example,
        // reads 16 kbit/s from the table.
        val kbps = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)[(mp3[2].toInt() and 0xf0) shr 4]
        // One kbit/s is one bit per millisecond, so bytes × 8 / kbps gives the length in ms at one
        // steady rate. For example, 10 s at 16 kbit/s is 20,000 bytes, which gives 10,000 ms, well
        // within the 300 ms allowed.
        assertEquals(card.recordings[fid]!!.durationSec * 1000.0, mp3.size * 8.0 / kbps, 300.0)
    }

    @Test
    fun newCardFileIsSyncedOverTheCardsWifiHotspot() {
        val session = bindCard()
        waitForCardFilesSynced(session)
        // This recording is added after the first sync, so it is the only card file left unsynced.
        val fresh = card.worker.submit<Long> { card.addRecording(card.recordings.lastKey() + 60, 2_000).fid }.get()
        var joined = false
        val modes = mutableListOf<QNTransferMode>()
        session.addListener(object : QNDeviceSessionListener() {
            override fun onWifiConnected() { joined = true }
            override fun onFileSyncCompleted(index: Int, total: Int, file: QNDeviceFile, transferMode: QNTransferMode) { modes += transferMode }
        })
        // startWifiFileSync takes no callback, so the test waits on the file's sync status.
        session.startWifiFileSync()
        waitFor(20_000) { session.getDeviceFileSyncStatus(fresh.toString()) == QNDeviceFileSyncStatus.SYNCED }
        // The card's hotspot must have been joined, and the one completed file must report WIFI.
        assertEquals(true to listOf(QNTransferMode.WIFI), joined to modes)
        val local = call<List<QNLocalFile>> { QNDeviceSDK.getLocalFiles(session.getDeviceInfo().deviceId, it) }.single { it.fid == fresh.toString() }
        assertArrayEquals(card.recordings[fresh]!!.file.readBytes(), File(local.filePath).readBytes())
        waitFor { card.hotspot == null } // the phone closes the card's hotspot once its files are in
    }

    @Test
    fun otaStoppedOnceStartedThenSendsTheCloudsNewerFirmwareToTheCard() {
        val cloud = CloudServer.shared()
        // Offers firmware 1.1.0, newer than the card's 1.0.0, as a 30,000-byte file with a fixed
        // byte pattern.
        cloud.firmware["1.1.0"] = File(app.filesDir, "fw.bin").apply { writeBytes(ByteArray(30_000) { (it * 7).toByte() }) }
        try {
            val session = bindCard()
            waitForCardFilesSynced(session) // an upgrade waits for them
            assertTrue(call<Boolean> { session.queryFirmwareUpgradeAvailable(it) })
            val request = QNOtaRequest(session.getDeviceInfo().deviceId, false, QNTransferMode.BLE)
            var started = 0
            var failure = ""
            var completed = false
            // Receives stopOta's result, which the test doesn't check.
            val ignored = object : QNCallback<Unit> {
                override fun onSuccess(result: Unit) {}
                override fun onException(code: String, message: String) {}
            }
            val ota = object : QNOtaCallback {
                // Only the first start stops the upgrade, so the second run goes through.
                override fun onStarted() { if (++started == 1) session.stopOta(ignored) }
                override fun onProgress(percent: Int) {}
                override fun onCompleted() { completed = true }
                override fun onFailed(code: String, message: String) { failure = code }
            }
            session.startOta(request, ota)
            waitFor { failure.isNotEmpty() }
            // The stopped run fails with 2003 and leaves the card on 1.0.0.
            assertEquals("2003" to "1.0.0", failure to card.firmwareVersion)
            // Cleared so the next wait sees only the second run's outcome.
            failure = ""
            QNDeviceSDK.startDeviceAutoConnect() // the card restarts after installing; the run ends once it is connected again
            session.startOta(request, ota)
            waitFor(60_000) { completed || failure.isNotEmpty() }
            QNDeviceSDK.stopDeviceAutoConnect()
            // The second run completes with no failure, and the card then reports 1.1.0.
            assertEquals(Triple(true, "", "1.1.0"), Triple(completed, failure, card.firmwareVersion))
        } finally {
            // The cloud is shared, so the firmware is removed even when an assertion fails.
            cloud.firmware.remove("1.1.0")
        }
    }

    @Test
    fun otaConfirmedWhileTheCardRecordsStopsTheRecordingWithoutAskingAgain() {
        val session = bindCard()
        waitForCardFilesSynced(session)
        call<QNRecordingStatus> { session.startRecording(it) }
        val prompts = mutableListOf<QuabezoOtaInterruption>()
        val confirmation = object : QuabezoOtaConfirmation {
            // Allows the first prompt and leaves any later one unanswered; a second prompt ends
            // the wait below and fails the final check.
            override fun request(interruption: QuabezoOtaInterruption, onDecision: (allow: Boolean) -> Unit) {
                prompts += interruption
                if (prompts.size == 1) onDecision(true)
            }
            override fun dismiss() {}
        }
        val ignored = object : Callback<Unit> {
            override fun onSuccess(t: Unit) {}
            override fun onException(code: String, msg: String) {}
        }
        // The upgrade is started through the device engine rather than the session, together with
        // the confirmation it asks before interrupting the recording.
        QwenNoteClient.quabezo().startOta(QuabezoOtaRequest(session.getDeviceInfo().deviceId, false, "1.1.0", 0, "ble"), confirmation, ignored)
        waitFor { card.audioStatus == "idle" || prompts.size > 1 }
        // Only the prompt and the stopped recording are checked, so the upgrade is stopped here.
        QwenNoteClient.quabezo().stopOta(ignored)
        assertEquals(listOf(QuabezoOtaInterruption.RECORDING) to "idle", prompts to card.audioStatus)
    }

    @Test
    fun sdkDisconnectsAutoConnectsTheBoundCardSetsItsScheduleRefreshesItsTokenAndLogsOut() {
        val deviceId = bindCard().getDeviceInfo().deviceId
        QNDeviceSDK.disconnectDevice()
        // Both the card and the SDK must see the link as down before auto-connect starts.
        waitFor { !card.sessionOpen && QNDeviceSDK.getDeviceConnectionState() == QNConnectionState.DISCONNECTED }
        QNDeviceSDK.startDeviceAutoConnect()
        waitFor(20_000) { card.sessionOpen && QNDeviceSDK.getDeviceConnectionState() == QNConnectionState.CONNECTED }
        // Auto-connect is turned off once the card is back.
        QNDeviceSDK.stopDeviceAutoConnect()
        val session = QNDeviceSDK.getConnectedSession()!!
        assertEquals(deviceId, session.getDeviceInfo().deviceId)
        // the reconnected session knows the card's capabilities: schedule recording is set and read back
        val schedule = listOf(QNScheduleRecordingItem(1, 3_600, 7_200))
        call<Unit> { session.setScheduleRecording(100, schedule, it) }
        assertEquals(QNScheduleRecordingInfo(100, schedule), call<QNScheduleRecordingInfo> { session.queryScheduleRecording(it) })
        val credential = backend.sdkCredential()
        // Refreshing with a fresh credential keeps the SDK logged in, because the bound list still
        // loads afterwards.
        QNDeviceSDK.refreshToken(credential.getString("accessUrl"), credential.getString("accessToken"))
        assertEquals(listOf(deviceId), call<List<QNBoundDevice>> { QNDeviceSDK.getBoundDevices(it) }.map { it.deviceId })
        QNDeviceSDK.logout()
        waitFor { !QNDeviceSDK.isLogin() }
    }

    @Test
    fun theCardsMemoButtonMakesALiveMemoAndAnOfflineOneListedWithTheirAudioAndTheCloudsTranscription() {
        bindCard()
        val memos = QwenNoteClient.audioMemos()
        // Memos already on the account are noted first, so only the two this test makes count as
        // fresh.
        val before = listedMemos().map { it.melvaDorId }
        var changed = false
        val listener = object : MelvaDorChangeListener { override fun onAudioMemosChanged() { changed = true } }
        memos.addChangeListener(listener)
        card.pressMemoButton() // the phone is connected: a live memo, streamed
        waitFor { memos.getCurrentSession() != null }
        val heldUntil = System.currentTimeMillis() + 1_500 // the phone runs meanwhile
        waitFor { System.currentTimeMillis() >= heldUntil }
        card.releaseMemoButton()
        waitFor(20_000) { memos.getCurrentSession() == null }
        QNDeviceSDK.disconnectDevice()
        waitFor { !card.sessionOpen && QNDeviceSDK.getDeviceConnectionState() == QNConnectionState.DISCONNECTED }
        card.pressMemoButton() // no phone: an offline memo, kept until the phone syncs it
        card.releaseMemoButton()
        // Read on the card's worker thread; these bytes identify the offline memo once it is
        // listed.
        val offlineAudio = card.worker.submit<ByteArray> { card.offlineMemos.single().file.readBytes() }.get()
        QNDeviceSDK.startDeviceAutoConnect()
        waitFor(20_000) { card.sessionOpen && QNDeviceSDK.getDeviceConnectionState() == QNConnectionState.CONNECTED }
        QNDeviceSDK.stopDeviceAutoConnect()

        fun fresh() = listedMemos().filter { it.melvaDorId !in before }
        // Waits for the change callback and for both new memos to carry transcribed text.
        waitFor(30_000) { changed && fresh().let { m -> m.size == 2 && m.all { it.content.isNotEmpty() } } }
        memos.removeChangeListener(listener)
        // The memo whose audio equals the card's offline file is the offline one, and the other is
        // the live one.
        val (offline, live) = fresh().partition { URL(it.audioUrl).readBytes().contentEquals(offlineAudio) }
        assertEquals(1 to 1, offline.size to live.size)
        // the live memo's audio: a 16 kHz 16-bit WAV of the 40 ms frames the card streamed, as long as the duration it reported
        val pcm = URL(live.single().audioUrl).readBytes().size - 44
        // 40 ms at 16 kHz, 16 bits and one channel is 1,280 bytes, so the PCM must be whole
        // frames, and 32 bytes make one millisecond. For example, 64,000 bytes reads as 2,000 ms,
        // which must lie within 999 ms below the reported duration.
        assertTrue(pcm > 0 && pcm % 1280 == 0 && pcm / 32 in live.single().durationMs - 999..live.single().durationMs)
        var deleted = 0
        memos.deleteAudioMemos((offline + live).map { it.melvaDorId }, object : MelvaDorDeleteCallback {
            override fun onSuccess(deletedCount: Int) { deleted = deletedCount }
            override fun onFailure(code: String, message: String) {}
        })
        waitFor { deleted == 2 }
    }

    /**
     * Blocks until loadAudioMemos answers, then returns the list or throws its error.
     */
    private fun listedMemos(): List<MelvaDorItem> {
        var outcome: Result<List<MelvaDorItem>>? = null
        QwenNoteClient.audioMemos().loadAudioMemos(50, object : MelvaDorListCallback {
            override fun onSuccess(audioMemos: List<MelvaDorItem>) { outcome = Result.success(audioMemos) }
            override fun onFailure(error: Throwable) { outcome = Result.failure(error) }
        })
        waitFor(20_000) { outcome != null }
        return outcome!!.getOrThrow()
    }

    /** A session syncs the card's files once it connects: waits until all of them are in. */
    private fun waitForCardFilesSynced(session: QNDeviceSession) =
        waitFor(20_000) { card.recordings.keys.all { session.getDeviceFileSyncStatus(it.toString()) == QNDeviceFileSyncStatus.SYNCED } }

    /** Puts the card in range, starts and logs the SDK in, scans and binds the card: the session it opens. */
    private fun bindCard(): QNDeviceSession {
        CardShadows.install(app, card)
        val credential = backend.sdkCredential()
        QNDeviceSDK.init(app, QNDeviceConfig(credential.getString("appKey"), "did"))
        var scanned = emptyList<QNScannedDevice>()
        val scan = object : QNDeviceListener() {
            // Keeps only the latest list of scan results.
            override fun onDeviceScanResultsChanged(devices: List<QNScannedDevice>) { scanned = devices }
        }
        QNDeviceSDK.addListener(scan)
        QNDeviceSDK.login(QNDeviceCredential(credential.getString("accountId"), credential.getString("accessUrl"), credential.getString("accessToken")))
        waitFor { QNDeviceSDK.isLogin() }
        QNDeviceSDK.startDeviceScan(QNScanOptions(timeoutMs = 10_000))
        waitFor(20_000) { scanned.isNotEmpty() }
        QNDeviceSDK.stopDeviceScan()
        QNDeviceSDK.removeListener(scan)
        // single() requires exactly one scanned device, and the bind's result is the session it
        // opened.
        return call { QNDeviceSDK.bindDevice(QNBindRequest(scanned.single().sn), it) }
    }

    /**
     * Runs an SDK call and waits for its callback: onSuccess yields the value, and onException
     * becomes an AssertionError carrying the code and the message.
     */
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

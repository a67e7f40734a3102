/*
 * Drives a single recording card through the device SDK. It fetches credentials from the backend,
 * initializes and logs in the SDK, keeps the access token refreshed, and handles scanning,
 * binding, connecting, settings and batch transcription submission. All state lives in this
 * singleton and is mostly changed on the main looper. Blocking work such as credential fetches and
 * backend bookkeeping runs on the injected executor and posts results back through mainHandler.
 * configure must run before anything else; until then every entry point silently returns. SDK
 * events arrive through deviceListener and the per-session sessionListener, and one Observer is
 * told to re-read the public fields.
 */
package com.demo.a1direct

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.sdk.openapi.QNBindRequest
import com.obtaren.qwnote.sdk.openapi.QNBoundDevice
import com.obtaren.qwnote.sdk.openapi.QNCallback
import com.obtaren.qwnote.sdk.openapi.QNConnectRequest
import com.obtaren.qwnote.sdk.openapi.QNDeviceConfig
import com.obtaren.qwnote.sdk.openapi.QNDeviceCredential
import com.obtaren.qwnote.sdk.openapi.QNDeviceFile
import com.obtaren.qwnote.sdk.openapi.QNDeviceListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceSDK
import com.obtaren.qwnote.sdk.openapi.QNDeviceSession
import com.obtaren.qwnote.sdk.openapi.QNDeviceSessionListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceStatus
import com.obtaren.qwnote.sdk.openapi.QNRecordingState
import com.obtaren.qwnote.sdk.openapi.QNRecordingStatus
import com.obtaren.qwnote.sdk.openapi.QNScanOptions
import com.obtaren.qwnote.sdk.openapi.QNScannedDevice
import com.obtaren.qwnote.sdk.openapi.QNTransferMode
import com.obtaren.qwnote.sdk.openapi.QNUnbindRequest
import java.util.concurrent.ExecutorService

object A1DeviceManager {

    /**
     * UI-facing callbacks. onDeviceStateChanged carries no data, so receivers re-read
     * activeStatus, boundDevice, cardFiles and the settings fields. deviceListener and
     * sessionListener call these directly, without posting to mainHandler, while most SDK result
     * callbacks post them to the main thread.
     */
    interface Observer {
        fun onDeviceStateChanged()
        fun onScanStateChanged(scanning: Boolean, devices: List<QNScannedDevice>, statusText: String?)
        fun onSyncProgressChanged(syncing: Boolean, hint: String?)
        fun onSyncBatchFinished(successCount: Int, failCount: Int)
        fun onToast(message: String)
        fun onWifiManualRequired(ssid: String, password: String)
    }

    /**
     * Deferred UI work and the token refresh timer both go through this main-looper handler, so
     * removeCallbacks on it cancels a pending refresh.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only one observer is held. setObserver replaces any previous one, and null detaches it so
     * notifications are dropped.
     */
    private var observer: Observer? = null

    private var stateStore: LocalStateStore? = null
    private var apiClient: ApiClient? = null
    private var ioExecutor: ExecutorService? = null
    private var appContext: Context? = null

    /**
     * Guards SDK init and addListener so they run once even if loginWithBackend is called again.
     * logout never resets it, so a later login reuses the initialized SDK and the same listener.
     */
    private var sdkInitialized = false
    var activeStatus: QNDeviceStatus? = null
        private set
    var boundDevice: QNBoundDevice? = null
        private set
    var isScanning = false
        private set
    /**
     * Replaced wholesale by every scan-results event. Observers always receive toList() copies,
     * never this live list.
     */
    val scannedDevices = mutableListOf<QNScannedDevice>()
    /**
     * Mirrors the file list last read from the card. It is cleared on unbind, on replacing a card
     * and on logout.
     */
    val cardFiles = mutableListOf<QNDeviceFile>()

    /**
     * Account of the last login. silentRefreshToken applies a new credential only when it matches
     * this value, and logout nulls it so pending refreshes stop.
     */
    private var currentAccountId: String? = null
    var activeSession: QNDeviceSession? = null
        private set
    /**
     * Stays null until the current session answers the query, which keeps "unknown" distinct from
     * false. A failed query leaves the previous value.
     */
    var autoTranscriptionEnabled: Boolean? = null
        private set
    var incognitoModeEnabled: Boolean? = null
        private set

    // Transcription (sync) batch queue
    private val syncQueue = ArrayDeque<QNDeviceFile>()
    /**
     * Batch counters. The position shown to the user is batchDone + batchFail + 1; with a total of
     * 3, one success and one failure, the next file shows as 3/3.
     */
    private var batchTotal = 0
    private var batchDone = 0
    private var batchFail = 0
    private var batchGeneration = 0
    /**
     * True from startBatchSyncAndTranscribe until finishBatchSync or cancelBatchSync. While true,
     * new batches are refused and onFileSyncAllCompleted does not report a result.
     */
    var isSyncing = false
        private set

    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel a refresh that is
     * already scheduled.
     */
    private val refreshTokenRunnable = Runnable { silentRefreshToken() }

    fun setObserver(obs: Observer?) {
        observer = obs
    }

    /**
     * Keeps the application context rather than the caller's context, because the singleton
     * outlives any screen. It must run before loginWithBackend.
     */
    fun configure(context: Context, store: LocalStateStore, api: ApiClient, executor: ExecutorService) {
        appContext = context.applicationContext
        stateStore = store
        apiClient = api
        ioExecutor = executor
    }

    // ---- Init & Login ----

    fun loginWithBackend(onError: (String) -> Unit) {
        // If configure has not run, this returns without calling onError.
        val ctx = appContext ?: return
        val store = stateStore ?: return
        val api = apiClient ?: return
        val exec = ioExecutor ?: return
        // The credential fetch blocks, so it runs on the executor. Every SDK call is posted back
        // to the main thread.
        exec.execute {
            try {
                // The same appDeviceId is sent to the backend and passed to the SDK config.
                val cred = api.fetchSdkCredential(store.getAppDeviceId())
                DiagLogger.i("AUTH", "Fetched SDK credential accountId=${cred.accountId}")
                mainHandler.post {
                    try {
                        // A second login skips init and only calls login with the new credential.
                        if (!sdkInitialized) {
                            QNDeviceSDK.init(
                                ctx,
                                QNDeviceConfig(cred.appKey, store.getAppDeviceId())
                            )
                            QNDeviceSDK.addListener(deviceListener)
                            sdkInitialized = true
                        }
                        // Set before login so that silentRefreshToken can compare accounts later.
                        currentAccountId = cred.accountId
                        QNDeviceSDK.login(
                            QNDeviceCredential(
                                cred.accountId,
                                cred.accessUrl,
                                cred.accessToken
                            )
                        )
                        // The refresh timer is armed before connecting. loadBoundDevicesAndConnect
                        // returns early unless the SDK reports it is logged in.
                        scheduleTokenRefresh(cred.accessTokenExpireAt)
                        loadBoundDevicesAndConnect()
                    } catch (e: Throwable) {
                        DiagLogger.i("AUTH", "SDK init/login error: ${e.message}")
                        // Failures on either thread reach onError on the main thread. A fixed
                        // fallback text is used when the exception has no message.
                        onError(e.message ?: "SDK 启动异常")
                    }
                }
            } catch (e: Throwable) {
                DiagLogger.i("AUTH", "Fetch credential failed: ${e.message}")
                mainHandler.post { onError(e.message ?: "无法连接服务端") }
            }
        }
    }

    /**
     * Fires five minutes before expiry, but never sooner than 60 seconds. Expiring in 30 minutes
     * gives 30 − 5 = 25 minutes; expiring in 4 minutes gives a negative value, so the delay
     * becomes 60 seconds. A non-positive expireAtMs schedules nothing. Any earlier pending refresh
     * is removed first, so at most one is queued.
     */
    private fun scheduleTokenRefresh(expireAtMs: Long) {
        mainHandler.removeCallbacks(refreshTokenRunnable)
        if (expireAtMs <= 0) return
        val msUntilRefresh = expireAtMs - System.currentTimeMillis() - 5 * 60 * 1000L
        val delay = if (msUntilRefresh < 60_000) 60_000L else msUntilRefresh
        mainHandler.postDelayed(refreshTokenRunnable, delay)
    }

    private fun silentRefreshToken() {
        val store = stateStore ?: return
        val api = apiClient ?: return
        val exec = ioExecutor ?: return
        // Does nothing after logout, because logout clears currentAccountId.
        if (!sdkInitialized || currentAccountId == null) return
        exec.execute {
            try {
                val cred = api.fetchSdkCredential(store.getAppDeviceId())
                // A credential for a different account is dropped, and no further refresh is
                // scheduled.
                if (cred.accountId == currentAccountId) {
                    mainHandler.post {
                        QNDeviceSDK.refreshToken(cred.accessUrl, cred.accessToken)
                        DiagLogger.i("AUTH", "Silent refreshToken succeeded")
                        scheduleTokenRefresh(cred.accessTokenExpireAt)
                    }
                }
            } catch (e: Throwable) {
                DiagLogger.i("AUTH", "Silent refreshToken retry: ${e.message}")
                // A failed fetch retries every 60 seconds until it succeeds or logout removes the
                // callback.
                mainHandler.postDelayed(refreshTokenRunnable, 60_000)
            }
        }
    }

    /**
     * The timer is cancelled first so a refresh cannot fire mid-logout. Scanning and batch sync
     * stop before the session is detached. SDK logout is called only if init ever ran. boundDevice
     * and the lists are cleared here, since detachSession leaves them alone.
     */
    fun logout() {
        mainHandler.removeCallbacks(refreshTokenRunnable)
        stopScan()
        cancelBatchSync()
        detachSession()
        if (sdkInitialized) {
            QNDeviceSDK.logout()
            DiagLogger.i("AUTH", "QNDeviceSDK.logout called")
        }
        currentAccountId = null
        boundDevice = null
        cardFiles.clear()
        scannedDevices.clear()
        observer?.onDeviceStateChanged()
    }

    // ---- Devices ----

    fun loadBoundDevicesAndConnect() {
        // Does nothing before init or login.
        if (!sdkInitialized || !QNDeviceSDK.isLogin()) return
        QNDeviceSDK.getBoundDevices(object : QNCallback<List<QNBoundDevice>> {
            override fun onSuccess(value: List<QNBoundDevice>) {
                mainHandler.post {
                    // Only the first bound device is used; the whole manager models a single card.
                    boundDevice = value.firstOrNull()
                    observer?.onDeviceStateChanged()
                    val bound = boundDevice ?: return@post
                    // An already-open connection is reused instead of calling connectDevice again.
                    val existing = QNDeviceSDK.getConnectedSession()
                    if (existing != null) {
                        attachSession(existing)
                        observer?.onDeviceStateChanged()
                    } else {
                        QNDeviceSDK.connectDevice(
                            QNConnectRequest(bound.deviceId),
                            object : QNCallback<QNDeviceSession> {
                                // attachSession runs on the thread that delivers the SDK callback;
                                // only the observer call is posted to main.
                                override fun onSuccess(session: QNDeviceSession) {
                                    attachSession(session)
                                    mainHandler.post { observer?.onDeviceStateChanged() }
                                }
                                override fun onException(code: String, message: String) {
                                    DiagLogger.i("SDK", "Auto connect failed: $code $message")
                                    mainHandler.post { observer?.onDeviceStateChanged() }
                                }
                            }
                        )
                    }
                }
            }
            // On failure the observer is still notified so the UI can show boundDevice as unknown
            // or unchanged.
            override fun onException(code: String, message: String) {
                DiagLogger.i("SDK", "getBoundDevices failed: $code $message")
                mainHandler.post { observer?.onDeviceStateChanged() }
            }
        })
    }

    /**
     * The identity check stops the same session from getting sessionListener twice, for example
     * when connectDevice succeeds and onDeviceConnected then reports the same session. Status,
     * settings and the file list are re-queried on every call, even when the session has not
     * changed.
     */
    private fun attachSession(session: QNDeviceSession) {
        if (activeSession !== session) {
            activeSession?.removeListener(sessionListener)
            activeSession = session
            session.addListener(sessionListener)
        }
        queryDeviceStatus()
        // Setting queries that fail leave the cached value as it was.
        session.queryAutoTranscription(object : QNCallback<Boolean> {
            override fun onSuccess(value: Boolean) { autoTranscriptionEnabled = value }
            override fun onException(code: String, message: String) = Unit
        })
        session.queryDefaultIncognitoMode(object : QNCallback<Boolean> {
            override fun onSuccess(value: Boolean) { incognitoModeEnabled = value }
            override fun onException(code: String, message: String) = Unit
        })
        refreshDeviceFiles()
    }

    /**
     * Drops the session, status and cached settings only. boundDevice and cardFiles are left for
     * the caller to clear.
     */
    private fun detachSession() {
        activeSession?.removeListener(sessionListener)
        activeSession = null
        activeStatus = null
        autoTranscriptionEnabled = null
        incognitoModeEnabled = null
    }

    /**
     * Falls back to the SDK's connected session without attaching it. onDone gets null when there
     * is no session or the query fails. The no-session case calls onDone synchronously on the
     * caller's thread; the other cases post it to main.
     */
    fun queryDeviceStatus(onDone: ((QNDeviceStatus?) -> Unit)? = null) {
        val session = activeSession ?: QNDeviceSDK.getConnectedSession()
        if (session == null) {
            onDone?.invoke(null)
            return
        }
        session.queryDeviceStatus(object : QNCallback<QNDeviceStatus> {
            override fun onSuccess(value: QNDeviceStatus) {
                activeStatus = value
                mainHandler.post { observer?.onDeviceStateChanged(); onDone?.invoke(value) }
            }
            override fun onException(code: String, message: String) {
                mainHandler.post { onDone?.invoke(null) }
            }
        })
    }

    /**
     * Skips silently when no session exists. A failed fetch keeps the old cardFiles and does not
     * notify the observer.
     */
    fun refreshDeviceFiles() {
        val session = activeSession ?: QNDeviceSDK.getConnectedSession() ?: return
        session.getDeviceFiles(object : QNCallback<List<QNDeviceFile>> {
            override fun onSuccess(value: List<QNDeviceFile>) {
                mainHandler.post {
                    cardFiles.clear()
                    cardFiles.addAll(value)
                    observer?.onDeviceStateChanged()
                }
            }
            override fun onException(code: String, message: String) {
                DiagLogger.i("SDK", "getDeviceFiles failed: $code $message")
            }
        })
    }

    // ---- Scan ----

    fun startScan() {
        // Before login this only shows a toast.
        if (!sdkInitialized || !QNDeviceSDK.isLogin()) {
            observer?.onToast("正在连接服务，请稍候")
            return
        }
        // Old results are cleared here. isScanning becomes true only when the SDK reports
        // onDeviceScanStarted.
        scannedDevices.clear()
        QNDeviceSDK.startDeviceScan(QNScanOptions())
    }

    fun stopScan() {
        // Acts only after the scan start has been confirmed and the SDK is initialized. Otherwise
        // it is a no-op.
        if (isScanning && sdkInitialized) {
            QNDeviceSDK.stopDeviceScan()
            isScanning = false
        }
    }

    /**
     * Registered once, at SDK init. These callbacks update fields and call the observer directly,
     * without posting.
     */
    private val deviceListener = object : QNDeviceListener() {
        override fun onDeviceScanStarted() {
            isScanning = true
            DiagLogger.i("SDK", "BLE scan started")
            observer?.onScanStateChanged(true, scannedDevices.toList(), "正在找旁边的录音卡……")
        }
        override fun onDeviceScanResultsChanged(devices: List<QNScannedDevice>) {
            scannedDevices.clear()
            scannedDevices.addAll(devices)
            DiagLogger.i("SDK", "BLE scan results: ${devices.size}")
            observer?.onScanStateChanged(isScanning, scannedDevices.toList(), null)
        }
        override fun onDeviceScanStopped() {
            isScanning = false
            // The hint text is shown only when the scan ended with nothing found.
            val hint = if (scannedDevices.isEmpty()) {
                "未发现未绑定的录音卡，请确认卡已开机且在附近。"
            } else null
            observer?.onScanStateChanged(false, scannedDevices.toList(), hint)
        }
        override fun onDeviceScanFailed(code: String, message: String) {
            isScanning = false
            DiagLogger.i("SDK", "BLE scan failed: code=$code msg=$message")
            observer?.onScanStateChanged(false, scannedDevices.toList(), "找卡失败：$message（请确认蓝牙与定位已开启）")
        }
        // Follows the same first-device-only rule as loadBoundDevicesAndConnect.
        override fun onBoundDevicesChanged(devices: List<QNBoundDevice>) {
            boundDevice = devices.firstOrNull()
            DiagLogger.i("SDK", "Bound devices changed: count=${devices.size}")
            observer?.onDeviceStateChanged()
        }
        override fun onDeviceConnected(deviceId: String?) {
            DiagLogger.i("SDK", "Device connected: $deviceId")
            // Attaches whatever session the SDK now reports. If none is available, only the
            // observer is notified.
            QNDeviceSDK.getConnectedSession()?.let { attachSession(it) }
            observer?.onDeviceStateChanged()
        }
        override fun onDeviceDisconnected(deviceId: String?) {
            DiagLogger.i("SDK", "Device disconnected: $deviceId")
            detachSession()
            observer?.onDeviceStateChanged()
        }
    }

    // ---- Bind / Unbind ----

    fun bindOrReplaceCard(target: QNScannedDevice, onResult: (Boolean, String) -> Unit) {
        // Scanning is stopped before any bind or unbind request.
        stopScan()
        val existing = boundDevice
        // A card with a different sn is unbound first. The same sn, or no bound card, goes
        // straight to performBind.
        if (existing != null && existing.sn != target.sn) {
            DiagLogger.i("SDK", "Replacing old card ${existing.sn} with ${target.sn}")
            QNDeviceSDK.unbindDevice(QNUnbindRequest(existing.deviceId),
                object : QNCallback<Unit> {
                    override fun onSuccess(value: Unit) {
                        // The backend record is fire-and-forget on the executor; its outcome does
                        // not affect the bind.
                        ioExecutor?.execute { apiClient?.recordDeviceUnbind(existing.deviceId) }
                        // Local state of the old card is cleared before the new bind starts, so a
                        // failed bind leaves nothing bound.
                        detachSession()
                        boundDevice = null
                        cardFiles.clear()
                        performBind(target, onResult)
                    }
                    override fun onException(code: String, message: String) {
                        DiagLogger.i("SDK", "Unbind old card failed: $code $message")
                        // When unbinding the old card fails, the new card is never bound and the
                        // old state stays.
                        mainHandler.post { onResult(false, "解绑旧卡失败：$message") }
                    }
                })
        } else {
            performBind(target, onResult)
        }
    }

    private fun performBind(target: QNScannedDevice, onResult: (Boolean, String) -> Unit) {
        QNDeviceSDK.bindDevice(
            QNBindRequest(target.sn, target.deviceType),
            object : QNCallback<QNDeviceSession> {
                override fun onSuccess(session: QNDeviceSession) {
                    // The bound session's device id, which the scan of a card not yet bound does
                    // not carry: the locally stored device, the backend record and a later unbind
                    // all name it.
                    val devId = session.getDeviceInfo().deviceId
                    boundDevice = QNBoundDevice(
                        devId,
                        target.sn,
                        target.name,
                        target.deviceType
                    )
                    // The session returned by bind becomes the active one, which starts the
                    // status, settings and file queries.
                    attachSession(session)
                    DiagLogger.i("SDK", "Bound card sn=${target.sn} devId=$devId")
                    // Backend bookkeeping runs in the background; onResult does not wait for it.
                    ioExecutor?.execute {
                        apiClient?.recordDeviceBinding(target.sn, devId, target.deviceType.name, target.name)
                    }
                    mainHandler.post {
                        observer?.onDeviceStateChanged()
                        onResult(true, "已绑定 ${target.sn}")
                    }
                }
                override fun onException(code: String, message: String) {
                    DiagLogger.i("SDK", "bindDevice failed: $code $message")
                    mainHandler.post { onResult(false, "绑定失败：$message") }
                }
            }
        )
    }

    fun unbindCurrentCard(onResult: (Boolean, String) -> Unit) {
        // With no bound card this returns without calling onResult.
        val device = boundDevice ?: return
        QNDeviceSDK.unbindDevice(QNUnbindRequest(device.deviceId),
            object : QNCallback<Unit> {
                override fun onSuccess(value: Unit) {
                    ioExecutor?.execute { apiClient?.recordDeviceUnbind(device.deviceId) }
                    detachSession()
                    boundDevice = null
                    cardFiles.clear()
                    DiagLogger.i("SDK", "Unbound card ${device.sn}")
                    mainHandler.post {
                        observer?.onDeviceStateChanged()
                        onResult(true, "已解绑 ${device.sn}")
                    }
                }
                override fun onException(code: String, message: String) {
                    DiagLogger.i("SDK", "unbindDevice failed: $code $message")
                    mainHandler.post { onResult(false, "解绑失败：$message") }
                }
            })
    }

    // ---- Batch transcription (sync) ----

    fun startBatchSyncAndTranscribe(files: List<QNDeviceFile>) {
        // Ignored while a batch is running or when the list is empty.
        if (isSyncing || files.isEmpty()) return
        // Needs both a bound device and an attached session; otherwise it shows a toast and
        // nothing starts.
        val bound = boundDevice ?: run { observer?.onToast("请先连接录音卡"); return }
        activeSession ?: run { observer?.onToast("请先连接录音卡"); return }
        // The files are copied into the queue, so the caller's list is not consumed.
        syncQueue.clear(); syncQueue.addAll(files)
        batchTotal = files.size; batchDone = 0; batchFail = 0
        isSyncing = true
        val startHint = "正在同步第 1/$batchTotal 条录音……"
        // The foreground service starts with the first hint. finishBatchSync or cancelBatchSync
        // stops it.
        appContext?.let { SyncForegroundService.start(it, startHint) }
        observer?.onSyncProgressChanged(true, startHint)
        // Files are processed one at a time. Each SDK callback posts the next step to the main
        // thread.
        processNextInBatch(bound.deviceId)
    }

    /**
     * Takes one file from the queue, submits it, and lets the callback call back in here until the
     * queue is empty.
     */
    private fun processNextInBatch(deviceId: String) {
        // An empty queue ends the batch. This is the only path to finishBatchSync.
        val file = syncQueue.removeFirstOrNull() ?: run {
            finishBatchSync()
            return
        }
        // Counts the current file. Two finished and one failed out of 5 gives 4/5.
        val pos = batchDone + batchFail + 1
        val nextHint = "正在同步并上传第 $pos/$batchTotal 条录音……"
        appContext?.let { SyncForegroundService.update(it, nextHint) }
        observer?.onSyncProgressChanged(true, nextHint)
        DiagLogger.i("SYNC", "Submitting transcribeFile fid=${file.fid} ($pos/$batchTotal)")
        val gen = batchGeneration
        // Success means only that the SDK accepted the submission. The fid is then recorded in
        // stateStore; a failure is counted and the batch moves on.
        QNDeviceSDK.transcribeFile(deviceId, file.fid, object : QNCallback<Unit> {
            override fun onSuccess(value: Unit) {
                stateStore?.markFidSubmitted(deviceId, file.fid)
                DiagLogger.i("SYNC", "transcribeFile accepted fid=${file.fid}")
                // Posting instead of recursing directly runs the next step on the main thread and
                // keeps the call stack shallow.
                mainHandler.post { if (gen == batchGeneration) { batchDone++; processNextInBatch(deviceId) } }
            }
            override fun onException(code: String, message: String) {
                DiagLogger.i("SYNC", "transcribeFile failed fid=${file.fid}: $code $message")
                mainHandler.post { if (gen == batchGeneration) { batchFail++; processNextInBatch(deviceId) } }
            }
        })
    }

    /**
     * When every file has been processed, batchDone + batchFail equals batchTotal.
     */
    private fun finishBatchSync() {
        isSyncing = false
        appContext?.let { SyncForegroundService.stop(it) }
        observer?.onSyncProgressChanged(false, null)
        observer?.onSyncBatchFinished(batchDone, batchFail)
    }

    /**
     * Unlike finishBatchSync, this does not call onSyncBatchFinished.
     */
    fun cancelBatchSync() {
        batchGeneration++
        syncQueue.clear()
        isSyncing = false
        appContext?.let { SyncForegroundService.stop(it) }
        observer?.onSyncProgressChanged(false, null)
    }

    // ---- Settings ----

    fun setAutoTranscription(enabled: Boolean, onDone: (Boolean, String) -> Unit) {
        // With no active session this returns without calling onDone.
        val session = activeSession ?: return
        session.setAutoTranscription(enabled, object : QNCallback<Unit> {
            override fun onSuccess(value: Unit) {
                // The cached flag changes only after the device confirms the setting.
                autoTranscriptionEnabled = enabled
                mainHandler.post { onDone(true, "自动转写已${if (enabled) "开启" else "关闭"}") }
            }
            override fun onException(code: String, message: String) {
                mainHandler.post { onDone(false, "设置失败：$message") }
            }
        })
    }

    /**
     * Works like setAutoTranscription, but for the default incognito flag.
     */
    fun setIncognitoMode(enabled: Boolean, onDone: (Boolean, String) -> Unit) {
        val session = activeSession ?: return
        session.setDefaultIncognitoMode(enabled, object : QNCallback<Unit> {
            override fun onSuccess(value: Unit) {
                incognitoModeEnabled = enabled
                mainHandler.post { onDone(true, "无痕录音已${if (enabled) "开启" else "关闭"}") }
            }
            override fun onException(code: String, message: String) {
                mainHandler.post { onDone(false, "设置失败：$message") }
            }
        })
    }

    /**
     * Only the device is renamed. boundDevice keeps the name it had when it was bound.
     */
    fun renameBle(name: String, onDone: (Boolean, String) -> Unit) {
        val session = activeSession ?: return
        session.setBleName(name, object : QNCallback<Unit> {
            override fun onSuccess(value: Unit) {
                mainHandler.post { onDone(true, "蓝牙名称已改为 $name") }
            }
            override fun onException(code: String, message: String) {
                mainHandler.post { onDone(false, "改名失败：$message") }
            }
        })
    }

    /**
     * On success the file is removed from cardFiles without re-reading the list from the card.
     */
    fun deleteDeviceFile(fid: String, onDone: (Boolean, String) -> Unit) {
        val session = activeSession ?: return
        session.deleteDeviceFile(fid, object : QNCallback<Unit> {
            override fun onSuccess(value: Unit) {
                cardFiles.removeAll { it.fid == fid }
                mainHandler.post {
                    observer?.onDeviceStateChanged()
                    onDone(true, "已删除卡内录音")
                }
            }
            override fun onException(code: String, message: String) {
                mainHandler.post { onDone(false, "删除失败：$message") }
            }
        })
    }

    /**
     * Detaches and notifies at once, without waiting for a disconnect callback.
     */
    fun disconnectDevice() {
        activeSession?.disconnectDevice()
        detachSession()
        observer?.onDeviceStateChanged()
    }

    // ---- Session listener ----

    private val sessionListener = object : QNDeviceSessionListener() {
        // When recording returns to IDLE, the file list is re-read one second later.
        override fun onRecordingStatusChanged(status: QNRecordingStatus) {
            DiagLogger.i("SDK", "Recording status: ${status.state}")
            if (status.state == QNRecordingState.IDLE) {
                mainHandler.postDelayed({ refreshDeviceFiles() }, 1_000)
            }
        }
        // Uses the same position formula as processNextInBatch. Outside a batch, or when batchTotal
        // is 0 or 1, the short form is shown; with 4 files and one done at 37%, it reads 2/4 (37%).
        override fun onFileSyncProgress(fid: String, index: Int, total: Int, percent: Int, speedBytesPerSecond: Long, transferMode: QNTransferMode) {
            val hint = if (isSyncing && batchTotal > 1) {
                "正在同步第 ${batchDone + batchFail + 1}/$batchTotal 条录音（$percent%）"
            } else {
                "正在同步录音（$percent%）"
            }
            appContext?.let { SyncForegroundService.update(it, hint) }
            observer?.onSyncProgressChanged(true, hint)
        }
        // Failures are derived as total − successCount; for example, 5 total and 3 successful
        // reports 2 failed.
        override fun onFileSyncAllCompleted(successCount: Int, total: Int) {
            // Outside a batch this ends the copy's service and hint, then refreshes (a batch ends in processNextInBatch)
            if (!isSyncing) { cancelBatchSync(); refreshDeviceFiles(); observer?.onSyncBatchFinished(successCount, total - successCount) }
        }
        // Hands the SSID and password to the observer and always returns true.
        override fun onWifiManualConnectionRequired(ssid: String, password: String): Boolean {
            observer?.onWifiManualRequired(ssid, password)
            return true
        }
        // A closed session is detached and the UI notified, the same as a disconnect.
        override fun onClosed() {
            detachSession()
            observer?.onDeviceStateChanged()
        }
    }
}

/*
 * Wraps the QwenNoteClient and its Quabezo device engine behind a main-thread API for scanning,
 * binding, connecting, OTA and on-device files. `init` must run first. It initialises the client,
 * captures `AccountService` and `Quabezo`, and registers observers that turn every Quabezo event
 * into public types through `QwenNoteDeviceMappings` before handing it to `DeviceEventCallbacks`.
 * The session listeners and the logout listener keep exactly one `QwenNoteDeviceSessionImpl` in
 * `connectedSession`, matched to Quabezo's current session by identity. Callback-style methods
 * report a missing init as error 2002 and a bad fid as error 1015. Other methods throw, or reach
 * the `lateinit` fields directly.
 */
package com.obtaren.qwnote.sdk.impl

import android.app.Application
import android.content.Context
import android.os.Looper
import com.alibaba.wireless.security.open.SecException
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.account.LoginStateListener
import com.obtaren.qwnote.quabezo.BindRequest
import com.obtaren.qwnote.quabezo.BoundDevice
import com.obtaren.qwnote.quabezo.BoundDevicesListener
import com.obtaren.qwnote.quabezo.Quabezo
import com.obtaren.qwnote.quabezo.QuabezoBindObserver
import com.obtaren.qwnote.quabezo.QuabezoConnectTrigger
import com.obtaren.qwnote.quabezo.QuabezoDevice
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileSubmissionListener
import com.obtaren.qwnote.quabezo.QuabezoFileTranscriptionSubmitStatus
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoScanObserver
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoSessionListener
import com.obtaren.qwnote.quabezo.QuabezoStateListener
import com.obtaren.qwnote.quabezo.ScanRequest
import com.obtaren.qwnote.sdk.openapi.QNBindRequest
import com.obtaren.qwnote.sdk.openapi.QNBoundDevice
import com.obtaren.qwnote.sdk.openapi.QNCallback
import com.obtaren.qwnote.sdk.openapi.QNConnectRequest
import com.obtaren.qwnote.sdk.openapi.QNConnectionState
import com.obtaren.qwnote.sdk.openapi.QNDeviceConfig
import com.obtaren.qwnote.sdk.openapi.QNDeviceCredential
import com.obtaren.qwnote.sdk.openapi.QNDeviceListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceSession
import com.obtaren.qwnote.sdk.openapi.QNFileTranscriptionSubmitStatus
import com.obtaren.qwnote.sdk.openapi.QNLocalFile
import com.obtaren.qwnote.sdk.openapi.QNOtaCallback
import com.obtaren.qwnote.sdk.openapi.QNOtaRequest
import com.obtaren.qwnote.sdk.openapi.QNScanOptions
import com.obtaren.qwnote.sdk.openapi.QNSdkResults
import com.obtaren.qwnote.sdk.openapi.QNUnbindRequest
import com.obtaren.qwnote.sdk.openapi.QwenNoteClient
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientConfig
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientCredential
import java.util.Locale

internal class QwenNoteDeviceSDKImpl {
    /**
     * Read off the main thread by `isLogin` and `getDeviceConnectionState`, hence volatile; only
     * `init` sets it to true.
     */
    @Volatile
    private var initialized = false

    /**
     * Assigned in `init` before `initialized` becomes true; reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var account: AccountService

    private lateinit var quabezo: Quabezo

    /**
     * The single live session wrapper. It is replaced only by the Quabezo session listeners and the
     * logout listener, and it is volatile so `getConnectedSession` sees the latest value from any
     * thread.
     */
    @Volatile
    private var connectedSession: QwenNoteDeviceSessionImpl? = null

    private val eventCallbacks = DeviceEventCallbacks()

    /**
     * Only a transition to logged-out matters: the wrapper is closed and dropped; a login event
     * leaves it untouched.
     */
    private val loginStateListener = LoginStateListener { loggedIn ->
        if (loggedIn) {
            return@LoginStateListener
        }
        connectedSession?.close()
        connectedSession = null
    }

    @Throws(SecException::class)
    fun init(context: Context, config: QNDeviceConfig) {
        // The thread check comes before the repeat-call guard, so even a second, ignored call
        // throws when made off the main thread.
        checkMainThread()
        // A repeat call returns silently and ignores the new config.
        if (initialized) {
            return
        }
        // Rejects a context whose application context is not an `Application` before any client
        // state is created.
        val application = context.applicationContext as? Application
            ?: throw IllegalArgumentException("context must provide an Application context")
        // The client is initialised first because `quabezo` is read from it on the next lines.
        QwenNoteClient.init(
            application,
            QwenNoteClientConfig(
                config.appKey,
                config.appDeviceId,
                config.verifySslHostname,
                false,
                false,
            ),
        )
        account = AccountService.getImpl()
        // If the client exposes no Quabezo, this throws `IllegalStateException` and `initialized`
        // stays false.
        quabezo = checkNotNull(QwenNoteClient.quabezo)
        initialized = true
        quabezo.addBindObserver(object : QuabezoBindObserver {
            override fun onStart(sn: String, type: QuabezoDeviceType) {
                eventCallbacks.onDeviceBindStarted(sn, QwenNoteDeviceMappings.type(type))
            }

            override fun onFailed(sn: String, type: QuabezoDeviceType, code: String, message: String) {
                eventCallbacks.onDeviceBindFailed(sn, QwenNoteDeviceMappings.type(type), code, message)
            }

            override fun onSuccess(sn: String, type: QuabezoDeviceType) {
                eventCallbacks.onDeviceBindCompleted(sn, QwenNoteDeviceMappings.type(type))
            }
        })
        quabezo.addScanObserver(object : QuabezoScanObserver {
            override fun onStart() {
                eventCallbacks.onDeviceScanStarted()
            }

            override fun onDevicesChanged(devices: List<QuabezoDevice>) {
                eventCallbacks.onDeviceScanResultsChanged(devices.map { QwenNoteDeviceMappings.scanned(it) })
            }

            override fun onError(code: String, message: String) {
                eventCallbacks.onDeviceScanFailed(code, message)
            }

            override fun onStopped() {
                eventCallbacks.onDeviceScanStopped()
            }
        })
        // Keeps `connectedSession` in step with Quabezo by reference identity. A change of the
        // active session only drops a wrapper that no longer matches, including a change to null;
        // a wrapper is created only when the connected session changes.
        quabezo.addSessionListener(object : QuabezoSessionListener {
            override fun onActiveSessionChanged(session: QuabezoSession?) {
                if (connectedSession?.session !== session) {
                    connectedSession?.close()
                    connectedSession = null
                }
            }

            override fun onConnectedSessionChange(session: QuabezoSession?) {
                // A repeated notice for the same session returns early, so the existing wrapper is
                // not closed and rebuilt.
                if (connectedSession?.session === session) {
                    return
                }
                // The old wrapper is closed before a new one is built, so at most one wrapper is
                // ever live.
                connectedSession?.close()
                connectedSession = null
                if (session != null) {
                    // `connectedSession` is null at this point, so `wrapSession` always builds and
                    // starts a new wrapper here.
                    connectedSession = wrapSession(session)
                }
            }
        })
        quabezo.addStateListener(object : QuabezoStateListener() {
            override fun onConnecting(sn: String, deviceId: String?, type: QuabezoDeviceType) {
                // Public connection events carry only `deviceId`, which may be null; `sn` and
                // `type` are dropped.
                eventCallbacks.onDeviceConnecting(deviceId)
            }

            override fun onConnected(sn: String, deviceId: String?, type: QuabezoDeviceType) {
                eventCallbacks.onDeviceConnected(deviceId)
            }

            override fun onConnectFailed(
                sn: String,
                deviceId: String?,
                type: QuabezoDeviceType,
                code: String,
                message: String,
            ) {
                eventCallbacks.onDeviceConnectFailed(deviceId, code, message)
            }

            override fun onDisconnected(sn: String, deviceId: String?, type: QuabezoDeviceType) {
                eventCallbacks.onDeviceDisconnected(deviceId)
            }
        })
        quabezo.addBoundDevicesListener(object : BoundDevicesListener {
            override fun onBoundDevicesUpdated(devices: List<BoundDevice>) {
                eventCallbacks.onBoundDevicesChanged(devices.map { QwenNoteDeviceMappings.device(it) })
            }
        })
        quabezo.addFileSubmissionListener(object : QuabezoFileSubmissionListener {
            override fun onSubmissionStateChanged(
                file: QuabezoFileIdentity,
                status: QuabezoFileTranscriptionSubmitStatus,
            ) {
                // The numeric fid becomes the string form callers later pass back to the file
                // methods, where `parseFileId` supplies the second component.
                val fid = file.fid.toString()
                when (status) {
                    QuabezoFileTranscriptionSubmitStatus.SUBMITTING ->
                        eventCallbacks.onFileTranscriptionSubmitting(file.deviceId, fid)
                    QuabezoFileTranscriptionSubmitStatus.SUBMITTED ->
                        eventCallbacks.onFileTranscriptionSubmitted(file.deviceId, fid)
                    QuabezoFileTranscriptionSubmitStatus.SUBMIT_FAILED ->
                        eventCallbacks.onFileTranscriptionSubmitFailed(file.deviceId, fid)
                    else -> Unit
                }
            }
        })
        QwenNoteClient.addLoginStateListener(loginStateListener)
    }

    fun login(credential: QNDeviceCredential) {
        checkMainThread()
        // Unlike the callback-based methods, this throws `IllegalStateException` when called
        // before `init`.
        check(initialized) { "QNDeviceSDK is not initialized" }
        QwenNoteClient.login(
            QwenNoteClientCredential(
                credential.accountId,
                credential.accessUrl,
                credential.accessToken,
            ),
        )
    }

    fun refreshToken(accessUrl: String, accessToken: String) {
        checkMainThread()
        // Passes straight to the client, with no init check.
        QwenNoteClient.refreshToken(accessUrl, accessToken)
    }

    fun logout() {
        checkMainThread()
        // Does nothing before `init`.
        if (initialized) {
            QwenNoteClient.logout()
        }
    }

    /**
     * The short-circuit keeps `account` untouched before `init`.
     */
    fun isLogin(): Boolean = initialized && account.isLogin()

    fun getConnectedSession(): QNDeviceSession? = connectedSession

    fun getDeviceConnectionState(): QNConnectionState {
        if (!initialized) {
            return QNConnectionState.DISCONNECTED
        }
        // Reports DISCONNECTED when there is no active session or it has no protocol state;
        // otherwise the state is mapped.
        return quabezo.activeSession()?.protocolState?.let { QwenNoteDeviceMappings.connection(it) }
            ?: QNConnectionState.DISCONNECTED
    }

    fun startDeviceScan(options: QNScanOptions) {
        checkMainThread()
        // Duplicate types collapse in the set, and an empty list becomes {ALL}. For example, []
        // scans all types, and [A, A] scans {mapped A}.
        val types = options.deviceTypes
            .map { QwenNoteDeviceMappings.type(it) }
            .toSet()
            .ifEmpty { setOf(QuabezoDeviceType.ALL) }
        quabezo.startScan(
            ScanRequest(
                types,
                options.timeoutMs,
                true,
            ),
        )
    }

    fun stopDeviceScan() {
        checkMainThread()
        if (initialized) {
            quabezo.stopScan()
        }
    }

    fun bindDevice(request: QNBindRequest, callback: QNCallback<QNDeviceSession>) {
        checkMainThread()
        // Reports error 2002 through the callback instead of throwing, then stops.
        if (!checkInitialized(callback)) {
            return
        }
        // On success the Quabezo session goes through `wrapSession`, which returns the existing
        // wrapper if it already holds that session.
        quabezo.bind(
            BindRequest(
                request.sn,
                QwenNoteDeviceMappings.type(request.deviceType),
            ),
            callback.adapt().map(::wrapSession),
        )
    }

    fun unbindDevice(request: QNUnbindRequest, callback: QNCallback<Unit>) {
        checkMainThread()
        if (!checkInitialized(callback)) {
            return
        }
        quabezo.unbind(request.deviceId, callback.adapt())
    }

    fun connectDevice(request: QNConnectRequest, callback: QNCallback<QNDeviceSession>) {
        checkMainThread()
        if (!checkInitialized(callback)) {
            return
        }
        // Always marked as a MANUAL trigger, to distinguish it from the auto-connect started by
        // `startDeviceAutoConnect`.
        quabezo.connect(
            request.deviceId,
            QuabezoConnectTrigger.MANUAL,
            callback.adapt().map(::wrapSession),
        )
    }

    fun disconnectDevice() {
        checkMainThread()
        // This method and the two auto-connect methods below skip the init check and call `quabezo`
        // directly.
        quabezo.disconnect()
    }

    fun startDeviceAutoConnect() {
        checkMainThread()
        quabezo.startAutoConnecting()
    }

    fun stopDeviceAutoConnect() {
        checkMainThread()
        quabezo.stopAutoConnecting()
    }

    fun getBoundDevices(callback: QNCallback<List<QNBoundDevice>>) {
        checkMainThread()
        if (!checkInitialized(callback)) {
            return
        }
        // Each bound device is converted element by element, so an empty list stays empty.
        quabezo.queryBoundDeviceList(
            callback.adapt().map { devices -> devices.map { QwenNoteDeviceMappings.device(it) } },
        )
    }

    fun getLocalFiles(deviceId: String?, callback: QNCallback<List<QNLocalFile>>) {
        checkMainThread()
        if (!checkInitialized(callback)) {
            return
        }
        // A null `deviceId` is passed through to Quabezo unchanged; each returned file's numeric
        // fid is turned into its string form.
        quabezo.queryLocalFiles(
            deviceId,
            callback.adapt().map { files ->
                files.map { file ->
                    QNLocalFile(
                        file.deviceId,
                        file.fid.toString(),
                        file.createdAtMs,
                        file.durationMs,
                        file.sizeBytes,
                        file.path,
                        file.isEncrypted,
                        file.isIncognitoMode,
                    )
                }
            },
        )
    }

    fun getFileTranscriptionSubmitStatus(deviceId: String, fid: String): QNFileTranscriptionSubmitStatus {
        checkMainThread()
        // An unparsable fid throws `IllegalArgumentException` here, not a callback error. The
        // status is then matched by enum name, and `valueOf` throws if Quabezo returns a name the
        // public enum lacks.
        val parsed = requireNotNull(QwenNoteDeviceMappings.parseFileId(fid)) { "invalid file fid" }
        return QNFileTranscriptionSubmitStatus.valueOf(
            quabezo.getFileTranscriptionSubmitStatus(
                QuabezoFileIdentity(deviceId, parsed.second),
            ).name,
        )
    }

    fun exportLocalFile(deviceId: String, fid: String, callback: QNCallback<String>) {
        checkMainThread()
        if (!checkInitialized(callback)) {
            return
        }
        // An unparsable fid is answered with 1015 through the callback, and Quabezo is never
        // called; `deleteLocalFile` and `transcribeFile` do the same.
        val parsed = QwenNoteDeviceMappings.parseFileId(fid)
        if (parsed == null) {
            dispatchDeviceCallback { callback.onException(QNSdkResults.ERROR_INVALID_ARGUMENT, "invalid file fid") }
            return
        }
        quabezo.exportLocalFile(
            QuabezoFileIdentity(deviceId, parsed.second),
            callback.adapt(),
        )
    }

    fun deleteLocalFile(deviceId: String, fid: String, callback: QNCallback<Unit>) {
        checkMainThread()
        if (!checkInitialized(callback)) {
            return
        }
        val parsed = QwenNoteDeviceMappings.parseFileId(fid)
        if (parsed == null) {
            dispatchDeviceCallback { callback.onException(QNSdkResults.ERROR_INVALID_ARGUMENT, "invalid file fid") }
            return
        }
        quabezo.deleteLocalAudioFile(
            QuabezoFileIdentity(deviceId, parsed.second),
            callback.adapt(),
        )
    }

    fun transcribeFile(deviceId: String, fid: String, callback: QNCallback<Unit>) {
        checkMainThread()
        if (!checkInitialized(callback)) {
            return
        }
        val parsed = QwenNoteDeviceMappings.parseFileId(fid)
        if (parsed == null) {
            dispatchDeviceCallback { callback.onException(QNSdkResults.ERROR_INVALID_ARGUMENT, "invalid file fid") }
            return
        }
        quabezo.generateMinutes(
            QuabezoGenerateMinutesRequest(
                deviceId,
                parsed.second,
            ),
            callback.adapt().map { },
        )
    }

    fun addListener(callback: QNDeviceListener) {
        checkMainThread()
        eventCallbacks.add(callback)
    }

    fun removeListener(callback: QNDeviceListener) {
        checkMainThread()
        eventCallbacks.remove(callback)
    }

    /**
     * This method, `startOta` and `stopOta` are handed to each session wrapper as function
     * references, so OTA calls go through the SDK's `quabezo`.
     */
    internal fun queryFirmwareUpgradeAvailable(session: QwenNoteDeviceSessionImpl, callback: QNCallback<Boolean>) {
        quabezo.queryFirmwareUpgradeAvailable(session.session, callback.adapt())
    }

    internal fun startOta(session: QwenNoteDeviceSessionImpl, request: QNOtaRequest, callback: QNOtaCallback) {
        quabezo.startLatestOta(
            session.session,
            request.deviceId,
            request.forceUpgrade,
            request.transferMode.name.lowercase(Locale.ROOT),
            session.otaCallbacks(callback),
        )
    }

    /**
     * Unlike the other two helpers, this one enforces the main thread and init before calling
     * Quabezo.
     */
    internal fun stopOta(callback: QNCallback<Unit>) {
        checkMainThread()
        if (checkInitialized(callback)) {
            quabezo.stopOta(callback.adapt())
        }
    }

    // Reuses the current wrapper when it already wraps the given session.
    internal fun wrapSession(session: QuabezoSession?): QwenNoteDeviceSessionImpl {
        // The comparison is by reference, so a distinct but equal session object still gets a new
        // wrapper.
        val current = connectedSession
        if (current != null && current.session === session) {
            return current
        }
        // A null session, or any session that is not a `QuabezoSessionImpl`, throws here when there
        // is no matching current wrapper.
        val quabezoSession = session as QuabezoSessionImpl
        return QwenNoteDeviceSessionImpl(
            quabezoSession,
            quabezo,
            ::queryFirmwareUpgradeAvailable,
            ::startOta,
            ::stopOta,
        ).also(QwenNoteDeviceSessionImpl::start)
    }

    /**
     * Returns false after queuing error 2002 on the callback, so callers just return.
     */
    private fun checkInitialized(callback: QNCallback<*>): Boolean {
        if (initialized) {
            return true
        }
        dispatchDeviceCallback { callback.onException("2002", "initialize device SDK before using device APIs") }
        return false
    }

    private companion object {
        fun checkMainThread() {
            // Compares loopers; a background thread without a looper has a null `myLooper()` and
            // also fails.
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "call device SDK on the main thread"
            }
        }
    }
}

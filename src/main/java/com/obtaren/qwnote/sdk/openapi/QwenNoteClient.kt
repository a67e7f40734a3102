/*
 * QwenNoteClient is a process-wide singleton that wires up the SDK once and then builds or tears
 * down per-account services as login state changes. init() sets up the framework, the Quabezo
 * device client, the audio memo service and the minutes gateways, and then registers
 * accountListener. That listener calls onLogin or onLogout before it notifies host listeners. The
 * public accessors read the mutable fields that these two paths keep up to date, and most account
 * APIs must be called on the main thread.
 */
package com.obtaren.qwnote.sdk.openapi

import android.app.Application
import android.content.Context
import android.os.Looper
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.account.AccountUserProfile
import com.obtaren.qwnote.account.LoginStateListener
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.base.api.QNCrashReporter
import com.obtaren.qwnote.base.api.QNCrashReporters
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.Quabezo
import com.obtaren.qwnote.quabezo.QuabezoImpl
import com.obtaren.qwnote.quabezo.melvador.MelvaDorAsrEngineFactory
import com.obtaren.qwnote.quabezo.melvador.MelvaDorService
import com.obtaren.qwnote.quabezo.melvador.QuabezoMelvaDorAsrEngineFactory
import com.obtaren.qwnote.quabezo.melvador.NuiMelvaDorAsrEngineFactory
import com.obtaren.qwnote.quabezo.melvador.UnsupportedMelvaDorAsrEngineFactory
import com.obtaren.qwnote.quabezo.minutes.QuabezoMinutesFileEventObserver
import com.obtaren.qwnote.quabezo.minutes.QuabezoMinutesListService
import com.obtaren.qwnote.quabezo.realtime.QuabezoRealtimeMinutesService
import com.obtaren.qwnote.quabezo.realtime.QuabezoRealtimeMinutesServiceImpl
import com.obtaren.qwnote.quabezo.realtime.UnsupportedQuabezoRealtimeMinutesService
import com.obtaren.qwnote.framework.QNSwitchConfigs
import com.obtaren.qwnote.framework.QwenNoteFramework
import com.obtaren.qwnote.paas.QwenNoteMinutes
import com.obtaren.qwnote.paas.home.data.MinutesListGateway
import com.obtaren.qwnote.paas.offline.OfflineMinutesGateway
import com.obtaren.qwnote.paas.offline.OfflineMinutesService
import com.obtaren.qwnote.paas.record.RealtimeMinutesBackend
import com.obtaren.qwnote.paas.record.RealtimeMinutesService
import com.obtaren.qwnote.paas.search.MinutesSearchService
import com.obtaren.qwnote.paas.search.data.MinutesSearchGateway
import com.obtaren.qwnote.paas.speakerlabel.MinutesSpeakerLabelService
import com.obtaren.qwnote.paas.speakerlabel.MinutesSpeakerLabelServiceImpl
import com.obtaren.qwnote.paas.speakerlabel.MinutesSpeakerLabelServices
import com.obtaren.qwnote.paas.tag.MinutesTagService
import com.obtaren.qwnote.paas.tag.data.MinutesTagGateway
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import com.obtaren.qwnote.paas.voiceprint.RpcVoicePrintEmbeddingGateway
import com.obtaren.qwnote.paas.voiceprint.VoicePrintAccountProfile
import com.obtaren.qwnote.paas.voiceprint.VoicePrintService
import com.obtaren.qwnote.paas.voiceprint.VoicePrintServiceImpl
import com.obtaren.qwnote.paas.voiceprint.VoicePrintServices
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteSubscription
import com.obtaren.qwnote.rpc.upload.OssUploader
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Qwen Note SDK public client facade for one signed-in account.
 */
object QwenNoteClient {
    /**
     * Set to true only as the last step of init and never reset, so a failed init can be retried
     * and a later call to init is ignored.
     */
    private var initialized = false
    /**
     * Copied from the init options; login() refuses to run unless this is true.
     */
    private var externalAccount = false
    private var accountService: AccountService? = null
    private var memoService: MelvaDorService? = null
    private var deviceClient: Quabezo? = null
    private var deviceList: QuabezoMinutesListService? = null
    private var deviceMinutes: QuabezoRealtimeMinutesService? = null
    private var minutesSpeakerLabelSubscription: LiteSubscription? = null
    private var minutesSpeakerLabelOwner: MinutesSpeakerLabelService? = null
    private var voicePrintOwner: VoicePrintService? = null
    private var offlineMinutesGateway: OfflineMinutesGateway? = null
    private var realtimeMinutesBackend: RealtimeMinutesBackend? = null
    /**
     * Read by onLogin to choose between the real and the unsupported realtime minutes wrapper, and
     * passed on to configureRealtimeMinutes.
     */
    private var supportRealtimeTranscription = true
    /**
     * A copy-on-write set lets a host listener add or remove listeners while it is being notified,
     * and it drops duplicate registrations.
     */
    private val loginStateListeners = CopyOnWriteArraySet<LoginStateListener>()
    /**
     * Builds or clears the SDK's own account services before forwarding the change, so host
     * listeners that are told loggedIn is true can already use the accessors.
     */
    private val accountListener = LoginStateListener { loggedIn ->
        if (loggedIn) onLogin() else onLogout()
        loginStateListeners.forEach { it.onLoginStateChanged(loggedIn) }
    }
    /**
     * A successful profile refresh gives speaker-label recovery another chance to run; profile
     * errors are ignored on purpose.
     */
    private val profileWarmupCallback = object : QNCallback<AccountUserProfile> {
        override fun onSuccess(value: AccountUserProfile) = recoverMinutesSpeakerLabelIfReady()
        override fun onException(error: QNError) = Unit
    }
    /**
     * Initializes the SDK host facade and restores any active account runtime.
     */
    @JvmStatic
    fun init(context: Context, config: QwenNoteClientConfig) {
        // The main-thread check comes before the initialized guard, so a second call from a
        // background thread still throws instead of returning silently.
        checkMainThread()
        if (initialized) return
        // Only the options and the two support flags are forwarded; every gateway, uploader and
        // reporter parameter of the full overload stays null.
        init(
            context = context,
            options = config.toInitOptions(),
            supportRealtimeTranscription = config.supportRealtimeTranscription,
            supportMelvaDorAsr = config.supportMelvaDorAsr,
        )
    }

    /**
     * Any repeat call returns without looking at its arguments. The full overload lets callers
     * inject gateways, an audio memo service or an ASR engine factory, and each one that is left
     * null falls back to a default.
     */
    fun init(
        context: Context,
        options: QwenNoteFramework.InitOptions,
        ossUploader: OssUploader? = null,
        offlineMinutesGateway: OfflineMinutesGateway? = null,
        realtimeMinutesBackend: RealtimeMinutesBackend? = null,
        listGateway: MinutesListGateway? = null,
        searchGateway: MinutesSearchGateway? = null,
        tagGateway: MinutesTagGateway? = null,
        melvaDorAsrEngineFactory: MelvaDorAsrEngineFactory? = null,
        melvaDorService: MelvaDorService? = null,
        crashReporter: QNCrashReporter? = null,
        supportRealtimeTranscription: Boolean = true,
        supportMelvaDorAsr: Boolean = true,
    ) {
        checkMainThread()
        if (initialized) return
        // Throws IllegalArgumentException when applicationContext is not an Application, before
        // any other state is changed.
        val application = context.applicationContext as? Application
            ?: throw IllegalArgumentException("context must provide an Application context")
        externalAccount = options.externalAccount
        QNCrashReporters.install(crashReporter)
        // The caller's enableRealtimeTranscription and enableMelvaDorAsr values are replaced.
        // Both become true only when the flavor is STANDARD and the artifact is QWEN_NOTE_APP;
        // otherwise both are false. This is separate from the supportRealtimeTranscription and
        // supportMelvaDorAsr parameters.
        QwenNoteFramework.init(
            context = application,
            options = options.copy(
                enableRealtimeTranscription = options.buildFlavor == QNRuntime.Flavor.STANDARD &&
                    options.artifact == QNRuntime.Artifact.QWEN_NOTE_APP,
                enableMelvaDorAsr = options.buildFlavor == QNRuntime.Flavor.STANDARD &&
                    options.artifact == QNRuntime.Artifact.QWEN_NOTE_APP,
            ),
        )
        QwenNoteMinutes.init(application)
        val service = AccountService.getImpl().also { accountService = it }
        QuabezoImpl.init(application)
        // An existing device client is reused rather than rebuilt.
        val client = deviceClient ?: QuabezoImpl(application).also { deviceClient = it }
        // Offline minutes stay unset until onLogin configures them for a concrete account.
        client.configureOfflineMinutes(null)
        client.configureMinutesUpload(QwenNoteMinutes.configureMinutesUpload(ossUploader))
        this.offlineMinutesGateway = offlineMinutesGateway
        this.realtimeMinutesBackend = realtimeMinutesBackend
        this.supportRealtimeTranscription = supportRealtimeTranscription
        // The previous memo service is closed only when the caller supplies a different instance,
        // so an injected service that is already in place is not closed.
        if (this.memoService !== melvaDorService) {
            this.memoService?.close()
        }
        this.memoService = melvaDorService ?: MelvaDorService.create(
            quabezo = client,
            asrEngineFactory = when {
                !supportMelvaDorAsr -> UnsupportedMelvaDorAsrEngineFactory()
                melvaDorAsrEngineFactory != null -> melvaDorAsrEngineFactory
                QNSwitchConfigs.enableAliyunASR() -> NuiMelvaDorAsrEngineFactory(application)
                else -> QuabezoMelvaDorAsrEngineFactory()
            },
        )
        deviceList = QuabezoMinutesListService.create(
            quabezo = client,
            cloudService = QwenNoteMinutes.configureListMinutes(listGateway),
        )
        QwenNoteMinutes.configureMinutesSearch(searchGateway)
        QwenNoteMinutes.configureMinutesTags(tagGateway)
        // Removing before adding keeps accountListener registered once.
        service.removeLoginStateListener(accountListener)
        service.addLoginStateListener(accountListener)
        // A session that is already logged in gets its account services now, because no login
        // event will arrive for it. The listener is registered first, and initialized is still
        // false at this point.
        if (service.isLogin()) {
            onLogin(service)
        }
        initialized = true
        QNTrace.i("SDK", "QwenNoteClient", "initialized")
    }

    /**
     * Each checked accessor throws IllegalStateException when init has not run or the account is
     * logged out, and it also throws when the service is still null. quabezoRealtimeMinutes() fails
     * this way between logout and the next login.
     */
    @JvmStatic
    fun audioMemos(): MelvaDorService = requireLoggedIn().let { checkNotNull(memoService) }
    @JvmStatic
    fun quabezo(): Quabezo = requireLoggedIn().let { checkNotNull(deviceClient) }
    @JvmStatic
    fun quabezoRealtimeMinutes(): QuabezoRealtimeMinutesService = requireLoggedIn().let { checkNotNull(deviceMinutes) }
    @JvmStatic
    fun listMinutes(): QuabezoMinutesListService = requireLoggedIn().let { checkNotNull(deviceList) }
    @JvmStatic
    fun minutesSearch(): MinutesSearchService = requireLoggedIn().let { checkNotNull(QwenNoteMinutes.minutesSearch()) }
    @JvmStatic
    fun minutesTags(): MinutesTagService = requireLoggedIn().let { checkNotNull(QwenNoteMinutes.minutesTags()) }
    @JvmStatic
    fun minutesUpload(): MinutesUploadService = requireLoggedIn().let { checkNotNull(QwenNoteMinutes.minutesUpload()) }
    @JvmStatic
    fun offlineMinutes(): OfflineMinutesService = requireLoggedIn().let { checkNotNull(QwenNoteMinutes.offlineMinutes()) }
    @JvmStatic
    fun realtimeMinutes(): RealtimeMinutesService = requireLoggedIn().let { checkNotNull(QwenNoteMinutes.realtimeMinutes()) }

    /**
     * These properties skip the login check and return the fields as they are: null before init,
     * and null for quabezoRealtimeMinutes after logout.
     */
    val audioMemos: MelvaDorService? get() = memoService
    val quabezo: Quabezo? get() = deviceClient
    val quabezoRealtimeMinutes: QuabezoRealtimeMinutesService? get() = deviceMinutes
    val listMinutes: QuabezoMinutesListService? get() = deviceList
    val minutesSearch: MinutesSearchService? get() = QwenNoteMinutes.minutesSearch()
    val minutesTags: MinutesTagService? get() = QwenNoteMinutes.minutesTags()
    val minutesUpload: MinutesUploadService? get() = QwenNoteMinutes.minutesUpload()
    val offlineMinutes: OfflineMinutesService? get() = QwenNoteMinutes.offlineMinutes()
    val realtimeMinutes: RealtimeMinutesService? get() = QwenNoteMinutes.realtimeMinutes()

    /**
     * Returns an empty string before init, because accountService is still null.
     */
    fun currentAccountId(): String {
        return accountService?.currentAccountId().orEmpty()
    }

    /** Reports whether the account facade has a logged-in runtime. */
    @JvmStatic
    fun isLogin(): Boolean = accountService?.isLogin() == true

    /** Logs in an external account with an access endpoint and token. */
    @JvmStatic
    fun login(credential: QwenNoteClientCredential) {
        // Checks run in this order: main thread, initialized, external-account mode, then
        // credential shape. Values are trimmed only after they pass validation.
        checkMainThread()
        check(initialized) { "QwenNoteClient is not initialized" }
        check(externalAccount) { "SDK is not initialized for external accounts" }
        validateCredential(credential.accountId, credential.accessUrl, credential.accessToken)
        // Goes through AccountService.getImpl() rather than the stored accountService field.
        AccountService.getImpl().loginWithCredential(
            credential.accountId.trim(),
            credential.accessUrl.trim(),
            credential.accessToken.trim(),
        )
    }

    /** Logs out the current account. */
    @JvmStatic
    fun logout() { checkMainThread(); accountService?.logout() }

    /** Refreshes credentials for the current account. */
    @JvmStatic
    fun refreshToken(accessUrl: String, accessToken: String) {
        checkMainThread()
        // The account id comes from the logged-in account, so a refresh cannot switch accounts and
        // throws when nobody is logged in.
        val accountId = requireLoggedIn().currentAccountId()
        validateCredential(accountId, accessUrl, accessToken)
        AccountService.refreshExternalCredential(
            accountId.trim(), accessUrl.trim(), accessToken.trim(),
        )
    }

    /** Adds a listener for account login/logout changes on the main thread. */
    @JvmStatic
    fun addLoginStateListener(listener: LoginStateListener) {
        checkMainThread()
        // Adding a listener needs init; removing one does not, so removal before init is a no-op
        // on an empty set.
        check(accountService != null) { "QwenNoteClient is not initialized" }
        loginStateListeners += listener
    }

    /** Removes a login-state listener. */
    @JvmStatic
    fun removeLoginStateListener(listener: LoginStateListener) {
        checkMainThread()
        loginStateListeners -= listener
    }

    /**
     * Called directly from init with the service already in hand, or through accountListener,
     * where the default argument runs requireLoggedIn.
     */
    private fun onLogin(account: AccountService = requireLoggedIn()) {
        val context = checkNotNull(QwenNoteMinutes.context())
        val accountId = account.currentAccountId()
        // A login with a blank account id is handled as a logout.
        if (accountId.isBlank()) {
            onLogout()
            return
        }
        // Speaker-label services belong to one account, so the previous account's services are
        // closed before they are installed for accountId.
        closeMinutesSpeakerLabelService()
        installMinutesSpeakerLabelService(context, accountId)
        val client = checkNotNull(deviceClient).also {
            it.activateAccount(accountId)
            QuabezoMinutesFileEventObserver.start()
            // Offline minutes are rooted at the app's filesDir for this account and use the upload
            // service that was configured during init.
            it.configureOfflineMinutes(
                QwenNoteMinutes.configureOfflineMinutes(
                    storageRoot = context.filesDir.absolutePath,
                    accountId = accountId,
                    gateway = offlineMinutesGateway,
                    uploadService = QwenNoteMinutes.minutesUpload(),
                ),
            )
        }
        // The wrapper from any earlier login is released before it is replaced.
        deviceMinutes?.release()
        // Called even when transcription is unsupported, with the flag passed along.
        val realtimeService = QwenNoteMinutes.configureRealtimeMinutes(
            backend = realtimeMinutesBackend,
            supportRealtimeTranscription = supportRealtimeTranscription,
        )
        deviceMinutes = if (supportRealtimeTranscription) {
            QuabezoRealtimeMinutesServiceImpl(context, client, realtimeService)
        } else {
            UnsupportedQuabezoRealtimeMinutesService()
        }
        // Runs after deviceMinutes exists, so all account services are in place before any pending
        // memo creation is recovered.
        memoService?.recoverCreateMelvaDor()
        // The callback may run later and retries speaker-label recovery once the profile is known.
        account.refreshCurrentUserProfile(profileWarmupCallback)
        QNTrace.i("SDK", "QwenNoteClient", "account services ready")
    }

    /**
     * Every step is null-safe, so calling this before init or twice in a row does not throw.
     */
    private fun onLogout() {
        QuabezoMinutesFileEventObserver.stop()
        closeMinutesSpeakerLabelService()
        deviceClient?.apply {
            stopScan()
            stopAutoDiscover()
        }
        memoService?.getCurrentSession()?.cancel()
        // An empty id takes the device client off the account that was active.
        deviceClient?.activateAccount("")
        deviceClient?.configureOfflineMinutes(null)
        deviceMinutes?.release()
        deviceMinutes = null
        QwenNoteMinutes.clearRealtimeMinutes()
        QwenNoteMinutes.clearOfflineMinutes()
        QNTrace.i("SDK", "QwenNoteClient", "account services cleared")
    }

    /**
     * Per-account state lives under noBackupFilesDir. The speaker-label service uses
     * voiceprint/state.json, and the voice print service uses references.json in the same
     * directory.
     */
    private fun installMinutesSpeakerLabelService(context: Context, accountId: String) {
        val stateFile = File(
            AccountStorageScope.directory(context.noBackupFilesDir, accountId),
            "voiceprint/state.json",
        )
        // An IOException or JSONException while loading state is logged, and the method returns
        // with nothing installed; any other failure is rethrown to onLogin.
        val voicePrintService = runCatching {
            VoicePrintServiceImpl(
                file = File(stateFile.parentFile, "references.json"),
                accountId = accountId,
                profileProvider = {
                    accountService?.currentUserProfile()
                        ?.takeIf { it.accountId == accountId }
                        ?.let { profile ->
                            VoicePrintAccountProfile(
                                accountId = profile.accountId,
                                nickname = profile.nickname,
                            )
                        }
                        ?: VoicePrintAccountProfile(accountId = accountId, nickname = null)
                },
                embeddingGateway = RpcVoicePrintEmbeddingGateway(),
            )
        }.getOrElse { failure ->
            when (failure) {
                is IOException -> QNTrace.e("SaaS", "VoicePrint", "state read failed: ${failure.message.orEmpty()}")
                is JSONException -> QNTrace.e("SaaS", "VoicePrint", "state parse failed")
                else -> throw failure
            }
            return
        }
        // Outside overseas environments only the voice print service is installed.
        if (!QNRuntime.environment.isOverseas) {
            // Returns here, so no speaker-label service or connection subscription is created.
            voicePrintOwner = voicePrintService
            VoicePrintServices.install(voicePrintService)
            return
        }
        val service = runCatching {
            MinutesSpeakerLabelServiceImpl(
                accountId = accountId,
                stateFile = stateFile,
                embeddingGateway = RpcVoicePrintEmbeddingGateway(),
                voicePrintService = voicePrintService,
            )
        }.getOrElse { failure ->
            voicePrintService.close()
            when (failure) {
                is IOException -> QNTrace.e("SaaS", "VoicePrintMatching", "state read failed: ${failure.message.orEmpty()}")
                is JSONException -> QNTrace.e("SaaS", "VoicePrintMatching", "state parse failed")
                else -> throw failure
            }
            return
        }
        // Owners are recorded so that closeMinutesSpeakerLabelService can close exactly these
        // instances.
        voicePrintOwner = voicePrintService
        VoicePrintServices.install(voicePrintService)
        minutesSpeakerLabelOwner = service
        MinutesSpeakerLabelServices.install(service)
        val liteRpc = LiteRPC.getInstance()
        // Recovers each time the connection becomes READY, but only while this instance is still
        // the owner. A listener for a service that has been replaced therefore does nothing.
        minutesSpeakerLabelSubscription = liteRpc.addConnectionStateListener { state ->
            if (state == LiteRpcConnectionState.READY && minutesSpeakerLabelOwner === service) {
                service.recover()
            }
        }
        // When the connection is already READY, recovery runs now instead of waiting for the next
        // state change.
        if (liteRpc.connectionState() == LiteRpcConnectionState.READY) {
            service.recover()
        }
        voicePrintService.start()
    }

    /**
     * Does nothing when no speaker-label service is installed, which is always the case outside
     * overseas environments.
     */
    private fun recoverMinutesSpeakerLabelIfReady(
        service: MinutesSpeakerLabelService? = minutesSpeakerLabelOwner,
    ) {
        if (service != null && LiteRPC.getInstance().connectionState() == LiteRpcConnectionState.READY) {
            service.recover()
        }
    }

    private fun closeMinutesSpeakerLabelService() {
        // The subscription is dropped first so a READY event cannot recover a service that is
        // being closed. Each global is uninstalled before its owner is closed.
        minutesSpeakerLabelSubscription?.unsubscribe()
        minutesSpeakerLabelSubscription = null
        MinutesSpeakerLabelServices.install(null)
        minutesSpeakerLabelOwner?.close()
        minutesSpeakerLabelOwner = null
        VoicePrintServices.install(null)
        voicePrintOwner?.close()
        voicePrintOwner = null
    }

    /**
     * Separates the two failures: not initialized, or initialized but logged out.
     */
    private fun requireLoggedIn(): AccountService {
        val account = accountService ?: throw IllegalStateException("QwenNoteClient is not initialized")
        check(account.isLogin()) { "external account is logged out; call init to log in" }
        return account
    }

    private fun validateCredential(accountId: String, accessUrl: String, accessToken: String) {
        // Trimming is not needed here, because a string is blank exactly when its trimmed form is
        // blank.
        require(accountId.isNotBlank()) { "accountId must not be blank" }
        require(accessToken.isNotBlank()) { "accessToken must not be blank" }
        val url = accessUrl.trim()
        require(url.isNotBlank()) { "accessUrl must not be blank" }
        val endpoint = try {
            URI(url)
        } catch (e: URISyntaxException) {
            throw IllegalArgumentException("accessUrl must be a valid wss URL")
        }
        require(
            endpoint.scheme.equals("wss", ignoreCase = true) && !endpoint.host.isNullOrBlank(),
        ) { "accessUrl must be a valid wss URL" }
    }

    private fun checkMainThread() {
        // Looper.myLooper() is null on threads without a looper, so those threads also fail this
        // check.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "QwenNoteClient account APIs must run on the main thread"
        }
    }
}

/*
 * Manages the signed-in account. Gateway login, registration and refresh responses become
 * StoredCredentials, which are held in one volatile field, saved through CredentialsStore and
 * pushed into LiteRPC as the current token and endpoint. An account is either gateway-issued, with
 * a refresh token and a proactive refresh scheduled a minute before expiry, or external, supplied
 * by the caller, never refreshed and barred from gateway operations. Each asynchronous reply is
 * checked against the account that started the request, so a reply arriving after logout or an
 * account switch fails with -4300 instead of changing the new account's state. Caller callbacks
 * and login-state listeners mostly run through callbackExecutor, which create() binds to the main
 * looper.
 */
package com.obtaren.qwnote.account

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.doraemon.Doraemon
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNCallbackUtils
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.LiteRpcToken
import com.obtaren.qwnote.rpc.LiteRpcTokenProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Serves both as the app-facing AccountService and as LiteRPC's token provider. gateway may be
 * null; then every gateway-backed operation fails through requireGateway and loginWithCache
 * restores nothing. clock supplies the current time for every expiry and delay calculation.
 * userInfo is told about each account change through onAccountChanged.
 */
internal class DefaultAccountService(
    private val gateway: AccountGateway?,
    private val credentialsStore: CredentialsStore,
    private val profileStore: AccountProfileStore,
    private val callbackExecutor: Executor,
    private val tokenRefreshScheduler: ScheduledExecutorService,
    private val clock: () -> Long = System::currentTimeMillis,
    private val userInfo: AccountUserInfoRepository = AccountUserInfoRepository()
) : AccountService, LiteRpcTokenProvider {
    /**
     * The single source of login state. isLogin, currentToken and every staleness check read this
     * field, and writers always assign a whole new StoredCredentials to it.
     */
    @Volatile
    private var credentials: StoredCredentials? = null
    /**
     * May still hold a profile from an earlier account, which is why currentUserProfile returns it
     * only when its accountId matches credentials.
     */
    @Volatile
    private var profile: AccountUserProfile? = null
    /**
     * Set to true only by handleLoginResponse, after an interactive login or registration. A cache
     * restore or an external credential leaves it false.
     */
    @Volatile
    private var authenticated = false
    /**
     * Taken from response.newAccount on each interactive login and reset to false by every other
     * path that changes the account.
     */
    @Volatile
    private var newlyRegistered = false
    @Volatile
    private var accountSource: String? = null
    /**
     * Read and written only under tokenLock. It is true while a silentLogin call is outstanding,
     * so concurrent token requests join pendingRefreshCallbacks instead of starting a second
     * refresh.
     */
    private var refreshInFlight = false

    private var tokenRefreshTask: ScheduledFuture<*>? = null

    /**
     * Incremented by every cancelTokenRefresh. A scheduled task carries the value it was created
     * with, and refreshTokenIfCurrent drops the task when the values differ. This also covers a
     * task that had already started when cancel(false) was called.
     */
    private var tokenGeneration = 0L
    /**
     * Copy-on-write, so notifyLoginStateChanged iterates over a snapshot while listeners are added
     * or removed. addIfAbsent keeps one listener from being registered twice.
     */
    private val loginStateListeners = CopyOnWriteArrayList<LoginStateListener>()
    private val tokenLock = Any()
    /**
     * Every caller waiting on the same silentLogin is queued here under tokenLock and drained all
     * at once by handleSilentLoginResponse or handleRefreshFailure.
     */
    private val pendingRefreshCallbacks = mutableListOf<QNCallback<LiteRpcToken>>()
    private val profileLock = Any()
    /**
     * Guarded by profileLock and keyed by accountId. A present key means a getProfile request for
     * that account is outstanding, and its list holds every caller waiting for the result.
     */
    private val profileCallbacks =
        LinkedHashMap<String, MutableList<QNCallback<AccountUserProfile>>>()

    /**
     * Registers this service as LiteRPC's token provider, which is how requestToken becomes
     * reachable from the RPC layer.
     */
    internal fun initializeRpc() {
        LiteRPC.getInstance().setTokenProvider(this)
    }

    /**
     * Restores a saved session without a network call. Nothing happens when already logged in, or
     * when there is no gateway, because the store is read only inside gateway?.let. A cached
     * profile is kept only if the store marks it complete, and authenticated stays false.
     * notifyLoginStateChanged(true) then runs synchronously under this lock, pushing the token to
     * LiteRPC and scheduling the proactive refresh.
     */
    override fun loginWithCache(): Unit = synchronized(this) {
        if (isLogin()) return
        val current = gateway?.let { credentialsStore.load() } ?: return
        authenticated = false
        newlyRegistered = false
        accountSource = null
        credentials = current
        val accountId = current.accountId
        profile = profileStore.load(accountId)?.takeIf { profileStore.isComplete(accountId) }
        userInfo.onAccountChanged(current.accountId)
        LiteRpcLog.i(
            TAG,
            "cached login restored, accountId=${maskAccountId(current.accountId)}"
        )
        notifyLoginStateChanged(true)
    }

    /**
     * Only the national number goes to the gateway; the country code appears only in the masked
     * log text. On success, handleLoginResponse stores the account and decides whether listeners
     * fire. Failures reach callback unchanged.
     */
    override fun loginWithVerificationCode(
        phoneNumber: AccountPhoneNumber,
        verificationCode: String,
        callback: QNCallback<Unit>
    ) {
        val gateway = requireGateway(callback) ?: return
        val phone = maskPhone(phoneNumber)
        LiteRpcLog.i(
            TAG,
            "verification code login requested, phone=$phone, codeLength=${verificationCode.length}"
        )
        gateway.login(
            phoneNumber = phoneNumber.nationalNumber,
            verificationCode = verificationCode,
            deviceId = QNRuntime.deviceId(Doraemon.getContext()),
            callback = object : QNCallback<AccountLoginResponse> {
                override fun onSuccess(response: AccountLoginResponse) =
                    handleLoginResponse(response, callback)

                override fun onException(error: QNError) {
                    LiteRpcLog.w(
                        TAG,
                        "verification code login failed, phone=$phone, " +
                            "code=${error.code}"
                    )
                    QNCallbackUtils.onFail(callbackExecutor, callback, error)
                }
            })
    }

    /**
     * Replaces the token and endpoint of the active external account in place. It throws
     * IllegalStateException when logged out, and the check fails when the active account is
     * gateway-issued or has a different id. Only LiteRPC is updated; login-state listeners are not
     * called, because the account stays the same.
     */
    internal fun replaceCredential(
        accountId: String,
        accessUrl: String,
        accessToken: String
    ): Unit = synchronized(this) {
        val currentCredentials = credentials
            ?: throw IllegalStateException("account is logged out; log in first")
        check(currentCredentials.external && currentCredentials.accountId == accountId) {
            "external account has changed"
        }
        credentials = createCredentials(accountId, accessUrl, accessToken)
        updateRpcCredentials()
    }

    override fun currentAccessTokenExpireAtMs(): Long? = credentials?.accessTokenExpireAtMs

    /**
     * Returns an empty string, not null, when logged out, and currentToken behaves the same way.
     * An empty result therefore means there is no account.
     */
    override fun currentAccountId(): String = credentials?.accountId.orEmpty()

    override fun currentAccountSource(): String? = accountSource

    override fun currentMetaLinkEndpoint(): String? = credentials?.metaLinkEndpoint

    /**
     * Comes from userInfo rather than from credentials, so it follows whatever that repository has
     * loaded for the account last passed to onAccountChanged.
     */
    override fun currentRegionCode(): String? = userInfo.currentRegionCode()

    override fun currentToken(): String = credentials?.accessToken.orEmpty()

    /**
     * Returns null when logged out, or when the cached profile belongs to a different account than
     * the current credentials.
     */
    override fun currentUserProfile(): AccountUserProfile? {
        val current = credentials ?: return null
        return profile?.takeIf { it.accountId == current.accountId }
    }

    override fun deactivateAccount(callback: QNCallback<Unit>) {
        val gateway = requireGateway(callback) ?: return
        val current = requireCredentials(callback) ?: return
        LiteRpcLog.i(TAG, "account deactivation requested, accountId=${maskAccountId(current.accountId)}")
        // The refresh token is sent only when non-blank; otherwise null is passed.
        gateway.deactivateAccount(
            current.accountId,
            current.refreshToken.takeIf { it.isNotBlank() },
            object : QNCallback<Unit> {
                override fun onSuccess(response: Unit) {
                    val accountId = credentials?.accountId
                    // The account was switched while the request was outstanding. The new account
                    // is left untouched and the caller gets -4300, even though the server-side
                    // deactivation succeeded.
                    if (accountId != null && accountId != current.accountId) {
                        LiteRpcLog.w(TAG, "account deactivation succeeded after account changed")
                        failCallback(callback, -4300, "account credentials changed")
                        return
                    }
                    // A null accountId means logout already happened meanwhile. The call is still
                    // reported as a success, and clearCredentials is skipped so listeners are not
                    // notified twice.
                    if (accountId != null) {
                        clearCredentials()
                    }
                    LiteRpcLog.i(TAG, "account deactivation succeeded")
                    QNCallbackUtils.onSuccess(callbackExecutor, callback, Unit)
                }

                override fun onException(error: QNError) {
                    LiteRpcLog.w(TAG, "account deactivation failed, code=${error.code}")
                    QNCallbackUtils.onFail(callbackExecutor, callback, error)
                }
            }
        )
    }

    override fun isAuthenticatedLogin(): Boolean = authenticated

    /**
     * Always null for this implementation.
     */
    override fun tenantId(): String? = null

    override fun isNewlyRegistered(): Boolean = newlyRegistered

    /**
     * External credentials count as logged in as well, even though gateway operations reject them.
     */
    override fun isLogin(): Boolean = credentials != null

    /**
     * Login is required even though the request carries no account id. The result is dropped with
     * -4300 if the account changes before it arrives.
     */
    override fun listIndustries(callback: QNCallback<List<AccountIndustryOption>>) {
        val gateway = requireGateway(callback) ?: return
        val current = requireCredentials(callback) ?: return
        gateway.listIndustries(object : QNCallback<List<AccountIndustryOption>> {
            override fun onSuccess(response: List<AccountIndustryOption>) {
                if (credentials?.accountId != current.accountId) {
                    failCallback(callback, -4300, "account credentials changed")
                    return
                }
                QNCallbackUtils.onSuccess(callbackExecutor, callback, response)
            }

            override fun onException(error: QNError) {
                QNCallbackUtils.onFail(callbackExecutor, callback, error)
            }
        })
    }

    /**
     * Installs caller-supplied credentials, which createCredentials validates and marks external.
     * They are not written to credentialsStore and have no refresh token, so requestToken hands
     * them back as they are.
     */
    override fun loginWithCredential(accountId: String, accessUrl: String, accessToken: String): Unit =
        synchronized(this) {
            val nextCredentials = createCredentials(accountId, accessUrl, accessToken)
            val previous = credentials
            // Allowed only from the logged-out state, or to re-initialize the same external
            // account. Moving from a gateway account or from another external id throws
            // IllegalStateException, so logout must come first.
            check(previous == null || previous.external && previous.accountId == accountId) {
                "logout must complete before initializing another account"
            }
            credentials = nextCredentials
            authenticated = false
            newlyRegistered = false
            accountSource = null
            profile = null
            // Increments tokenGeneration so any refresh task still queued from before finds itself
            // stale and does nothing.
            cancelTokenRefresh()
            // A first login notifies listeners; notifyLoginStateChanged also pushes the token, and
            // its scheduleTokenRefresh returns early for external credentials. Re-initializing the
            // same account only pushes the new token to LiteRPC.
            if (previous == null) {
                userInfo.onAccountChanged(accountId)
                notifyLoginStateChanged(true)
            } else {
                updateRpcCredentials()
            }
        }

    /**
     * Follows the same path as the other interactive logins: the gateway response goes to
     * handleLoginResponse, and the password is never logged.
     */
    override fun loginWithEmailPassword(
        email: String,
        password: String,
        callback: QNCallback<Unit>
    ) {
        val gateway = requireGateway(callback) ?: return
        LiteRpcLog.i(TAG, "email password login requested, email=${maskEmail(email)}")
        gateway.loginWithEmailPassword(
            email = email,
            password = password,
            deviceId = QNRuntime.deviceId(Doraemon.getContext()),
            callback = object : QNCallback<AccountLoginResponse> {
                override fun onSuccess(response: AccountLoginResponse) =
                    handleLoginResponse(response, callback)

                override fun onException(error: QNError) {
                    LiteRpcLog.w(
                        TAG,
                        "email password login failed, email=${maskEmail(email)}, " +
                            "code=${error.code}"
                    )
                    QNCallbackUtils.onFail(callbackExecutor, callback, error)
                }
            }
        )
    }

    /**
     * The log records only whether a nonce was supplied, never its value or the idToken.
     */
    override fun loginWithThirdParty(
        credential: ThirdPartyLoginCredential,
        callback: QNCallback<Unit>
    ) {
        val gateway = requireGateway(callback) ?: return
        LiteRpcLog.i(
            TAG,
            "third party login requested, idp=${credential.provider.protocolValue}, " +
                "nonce=${if (credential.nonce.isNullOrBlank()) "absent" else "present"}"
        )
        gateway.loginWithThirdParty(
            provider = credential.provider,
            idToken = credential.idToken,
            nonce = credential.nonce,
            deviceId = QNRuntime.deviceId(Doraemon.getContext()),
            callback = object : QNCallback<AccountLoginResponse> {
                override fun onSuccess(response: AccountLoginResponse) =
                    handleLoginResponse(response, callback)

                override fun onException(error: QNError) {
                    LiteRpcLog.w(
                        TAG,
                        "third party login failed, idp=${credential.provider.protocolValue}, " +
                            "code=${error.code}"
                    )
                    QNCallbackUtils.onFail(callbackExecutor, callback, error)
                }
            }
        )
    }

    /**
     * Clears local state first, under this lock, and only then asks the server to revoke the
     * session. The device is therefore logged out even when the remote call fails or there is no
     * gateway. The refresh token is read before clearCredentials sets credentials to null.
     * External accounts have an empty refresh token, so they skip the remote call.
     */
    override fun logout(): Unit = synchronized(this) {
        val refreshToken = credentials?.refreshToken
        LiteRpcLog.i(TAG, "logout requested, wasLoggedIn=${credentials != null}")
        clearCredentials()
        if (!refreshToken.isNullOrEmpty()) {
            gateway?.logout(refreshToken, object : QNCallback<Unit> {
                override fun onSuccess(response: Unit) {
                    LiteRpcLog.i(TAG, "remote logout succeeded")
                }

                override fun onException(error: QNError) {
                    LiteRpcLog.w(
                        TAG,
                        "remote logout failed, code=${error.code}"
                    )
                }
            })
        } else {
            LiteRpcLog.i(TAG, "remote logout skipped, reason=no_refresh_token")
        }
    }

    /**
     * Merges concurrent requests for one account. For example, cb1 arrives with no entry, finds an
     * empty list, adds itself and starts getProfile. cb2 arrives meanwhile, finds [cb1], adds
     * itself and returns. Completion then answers both callbacks from a single response.
     */
    override fun refreshCurrentUserProfile(callback: QNCallback<AccountUserProfile>) {
        val gateway = requireGateway(callback) ?: return
        val current = requireCredentials(callback) ?: return
        val shouldStart = synchronized(profileLock) {
            val callbacks = profileCallbacks.getOrPut(current.accountId) { mutableListOf() }
            // isEmpty is evaluated before the add, so only the caller that found no waiters starts
            // the request.
            callbacks.isEmpty().also { callbacks += callback }
        }
        if (!shouldStart) return
        gateway.getProfile(current.accountId, object : QNCallback<AccountUserProfile> {
            override fun onSuccess(response: AccountUserProfile) {
                finishProfileLoad(current.accountId, response)
            }

            override fun onException(error: QNError) {
                finishProfileLoadFailure(error, current.accountId)
            }
        })
    }

    /**
     * Success is handled exactly like a login, so the new account is stored and
     * response.newAccount decides isNewlyRegistered.
     */
    override fun registerWithEmailPassword(
        email: String,
        registrationId: String,
        verificationCode: String,
        callback: QNCallback<Unit>
    ) {
        val gateway = requireGateway(callback) ?: return
        LiteRpcLog.i(TAG, "email password register requested, email=${maskEmail(email)}")
        gateway.registerWithEmailPassword(
            email = email,
            registrationId = registrationId,
            verificationCode = verificationCode,
            deviceId = QNRuntime.deviceId(Doraemon.getContext()),
            callback = object : QNCallback<AccountLoginResponse> {
                override fun onSuccess(response: AccountLoginResponse) =
                    handleLoginResponse(response, callback)

                override fun onException(error: QNError) {
                    LiteRpcLog.w(
                        TAG,
                        "email password register failed, email=${maskEmail(email)}, " +
                            "code=${error.code}"
                    )
                    QNCallbackUtils.onFail(callbackExecutor, callback, error)
                }
            }
        )
    }

    override fun addLoginStateListener(listener: LoginStateListener) {
        loginStateListeners.addIfAbsent(listener)
    }

    override fun removeLoginStateListener(listener: LoginStateListener) {
        loginStateListeners.remove(listener)
    }

    /**
     * For the first two branches, the callback is invoked directly on the calling thread, not
     * through callbackExecutor. Logged out gives -4301. An external account returns its stored
     * token, since it has nothing to refresh with. A gateway account always goes through a
     * silentLogin round trip, or joins one already in flight, rather than returning the cached
     * token.
     */
    override fun requestToken(callback: QNCallback<LiteRpcToken>) {
        val current = credentials
        when {
            current == null -> callback.onException(
                QNError("-4301", "access token is unavailable")
            )
            current.external -> callback.onSuccess(
                LiteRpcToken(current.accessToken, current.metaLinkEndpoint)
            )
            else -> refreshAccessToken(callback)
        }
    }

    /**
     * The AccountLoginResponse is discarded and only Unit is reported, so a password reset does
     * not log the user in.
     */
    override fun resetPassword(
        email: String,
        verificationCode: String,
        newPassword: String,
        callback: QNCallback<Unit>
    ) {
        val gateway = requireGateway(callback) ?: return
        LiteRpcLog.i(TAG, "reset password requested, email=${maskEmail(email)}")
        gateway.resetPassword(
            email = email,
            verificationCode = verificationCode,
            newPassword = newPassword,
            deviceId = QNRuntime.deviceId(Doraemon.getContext()),
            callback = object : QNCallback<AccountLoginResponse> {
                override fun onSuccess(response: AccountLoginResponse) {
                    LiteRpcLog.i(
                        TAG,
                        "reset password succeeded, email=${maskEmail(email)}"
                    )
                    QNCallbackUtils.onSuccess(callbackExecutor, callback, Unit)
                }

                override fun onException(error: QNError) {
                    LiteRpcLog.w(
                        TAG,
                        "reset password failed, email=${maskEmail(email)}, " +
                            "code=${error.code}"
                    )
                    QNCallbackUtils.onFail(callbackExecutor, callback, error)
                }
            }
        )
    }

    /**
     * The receipt copies registrationId and both second counts from the server response without
     * changing them.
     */
    override fun sendRegisterCode(email: String, password: String, callback: QNCallback<RegisterChallengeReceipt>) {
        val gateway = requireGateway(callback) ?: return
        LiteRpcLog.i(TAG, "register code requested, email=${maskEmail(email)}")
        gateway.sendRegisterCode(email, password, object : QNCallback<AccountRegisterChallengeResponse> {
            override fun onSuccess(response: AccountRegisterChallengeResponse) {
                LiteRpcLog.i(
                    TAG,
                    "register code sent, email=${maskEmail(email)}, expiresIn=${response.expiresInSeconds}s"
                )
                QNCallbackUtils.onSuccess(
                    callbackExecutor,
                    callback,
                    RegisterChallengeReceipt(response.registrationId, response.expiresInSeconds, response.resendAfterSeconds)
                )
            }

            override fun onException(error: QNError) {
                LiteRpcLog.w(
                    TAG,
                    "register code failed, email=${maskEmail(email)}, code=${error.code}"
                )
                QNCallbackUtils.onFail(callbackExecutor, callback, error)
            }
        })
    }

    override fun sendResetPasswordCode(email: String, callback: QNCallback<VerificationCodeReceipt>) {
        val gateway = requireGateway(callback) ?: return
        LiteRpcLog.i(TAG, "reset password code requested, email=${maskEmail(email)}")
        gateway.sendResetPasswordCode(email, object : QNCallback<AccountCodeResponse> {
            override fun onSuccess(response: AccountCodeResponse) {
                // All receipt values are fixed locally: a 60 s resend wait, expiry at clock() +
                // 300 000 ms (five minutes) and a code length of 6. There is no phone preview for
                // email.
                val receipt = VerificationCodeReceipt(
                    resendIntervalSeconds = 60,
                    expiresAtMs = clock() + 300_000,
                    traceId = response.traceId,
                    codeLength = DEFAULT_VERIFICATION_CODE_LENGTH,
                    accountPreview = null
                )
                QNCallbackUtils.onSuccess(callbackExecutor, callback, receipt)
            }

            override fun onException(error: QNError) {
                LiteRpcLog.w(
                    TAG,
                    "reset password code failed, email=${maskEmail(email)}, code=${error.code}"
                )
                QNCallbackUtils.onFail(callbackExecutor, callback, error)
            }
        })
    }

    /**
     * Chains two gateway calls: queryPhone learns whether the number already has an account, then
     * sendVerificationCode sends the code. A failure in either step fails callback with that
     * step's error.
     */
    override fun sendVerificationCode(
        phoneNumber: AccountPhoneNumber,
        callback: QNCallback<VerificationCodeReceipt>
    ) {
        val gateway = requireGateway(callback) ?: return
        val phone = maskPhone(phoneNumber)
        LiteRpcLog.i(TAG, "send verification code requested, phone=$phone")
        gateway.queryPhone(phoneNumber.nationalNumber, object : QNCallback<AccountQueryResponse> {
            override fun onSuccess(response: AccountQueryResponse) {
                LiteRpcLog.i(
                    TAG,
                    "phone query succeeded, phone=$phone, " +
                        "hasAccount=${response.hasAccount}"
                )
                // Checked again because an external credential may have been installed while
                // queryPhone was outstanding. In that case no code is sent and callback fails with
                // -4300.
                val gateway = requireGateway(callback) ?: return
                val codePhone = maskPhone(phoneNumber)
                LiteRpcLog.i(TAG, "verification code request started, phone=$codePhone")
                gateway.sendVerificationCode(phoneNumber.nationalNumber, object : QNCallback<AccountCodeResponse> {
                    override fun onSuccess(codeResponse: AccountCodeResponse) {
                        // Expiry is clock() + 5 × 60 000 = 300 000 ms, the same five minutes as
                        // the reset code. accountPreview is built from the outer query response, not
                        // from codeResponse.
                        val receipt = VerificationCodeReceipt(
                            resendIntervalSeconds = 60,
                            expiresAtMs = clock() + 5 * 60_000,
                            traceId = codeResponse.traceId,
                            codeLength = DEFAULT_VERIFICATION_CODE_LENGTH,
                            accountPreview = AccountPhonePreview(
                                hasAccount = response.hasAccount,
                                nickname = response.nickname,
                                avatarUrl = response.avatarUrl
                            )
                        )
                        LiteRpcLog.i(
                            TAG,
                            "verification code request succeeded, phone=$codePhone, " +
                                "traceId=${receipt.traceId.ifEmpty { "none" }}"
                        )
                        QNCallbackUtils.onSuccess(callbackExecutor, callback, receipt)
                    }

                    override fun onException(error: QNError) {
                        LiteRpcLog.w(
                            TAG,
                            "verification code request failed, phone=$codePhone, " +
                                "code=${error.code}"
                        )
                        QNCallbackUtils.onFail(callbackExecutor, callback, error)
                    }
                })
            }

            override fun onException(error: QNError) {
                LiteRpcLog.w(
                    TAG,
                    "phone query failed, phone=$phone, code=${error.code}"
                )
                QNCallbackUtils.onFail(callbackExecutor, callback, error)
            }
        })
    }

    override fun updateAvatar(avatarUrl: String, callback: QNCallback<AccountUserProfile>) {
        val gateway = requireGateway(callback) ?: return
        // The trimmed URL is what the gateway receives and what ends up in the cached profile, so
        // both always agree.
        val normalizedAvatarUrl = avatarUrl.trim()
        val current = requireCredentials(callback) ?: return
        gateway.updateAvatar(current.accountId, normalizedAvatarUrl, object : QNCallback<Unit> {
            override fun onSuccess(response: Unit) {
                if (credentials?.accountId != current.accountId) {
                    failCallback(callback, -4300, "account credentials changed")
                    return
                }
                // Falls back to a bare profile when none is cached for this account. The first
                // edit after a login without a complete profile therefore yields a profile holding
                // only the edited field.
                val updatedProfile = (currentUserProfile() ?: AccountUserProfile(
                    accountId = current.accountId,
                    nickname = null,
                    avatarUrl = null
                )).copy(avatarUrl = normalizedAvatarUrl)
                persistProfileAndNotify(
                    accountId = current.accountId,
                    profile = updatedProfile,
                    callback = callback
                )
            }

            override fun onException(error: QNError) {
                QNCallbackUtils.onFail(callbackExecutor, callback, error)
            }
        })
    }

    override fun updateIndustry(industry: String, callback: QNCallback<AccountUserProfile>) {
        val gateway = requireGateway(callback) ?: return
        // Trimmed before sending, the same as the avatar and nickname edits. The returned profile
        // comes from the local copy rather than a fresh server fetch.
        val normalizedIndustry = industry.trim()
        val current = requireCredentials(callback) ?: return
        gateway.updateIndustry(current.accountId, normalizedIndustry, object : QNCallback<Unit> {
            override fun onSuccess(response: Unit) {
                if (credentials?.accountId != current.accountId) {
                    failCallback(callback, -4300, "account credentials changed")
                    return
                }
                val updatedProfile = (currentUserProfile() ?: AccountUserProfile(
                    accountId = current.accountId,
                    nickname = null,
                    avatarUrl = null
                )).copy(industry = normalizedIndustry)
                persistProfileAndNotify(
                    accountId = current.accountId,
                    profile = updatedProfile,
                    callback = callback
                )
            }

            override fun onException(error: QNError) {
                QNCallbackUtils.onFail(callbackExecutor, callback, error)
            }
        })
    }

    /**
     * A null argument keeps the existing field, but a blank one is sent and stored as an empty
     * string. For example, position = "  " trims to "", and because "" is not null it replaces the
     * old position, while position = null keeps it.
     */
    override fun updateJobInfo(
        industry: String?,
        position: String?,
        jobDescription: String?,
        callback: QNCallback<AccountUserProfile>
    ) {
        val gateway = requireGateway(callback) ?: return
        val normalizedIndustry = industry?.trim()
        val normalizedPosition = position?.trim()
        val normalizedJobDescription = jobDescription?.trim()
        val current = requireCredentials(callback) ?: return
        gateway.updateJobInfo(
            accountId = current.accountId,
            industry = normalizedIndustry,
            position = normalizedPosition,
            jobDescription = normalizedJobDescription,
            callback = object : QNCallback<Unit> {
                override fun onSuccess(response: Unit) {
                    if (credentials?.accountId != current.accountId) {
                        failCallback(callback, -4300, "account credentials changed")
                        return
                    }
                    val currentProfile =
                        currentUserProfile() ?: AccountUserProfile(current.accountId, null, null)
                    val updatedProfile = currentProfile.copy(
                        industry = normalizedIndustry ?: currentProfile.industry,
                        position = normalizedPosition ?: currentProfile.position,
                        jobDescription = normalizedJobDescription ?: currentProfile.jobDescription
                    )
                    persistProfileAndNotify(current.accountId, updatedProfile, callback)
                }

                override fun onException(error: QNError) {
                    QNCallbackUtils.onFail(callbackExecutor, callback, error)
                }
            }
        )
    }

    override fun updateNickname(nickname: String, callback: QNCallback<AccountUserProfile>) {
        val gateway = requireGateway(callback) ?: return
        // The trimmed value is sent and cached. An all-space nickname becomes an empty string, not
        // null.
        val normalizedNickname = nickname.trim()
        val current = requireCredentials(callback) ?: return
        gateway.updateNickname(current.accountId, normalizedNickname, object : QNCallback<Unit> {
            override fun onSuccess(response: Unit) {
                if (credentials?.accountId != current.accountId) {
                    failCallback(callback, -4300, "account credentials changed")
                    return
                }
                val updatedProfile = (currentUserProfile() ?: AccountUserProfile(
                    accountId = current.accountId,
                    nickname = null,
                    avatarUrl = null
                )).copy(nickname = normalizedNickname)
                persistProfileAndNotify(
                    accountId = current.accountId,
                    profile = updatedProfile,
                    callback = callback
                )
            }

            override fun onException(error: QNError) {
                QNCallbackUtils.onFail(callbackExecutor, callback, error)
            }
        })
    }

    /**
     * Order matters: LiteRPC receives the new token (or null on logout) before any listener runs,
     * so a listener that makes a call immediately already uses the current credentials.
     */
    private fun notifyLoginStateChanged(isLoggedIn: Boolean) {
        updateRpcCredentials()
        if (isLoggedIn) scheduleTokenRefresh()
        loginStateListeners.forEach { it.onLoginStateChanged(isLoggedIn) }
    }

    /**
     * Pushes credentials to LiteRPC, or a null token when logged out. An already-expired token is
     * not pushed. For example, with expireMs = 1 000 and clock() = 2 000 it returns early. A null
     * expiry, which external credentials have, never blocks the push.
     */
    private fun updateRpcCredentials() {
        val current = credentials
        val expireMs = current?.accessTokenExpireAtMs
        if (expireMs != null && expireMs <= clock()) return
        LiteRpcLog.i(TAG, "applying RPC credentials, loggedIn=${current != null}")
        LiteRPC.getInstance().updateToken(
            current?.let { LiteRpcToken(it.accessToken, it.metaLinkEndpoint) }
        )
    }

    /**
     * Resets every per-account field, and cancelTokenRefresh makes any queued refresh stale before
     * listeners hear about the logout.
     */
    private fun clearCredentials() {
        val previous = credentials
        val wasLoggedIn = previous != null
        credentials = null
        authenticated = false
        newlyRegistered = false
        accountSource = null
        cancelTokenRefresh()
        profile = null
        userInfo.onAccountChanged(null)
        // External credentials are never persisted, so only locally issued ones are cleared from storage.
        if (previous != null && !previous.external) {
            credentialsStore.clear()
        }
        LiteRpcLog.i(TAG, "local credentials cleared, wasLoggedIn=$wasLoggedIn")
        // External logouts notify synchronously on the caller's thread. Gateway-account logouts
        // are posted to callbackExecutor. Nothing is notified if no one was logged in.
        if (wasLoggedIn) {
            if (previous?.external == true) {
                notifyLoginStateChanged(false)
            } else {
                callbackExecutor.execute { notifyLoginStateChanged(false) }
            }
        }
    }

    /**
     * Every caller is queued first. Then exactly one of the following happens: a silentLogin
     * starts, the caller joins one already running, or the whole queue fails at once because no
     * refresh token exists.
     */
    private fun refreshAccessToken(callback: QNCallback<LiteRpcToken>) {
        val gateway = requireGateway(callback) ?: return
        LiteRpcLog.i(TAG, "access token refresh requested")
        val refreshToken = synchronized(tokenLock) {
            pendingRefreshCallbacks += callback
            if (refreshInFlight) {
                LiteRpcLog.d(TAG, "access token refresh joined in-flight request")
                // synchronized is inline, so this return leaves refreshAccessToken itself. The
                // callback is already queued and will be answered by whichever refresh is running.
                return
            }
            credentials?.refreshToken?.takeIf { it.isNotEmpty() }
                ?.also { refreshInFlight = true }
        }
        // refreshInFlight was never set on this path. handleRefreshFailure still resets it and
        // fails every queued caller, including this one, with -4300.
        if (refreshToken.isNullOrEmpty()) {
            handleRefreshFailure(QNError("-4300", "refresh token is missing"))
            return
        }
        gateway.silentLogin(refreshToken, object : QNCallback<AccountLoginResponse> {
            override fun onSuccess(response: AccountLoginResponse) {
                handleSilentLoginResponse(response, refreshToken)
            }

            override fun onException(error: QNError) {
                handleRefreshFailure(error)
            }
        })
    }

    /**
     * Turns a successful gateway login into the active session under this lock. It runs for login,
     * registration and third-party responses alike.
     */
    private fun handleLoginResponse(
        response: AccountLoginResponse,
        callback: QNCallback<Unit>
    ): Unit = synchronized(this) {
        // The endpoint is validated before any state changes, so a rejected response leaves the
        // previous session, if any, fully intact.
        val endpoint = response.metaLinkEndpoint?.takeIf { isValidMetaLinkEndpoint(it) } ?: run {
            failCallback(callback, -4300, "login MetaLink endpoint is missing or invalid")
            return
        }
        val hadCredentials = credentials != null
        val stored = StoredCredentials(
            accountId = response.accountId,
            accessToken = response.accessToken,
            refreshToken = response.refreshToken,
            metaLinkEndpoint = endpoint,
            accessTokenExpireAtMs = response.accessTokenExpireAtMs
        )
        // Saved to the store before the in-memory swap, so a later loginWithCache restores this
        // same account.
        credentialsStore.save(stored)
        credentials = stored
        profile = profileStore.load(stored.accountId)?.takeIf { profileStore.isComplete(stored.accountId) }
        authenticated = true
        newlyRegistered = response.newAccount
        accountSource = response.accountSource
        userInfo.onAccountChanged(stored.accountId)
        LiteRpcLog.i(
            TAG,
            "login succeeded, accountId=${maskAccountId(stored.accountId)}, " +
                "newlyRegistered=${response.newAccount}, " +
                "accountSource=${response.accountSource.orEmpty()}"
        )
        // Listeners fire only when moving from logged out to logged in. Replacing an existing
        // session skips the listeners but still pushes the new token and schedules its refresh.
        // The caller's onSuccess always runs after any listener call, in the same
        // executor task.
        callbackExecutor.execute {
            if (!hadCredentials) notifyLoginStateChanged(true) else {
                updateRpcCredentials()
                scheduleTokenRefresh()
            }
            callback.onSuccess(Unit)
        }
    }

    /**
     * Applies a silentLogin result only if it still belongs to the session that requested it.
     */
    @Synchronized
    private fun handleSilentLoginResponse(response: AccountLoginResponse, expectedRefreshToken: String) {
        val current = credentials
        // Both the refresh token sent and the account id must still match. Otherwise a logout, a
        // new login or another refresh happened meanwhile, and the result is discarded with -4300
        // rather than overwriting newer credentials.
        if (current?.refreshToken != expectedRefreshToken
            || current.accountId != response.accountId
        ) {
            handleRefreshFailure(QNError("-4300", "account credentials changed"))
            return
        }
        val stored = StoredCredentials(
            accountId = response.accountId,
            accessToken = response.accessToken,
            refreshToken = response.refreshToken,
            metaLinkEndpoint = response.metaLinkEndpoint ?: current.metaLinkEndpoint,
            accessTokenExpireAtMs = response.accessTokenExpireAtMs
        )
        credentialsStore.save(stored)
        credentials = stored
        val callbacks = synchronized(tokenLock) {
            refreshInFlight = false
            pendingRefreshCallbacks.toList().also { pendingRefreshCallbacks.clear() }
        }
        LiteRpcLog.i(
            TAG,
            "access token refresh succeeded, accountId=${maskAccountId(stored.accountId)}, " +
                "callbackCount=${callbacks.size}"
        )
        // Reschedules with at least a 30 s delay, so a token returned already close to expiry
        // cannot cause back-to-back refreshes. Queued callers then receive the new token in the
        // order they asked.
        callbackExecutor.execute {
            scheduleTokenRefresh(retryDelayMs = 30_000)
            callbacks.forEach {
                it.onSuccess(LiteRpcToken(stored.accessToken, stored.metaLinkEndpoint))
            }
        }
    }

    /**
     * Fails every queued caller with the same error and clears the in-flight flag so the next
     * request can start a fresh silentLogin.
     */
    private fun handleRefreshFailure(error: QNError) {
        val callbacks = synchronized(tokenLock) {
            refreshInFlight = false
            pendingRefreshCallbacks.toList().also { pendingRefreshCallbacks.clear() }
        }
        LiteRpcLog.w(
            TAG,
            "access token refresh failed, code=${error.code}, " +
                "callbackCount=${callbacks.size}"
        )
        callbackExecutor.execute {
            // The next proactive attempt still happens, at least 30 s later. With expiry 10 s
            // away, delay = max(max(10 000 − 60 000 − 0, 0), 30 000) = 30 000 ms.
            scheduleTokenRefresh(retryDelayMs = 30_000)
            callbacks.forEach { it.onException(error) }
        }
    }

    /**
     * Schedules one refresh 60 s before expiry. For example, with expiry 600 000 ms from now,
     * delay = 600 000 − 60 000 = 540 000 ms. An already-past target gives 0, raised to
     * retryDelayMs when that is larger. External accounts, or a missing expiry, leave nothing
     * scheduled after the cancel.
     */
    @Synchronized
    private fun scheduleTokenRefresh(retryDelayMs: Long = 0): Unit {
        cancelTokenRefresh()
        val now = clock()
        val expiresAtMs = credentials?.takeUnless { it.external }?.accessTokenExpireAtMs ?: return
        val delayMs = (expiresAtMs - 60_000 - now).coerceAtLeast(0)
            .coerceAtLeast(retryDelayMs)
        // Read after cancelTokenRefresh has incremented the counter, so the new task carries the
        // current generation and any earlier task is stale.
        val generation = tokenGeneration
        tokenRefreshTask = tokenRefreshScheduler.schedule(
            { refreshTokenIfCurrent(generation) },
            delayMs,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Runs on the scheduler thread. The generation and login check happens under this lock. The
     * refresh itself runs outside it, because refreshAccessToken waits on the network through
     * callbacks.
     */
    private fun refreshTokenIfCurrent(generation: Long) {
        synchronized(this) {
            if (generation != tokenGeneration || !isLogin()) return
        }
        refreshAccessToken(object : QNCallback<LiteRpcToken> {
            override fun onSuccess(response: LiteRpcToken) {
                val current = credentials
                // The token is pushed to LiteRPC only if it is still the active one; a logout or a
                // newer refresh in the meantime is left alone.
                if (current?.accessToken == response.accessToken
                    && current.metaLinkEndpoint == response.endpoint
                ) {
                    updateRpcCredentials()
                }
            }

            override fun onException(error: QNError) {
                LiteRpcLog.w(
                    TAG,
                    "proactive token refresh failed, code=${error.code}"
                )
            }
        })
    }

    @Synchronized
    private fun cancelTokenRefresh(): Unit {
        // cancel(false) does not interrupt a task that is already running, and the generation
        // increment is what makes such a task do nothing.
        tokenGeneration++
        tokenRefreshTask?.cancel(false)
        tokenRefreshTask = null
    }

    /**
     * Passes the store's current completeness flag along with the edited profile. The in-memory
     * profile changes only if the save reports success; otherwise the caller gets -4301.
     */
    private fun persistProfileAndNotify(
        accountId: String,
        profile: AccountUserProfile,
        callback: QNCallback<AccountUserProfile>
    ) {
        val profileComplete = profileStore.isComplete(accountId)
        if (profileStore.save(profile, profileComplete)) {
            this.profile = profile
            QNCallbackUtils.onSuccess(callbackExecutor, callback, profile)
        } else {
            failCallback(callback, -4301, "profile persistence failed")
        }
    }

    private fun finishProfileLoad(accountId: String, loaded: AccountUserProfile) {
        // The waiting callbacks are removed first, so a request that arrives from now on starts a
        // new fetch instead of joining this finished one.
        val callbacks = synchronized(profileLock) { profileCallbacks.remove(accountId).orEmpty() }
        // An account switch gives -4300, and a profile for a different id gives -4302. Either way
        // nothing is saved or cached, and every waiting caller receives the same error.
        val error = when {
            credentials?.accountId != accountId -> QNError("-4300", "account credentials changed")
            loaded.accountId != accountId -> QNError("-4302", "profile accountId mismatched")
            else -> null
        }
        // Saved through the single-argument save, unlike persistProfileAndNotify, which passes a
        // completeness flag.
        val persisted = error == null && profileStore.save(loaded)
        if (error == null && persisted) profile = loaded
        callbackExecutor.execute {
            callbacks.forEach {
                when {
                    error != null -> it.onException(error)
                    persisted -> it.onSuccess(loaded)
                    else -> it.onException(QNError("-4301", "profile persistence failed"))
                }
            }
        }
    }

    private fun finishProfileLoadFailure(error: QNError, accountId: String) {
        val callbacks = synchronized(profileLock) { profileCallbacks.remove(accountId).orEmpty() }
        // The gateway's own error is passed on only if the account is unchanged; otherwise callers
        // see -4300 like every other stale reply.
        val resolvedError = if (credentials?.accountId == accountId) error
        else QNError("-4300", "account credentials changed")
        callbackExecutor.execute { callbacks.forEach { it.onException(resolvedError) } }
    }

    /**
     * Returns null after failing the callback with -4300 when there is no gateway, or when the
     * active account is external. Being logged out does not count as external, so login and
     * registration calls get the gateway.
     */
    private fun <T> requireGateway(callback: QNCallback<T>): AccountGateway? {
        val gateway = this.gateway
        val current = credentials
        return if (gateway != null && current?.external != true) {
            gateway
        } else {
            failCallback(
                callback,
                -4300,
                "operation is not supported by external credential account"
            )
            null
        }
    }

    /**
     * Fails with -4300 and returns null when logged out, leaving the caller to return right away.
     */
    private fun <T> requireCredentials(callback: QNCallback<T>): StoredCredentials? {
        val current = credentials
        if (current == null) failCallback(callback, -4300, "account is not logged in")
        return current
    }

    /**
     * The numeric code is sent as its decimal string, for example -4300 becomes "-4300", which
     * matches the string codes used with QNError elsewhere in this class.
     */
    private fun <T> failCallback(callback: QNCallback<T>, code: Int, message: String) {
        QNCallbackUtils.onFail(callbackExecutor, callback, code.toString(), message)
    }

    companion object {
        private const val TAG = "AccountService"
        // Single background thread that runs the proactive token refresh tasks.
        private val TOKEN_REFRESH_SCHEDULER: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { task ->
                Thread(task, "qn-account-token")
            }

        /**
         * Each argument must be non-blank, or require throws IllegalArgumentException. The access
         * URL becomes metaLinkEndpoint, the refresh token is empty, and no expiry is set, so
         * updateRpcCredentials never skips these credentials.
         */
        private fun createCredentials(
            accountId: String,
            accessUrl: String,
            accessToken: String
        ): StoredCredentials {
            require(accountId.isNotBlank()) { "accountId must not be blank" }
            require(accessUrl.isNotBlank()) { "accessUrl must not be blank" }
            require(accessToken.isNotBlank()) { "accessToken must not be blank" }
            return StoredCredentials(
                accountId = accountId,
                accessToken = accessToken,
                refreshToken = "",
                metaLinkEndpoint = accessUrl,
                external = true
            )
        }

        /**
         * Keeps the first three and last four digits. For example, "1234567890" becomes
         * "123****7890", prefixed with the country code. Numbers shorter than seven digits are
         * hidden entirely as "***".
         */
        private fun maskPhone(phoneNumber: AccountPhoneNumber): String {
            val number = phoneNumber.nationalNumber
            val maskedNumber = if (number.length < 7) "***" else {
                "${number.take(3)}****${number.takeLast(4)}"
            }
            return "${phoneNumber.countryCode} $maskedNumber"
        }

        private fun maskEmail(email: String): String {
            val separator = email.indexOf('@')
            if (separator <= 0) return "***"
            val local = email.take(separator)
            val domain = email.substring(separator)
            return "${if (local.length <= 1) "*" else "${local.first()}***"}$domain"
        }

        /**
         * Null or empty gives "none", and up to four characters gives "***". Longer ids keep two
         * characters at each end; for example, "abcdef" becomes "ab***ef".
         */
        private fun maskAccountId(accountId: String?): String {
            if (accountId.isNullOrEmpty()) return "none"
            if (accountId.length <= 4) return "***"
            return "${accountId.take(2)}***${accountId.takeLast(2)}"
        }

        private fun postToMain(handler: Handler, task: Runnable) {
            handler.post(task)
        }

        /**
         * Builds the production wiring: shared-preferences stores, the shared token-refresh
         * thread, and a callbackExecutor that posts every callback to the main looper.
         */
        @JvmStatic
        internal fun create(
            context: Context,
            clientId: String? = null,
            clientSecret: String? = null
        ): DefaultAccountService {
            val mainHandler = Handler(Looper.getMainLooper())
            val profileStore = SharedPreferencesAccountProfileStore(context)
            // A gateway exists only when both clientId and clientSecret are given. Otherwise the
            // service can hold only external credentials, and every gateway-backed call fails with
            // -4300.
            val gateway = if (clientId != null && clientSecret != null) {
                HttpAccountGateway(
                    xClientTokenProvider = Hs256XClientTokenProvider(clientId, clientSecret)
                )
            } else null
            // userInfo.start() is called only after construction, on the repository that was
            // passed in.
            return DefaultAccountService(
                gateway = gateway,
                credentialsStore = SharedPreferencesCredentialsStore(context, profileStore),
                profileStore = profileStore,
                callbackExecutor = Executor { task -> postToMain(mainHandler, task) },
                tokenRefreshScheduler = TOKEN_REFRESH_SCHEDULER,
                userInfo = AccountUserInfoRepository(
                    PreferencesAccountUserInfoStore(context)
                )
            ).also { it.userInfo.start() }
        }
    }
}

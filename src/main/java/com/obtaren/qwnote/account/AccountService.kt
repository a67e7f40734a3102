/*
 * Defines the account service contract and a companion that finds or creates the implementation
 * held in QNServiceRegistry. initialize first checks the registry without locking, then checks
 * again under a private lock before creating and registering a DefaultAccountService, so
 * concurrent callers share one instance. Every path through initialize calls initializeRpc,
 * including when the service already existed. refreshExternalCredential only works after
 * initialize has registered the default implementation. Several login, registration and reset
 * methods have default bodies that fail through the callback, so implementations override only the
 * flows they support.
 */
package com.obtaren.qwnote.account

import android.content.Context
import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError

interface AccountService {

    companion object {
        /**
         * Guards only the create-and-register step in initialize; the registry reads before it and
         * in refreshExternalCredential run without it.
         */
        private val lock = Any()

        @JvmStatic
        fun getImpl(): AccountService {
            // Unlike initialize, this never creates or registers a service; it only looks up what
            // the registry holds.
            return QNServiceRegistry.get(AccountService::class.java)
        }

        @JvmStatic
        fun getInstance(): AccountService = getImpl()

        /**
         * Returns the registered account service, creating and registering the default one
         * if none exists yet. The RPC layer of the service is initialized in every case.
         */
        @JvmStatic
        @JvmOverloads
        fun initialize(
            context: Context,
            clientId: String? = null,
            clientSecret: String? = null
        ): AccountService {
            val existing = QNServiceRegistry.getOrNull(AccountService::class.java)
            if (existing != null) {
                // A registered implementation other than DefaultAccountService makes check throw
                // IllegalStateException instead of being returned.
                check(existing is DefaultAccountService) { "unsupported AccountService implementation" }
                existing.initializeRpc()
                return existing
            }

            synchronized(lock) {
                // Read again under the lock because another thread may have registered a service
                // between the first lookup and acquiring the lock.
                val locked = QNServiceRegistry.getOrNull(AccountService::class.java)
                if (locked != null) {
                    check(locked is DefaultAccountService) { "unsupported AccountService implementation" }
                    locked.initializeRpc()
                    return locked
                }

                val service = DefaultAccountService.create(
                    context = context,
                    clientId = clientId,
                    clientSecret = clientSecret
                )
                QNServiceRegistry.register(AccountService::class.java, service)
                // Runs after register, and repeated initialize calls invoke initializeRpc again on
                // the existing instance.
                service.initializeRpc()
                return service
            }
        }

        /**
         * Replaces the credential of the initialized default account service.
         */
        @JvmStatic
        fun refreshExternalCredential(
            accountId: String,
            accessUrl: String,
            accessToken: String
        ) {
            val service = QNServiceRegistry.getOrNull(AccountService::class.java)
            // A null lookup also fails this check, so calling this before initialize throws
            // IllegalStateException with this message.
            check(service is DefaultAccountService) { "account is not initialized" }
            service.replaceCredential(accountId, accessUrl, accessToken)
        }
    }

    fun loginWithCache()

    fun loginWithCredential(accountId: String, accessUrl: String, accessToken: String)

    fun loginWithVerificationCode(
        phoneNumber: AccountPhoneNumber,
        verificationCode: String,
        callback: QNCallback<Unit>
    )

    fun sendVerificationCode(
        phoneNumber: AccountPhoneNumber,
        callback: QNCallback<VerificationCodeReceipt>
    )

    fun tenantId(): String?

    fun loginWithEmailPassword(email: String, password: String, callback: QNCallback<Unit>) {
        // These defaults finish at once through onException with code "-4300" and never call the
        // success path.
        callback.onException(QNError("-4300", "overseas login is not supported by this AccountService"))
    }

    fun sendRegisterCode(
        email: String,
        password: String,
        callback: QNCallback<RegisterChallengeReceipt>
    ) {
        callback.onException(QNError("-4300", "overseas login is not supported by this AccountService"))
    }

    fun registerWithEmailPassword(
        email: String,
        registrationId: String,
        verificationCode: String,
        callback: QNCallback<Unit>
    ) {
        callback.onException(QNError("-4300", "overseas login is not supported by this AccountService"))
    }

    fun loginWithThirdParty(
        credential: ThirdPartyLoginCredential,
        callback: QNCallback<Unit>
    ) {
        callback.onException(QNError("-4300", "overseas login is not supported by this AccountService"))
    }

    fun refreshCurrentUserProfile(callback: QNCallback<AccountUserProfile>)

    fun currentAccountId(): String

    fun currentToken(): String?

    fun currentAccountSource(): String?

    fun isFromDingTalk(): Boolean = currentAccountSource() == ACCOUNT_SOURCE_DINGTALK

    /**
     * These getters default to null, so callers must handle null for any implementation that does
     * not override them.
     */
    fun currentRegionCode(): String? = null

    fun currentMetaLinkEndpoint(): String? = null

    fun currentAccessTokenExpireAtMs(): Long? = null

    fun currentUserProfile(): AccountUserProfile? = null

    fun sendResetPasswordCode(email: String, callback: QNCallback<VerificationCodeReceipt>) {
        callback.onException(QNError("-4300", "overseas login is not supported by this AccountService"))
    }

    fun resetPassword(email: String, verificationCode: String, newPassword: String, callback: QNCallback<Unit>) {
        callback.onException(QNError("-4300", "overseas login is not supported by this AccountService"))
    }

    fun deactivateAccount(callback: QNCallback<Unit>) {
        // Uses the same error code as the login defaults, with a different message.
        callback.onException(QNError("-4300", "account deactivation is not supported by this AccountService"))
    }

    fun updateNickname(nickname: String, callback: QNCallback<AccountUserProfile>)

    fun updateAvatar(avatarUrl: String, callback: QNCallback<AccountUserProfile>)

    fun listIndustries(callback: QNCallback<List<AccountIndustryOption>>)

    fun updateIndustry(industry: String, callback: QNCallback<AccountUserProfile>)

    fun updateJobInfo(
        industry: String?,
        position: String?,
        jobDescription: String?,
        callback: QNCallback<AccountUserProfile>
    )

    fun logout()

    fun isLogin(): Boolean

    fun isAuthenticatedLogin(): Boolean

    fun isNewlyRegistered(): Boolean

    /**
     * The defaults keep no listener, so on an implementation that does not override them,
     * registered listeners never receive callbacks.
     */
    fun addLoginStateListener(listener: LoginStateListener) {}

    fun removeLoginStateListener(listener: LoginStateListener) {}
}

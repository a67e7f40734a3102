/*
 * Defines the asynchronous account operations a backend must supply: phone code login, third-party
 * login, refresh-token login, logout, deactivation, and profile and job edits. Every method
 * reports its result through a QNCallback instead of returning it. The email/password and
 * reset-password methods have default bodies that fail at once with the shared -4330 error from
 * provisionalPasswordAuthUnavailable, so an implementation overrides them only when it supports
 * them.
 */
package com.obtaren.qwnote.account

import com.obtaren.qwnote.base.utils.QNCallback

interface AccountGateway {
    fun sendVerificationCode(phoneNumber: String, callback: QNCallback<AccountCodeResponse>)
    fun queryPhone(phoneNumber: String, callback: QNCallback<AccountQueryResponse>)
    fun login(
        phoneNumber: String,
        verificationCode: String,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    )

    /**
     * These defaults call onException synchronously, before the method returns, so callers must
     * not assume the callback always arrives later.
     */
    fun sendRegisterCode(
        email: String,
        password: String,
        callback: QNCallback<AccountRegisterChallengeResponse>
    ) {
        // Email/password auth is optional; by default it is reported as unavailable.
        callback.onException(provisionalPasswordAuthUnavailable())
    }

    fun registerWithEmailPassword(
        email: String,
        registrationId: String,
        verificationCode: String,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        // Email/password auth is optional; by default it is reported as unavailable.
        callback.onException(provisionalPasswordAuthUnavailable())
    }

    fun loginWithEmailPassword(
        email: String,
        password: String,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        // Email/password auth is optional; by default it is reported as unavailable.
        callback.onException(provisionalPasswordAuthUnavailable())
    }

    fun sendResetPasswordCode(
        email: String,
        callback: QNCallback<AccountCodeResponse>
    ) {
        // Reset-password code delivery is optional; by default it is reported as unavailable.
        callback.onException(provisionalPasswordAuthUnavailable())
    }

    fun resetPassword(
        email: String,
        verificationCode: String,
        newPassword: String,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        // Email/password auth is optional; by default it is reported as unavailable.
        callback.onException(provisionalPasswordAuthUnavailable())
    }

    /**
     * This has no default body, so every implementation must handle third-party sign-in and
     * receives both idToken and nonce.
     */
    fun loginWithThirdParty(
        provider: ThirdPartyIdentityProvider,
        idToken: String,
        nonce: String?,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    )

    /**
     * This takes only a refreshToken and yields a full login response, the same callback type as
     * the interactive logins.
     */
    fun silentLogin(refreshToken: String, callback: QNCallback<AccountLoginResponse>)
    fun logout(refreshToken: String, callback: QNCallback<Unit>)
    /**
     * Calls that change an account take accountId explicitly, because the interface holds no
     * session state of its own.
     */
    fun deactivateAccount(
        accountId: String,
        refreshToken: String?,
        callback: QNCallback<Unit>
    )

    fun getProfile(accountId: String, callback: QNCallback<AccountUserProfile>)

    fun updateAvatar(accountId: String, avatarUrl: String, callback: QNCallback<Unit>)
    fun updateNickname(accountId: String, nickname: String, callback: QNCallback<Unit>)

    /**
     * Each option carries a code and a label, while updateIndustry and updateJobInfo each take a
     * single industry string.
     */
    fun listIndustries(callback: QNCallback<List<AccountIndustryOption>>)

    fun updateIndustry(accountId: String, industry: String, callback: QNCallback<Unit>)
    fun updateJobInfo(
        accountId: String,
        industry: String?,
        position: String?,
        jobDescription: String?,
        callback: QNCallback<Unit>
    )
}

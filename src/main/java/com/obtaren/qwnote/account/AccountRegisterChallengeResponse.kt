/*
 * Registration id with an expiry time and a resend wait, both in whole seconds.
 */
package com.obtaren.qwnote.account

data class AccountRegisterChallengeResponse(
    val registrationId: String,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int
)

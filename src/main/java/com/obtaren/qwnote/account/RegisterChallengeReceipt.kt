/*
 * Holds a registration id with expiry and resend wait, both in seconds.
 */
package com.obtaren.qwnote.account

data class RegisterChallengeReceipt(
    val registrationId: String,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int,
)

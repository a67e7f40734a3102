package com.obtaren.qwnote.account

internal data class RegisterChallengeReceipt(
    val registrationId: String,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int,
)

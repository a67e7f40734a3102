package com.obtaren.qwnote.account

/**
 * 验证码下发回执。
 *
 * - `resendIntervalSeconds`：距下次可重新获取验证码的时间，单位秒。
 * - `expiresAtMs`：验证码过期时间戳，毫秒。
 * - `traceId`：追踪标识，可为空字符串。
 * - `codeLength`：验证码长度。
 */
data class VerificationCodeReceipt(
    val resendIntervalSeconds: Int,
    val expiresAtMs: Long,
    val traceId: String = "",
    val codeLength: Int = DEFAULT_VERIFICATION_CODE_LENGTH,
    val accountPreview: AccountPhonePreview? = null,
)

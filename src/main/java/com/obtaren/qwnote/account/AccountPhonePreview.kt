/*
 * Account-existence flag with an optional nickname and avatar URL, both defaulting to null.
 */
package com.obtaren.qwnote.account

data class AccountPhonePreview(
    val hasAccount: Boolean,
    val nickname: String? = null,
    val avatarUrl: String? = null
)

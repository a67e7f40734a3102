/*
 * Same fields as the preview, but nickname and avatar have no defaults.
 */
package com.obtaren.qwnote.account

data class AccountQueryResponse(
    val hasAccount: Boolean,
    val nickname: String?,
    val avatarUrl: String?
)

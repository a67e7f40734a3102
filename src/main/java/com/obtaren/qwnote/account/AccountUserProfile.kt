/*
 * Holds one account's profile; only accountId is required, and the industry, position and job
 * description fields default to null.
 */
package com.obtaren.qwnote.account

data class AccountUserProfile(
    val accountId: String,
    val nickname: String?,
    val avatarUrl: String?,
    val industry: String? = null,
    val position: String? = null,
    val jobDescription: String? = null
) {
    override fun toString(): String =
        "AccountUserProfile(accountId=$accountId, nickname=$nickname, avatarUrl=$avatarUrl, industry=$industry, position=$position, jobDescription=$jobDescription)"
}

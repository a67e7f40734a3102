/*
 * Loads profiles, checks their completeness and saves them, all keyed by account id.
 */
package com.obtaren.qwnote.account

interface AccountProfileStore {
    fun load(accountId: String): AccountUserProfile?
    fun isComplete(accountId: String): Boolean
    /**
     * complete is true unless a caller passes otherwise.
     */
    fun save(profile: AccountUserProfile, complete: Boolean = true): Boolean
}

/*
 * Supplies the current user profile's nickname, or null when there is no profile.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.account.AccountService

object NicknameProvider : () -> String? {
    override fun invoke(): String? {
        return AccountService.getInstance().currentUserProfile()?.nickname
    }
}

/*
 * Supplies the current account id from the account service, which may be null.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.account.AccountService

object AccountIdProvider : () -> String? {
    override fun invoke(): String? = AccountService.getInstance().currentAccountId()
}

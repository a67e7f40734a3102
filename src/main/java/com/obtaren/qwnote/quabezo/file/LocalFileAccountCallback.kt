/*
 * Guards a local-file operation's result against account switches and delivers it on the given
 * Handler's thread. Failures are forwarded as they are. A success is checked again at delivery
 * time against the login state and the account id captured at construction, and it becomes an
 * error if either has changed.
 */
package com.obtaren.qwnote.quabezo.file

import android.os.Handler
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.quabezo.QuabezoErrors

internal class LocalFileAccountCallback(
    private val handler: Handler,
    private val account: AccountService,
    private val accountId: String,
    private val operation: String,
    private val callback: Callback<Any?>,
) : Callback<Any?> {
    override fun onException(code: String, msg: String) {
        // Only the code is traced here; msg goes to the callback but is not logged.
        QuabezoTraceUtils.w("QuabezoFileService", "[$operation] failed code=$code")
        handler.post { dispatchException(callback, code, msg) }
    }

    override fun onSuccess(t: Any?) {
        handler.post {
            dispatchSuccess(
                account = account,
                accountId = accountId,
                operation = operation,
                callback = callback,
                result = t,
            )
        }
    }

    companion object {
        private fun dispatchSuccess(
            account: AccountService,
            accountId: String,
            operation: String,
            callback: Callback<Any?>,
            result: Any?,
        ) {
            // This runs on the handler thread, not when the result first arrives. A logout or
            // account switch between posting and running still turns the success into code 2002.
            if (!account.isLogin() || account.currentAccountId() != accountId) {
                callback.onException(QuabezoErrors.ERROR_NOT_LOGGED_IN, "local file account has changed")
                return
            }
            QuabezoTraceUtils.i("QuabezoFileService", "[$operation] success")
            callback.onSuccess(result)
        }

        private fun dispatchException(
            callback: Callback<Any?>,
            code: String,
            msg: String,
        ) {
            callback.onException(code, msg)
        }
    }
}

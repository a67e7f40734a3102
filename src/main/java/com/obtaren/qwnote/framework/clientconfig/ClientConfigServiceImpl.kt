/*
 * Fetches the client config over RPC and keeps the latest copy both in memory and in a
 * ClientConfigStore, serving it through currentConfig. Construction seeds the memory copy from the
 * store, so a saved config is readable before any request. start must be called to register the
 * login listener; it also refreshes at once when a logged-in account has a non-blank endpoint. A
 * successful refresh saves, then caches, then notifies, and failures leave both copies untouched.
 */
package com.obtaren.qwnote.framework.clientconfig

import android.content.Context
import app.account.util.ErrorReporter
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.account.LoginStateListener
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.framework.clientconfig.idl.ClientConfigIService
import com.obtaren.qwnote.framework.clientconfig.idl.GetClientConfigReq
import com.obtaren.qwnote.framework.clientconfig.idl.GetClientConfigRsp
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcLog

/**
 * Passing another rpcService or configStore here replaces the RPC and persistence that refresh
 * uses.
 */
class ClientConfigServiceImpl(
    private val rpcService: ClientConfigIService = LiteRPC.getInstance().getService(ClientConfigIService::class.java),
    private val configStore: ClientConfigStore,
    private val accountService: AccountService,
) : ClientConfigService {

    constructor(context: Context, accountService: AccountService) : this(
        LiteRPC.getInstance().getService(ClientConfigIService::class.java),
        SharedPreferencesClientConfigStore(context),
        accountService,
    )

    /**
     * Volatile so a value written in the RPC callback is seen by threads calling currentConfig; it
     * stays null until the store or a refresh supplies a config.
     */
    @Volatile
    private var cachedConfig: GetClientConfigRsp? = configStore.load()

    /**
     * The result of this refresh is only logged, so callers that need it must call refresh
     * themselves.
     */
    fun start() {
        accountService.addLoginStateListener(loginStateListener)
        if (accountService.isLogin() && !accountService.currentMetaLinkEndpoint().isNullOrBlank()) {
            refresh(object : QNCallback<GetClientConfigRsp> {
                override fun onSuccess(value: GetClientConfigRsp) {
                    LiteRpcLog.i(TAG, "refresh succeeded, taobaoBuyUrl=${value.taobaoBuyUrl}")
                }

                override fun onException(error: QNError) {
                    LiteRpcLog.w(TAG, "refresh failed, code=${error.code}")
                }
            })
        } else {
            LiteRpcLog.i(TAG, "skip refresh because account endpoint is unavailable")
        }
    }

    /**
     * Never starts a fetch; it returns whatever the store load or the last successful refresh
     * left.
     */
    override fun currentConfig(): GetClientConfigRsp? {
        return cachedConfig
    }

    /**
     * Each call sends a new request and concurrent calls are not merged, so the last response to
     * arrive is the one cached.
     */
    override fun refresh(callback: QNCallback<GetClientConfigRsp>) {
        rpcService.getConfig(
            GetClientConfigReq(),
            object : RpcRequestHandler<GetClientConfigRsp>() {
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    ErrorReporter.reportError(code, reason, reason, callback)
                }

                override fun onLoadSuccess(result: GetClientConfigRsp?) {
                    // A null body counts as a failure: the callback gets PROTOCOL_ERROR_CODE with
                    // EMPTY_RESPONSE_REASON, and neither the store nor the cache changes.
                    if (result == null) {
                        callback.onException(
                            QNError(
                                PROTOCOL_ERROR_CODE,
                                EMPTY_RESPONSE_REASON,
                            ),
                        )
                        return
                    }
                    // Saving first means that if save throws, the cache update and onSuccess are
                    // skipped; setting the cache before onSuccess lets the callback read the new
                    // value through currentConfig.
                    configStore.save(result)
                    cachedConfig = result
                    callback.onSuccess(result)
                }
            },
        )
    }

    private val loginStateListener = LoginStateListener {
        // Only a true state leads to the guarded refresh; false leaves the cached config as it is.
        if (it) {
            if (accountService.isLogin() && !accountService.currentMetaLinkEndpoint().isNullOrBlank()) {
                refresh(object : QNCallback<GetClientConfigRsp> {
                    override fun onSuccess(value: GetClientConfigRsp) {
                        LiteRpcLog.i(TAG, "refresh succeeded, taobaoBuyUrl=${value.taobaoBuyUrl}")
                    }

                    override fun onException(error: QNError) {
                        LiteRpcLog.w(TAG, "refresh failed, code=${error.code}")
                    }
                })
            } else {
                LiteRpcLog.i(TAG, "skip refresh because account endpoint is unavailable")
            }
        }
    }

    private companion object {
        const val TAG = "ClientConfigService"
        const val PROTOCOL_ERROR_CODE = "-4"
        const val EMPTY_RESPONSE_REASON = "client config rpc response is empty"
    }
}

/*
 * Keeps the current account's region code, seeded from an optional store when the account changes
 * and refreshed once per account change through the getUserInfo RPC after the connection reaches
 * READY. start registers this object as a connection listener and replays the current state.
 * onAccountChanged and the connection callback share accountId, generation and refreshPending
 * under one lock. The generation value lets responses that belong to an earlier account switch be
 * dropped.
 */
package com.obtaren.qwnote.account

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.account.idl.MinutesAppI
import com.obtaren.qwnote.account.idl.MinutesCommonResponseModel
import com.obtaren.qwnote.account.idl.MinutesUserInfoContext
import com.obtaren.qwnote.account.idl.MinutesUserInfoModel
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteRpcConnectionStateListener
import com.obtaren.qwnote.rpc.LiteRpcLog

class AccountUserInfoRepository(
    private val store: AccountUserInfoStore? = null,
    rpc: MinutesAppI? = null
) : LiteRpcConnectionStateListener {
    /**
     * Lazy, so the LiteRPC service lookup happens only at the first request; an injected rpc is
     * used instead when one is given.
     */
    private val rpcService = lazy {
        rpc ?: LiteRPC.getInstance().getService(MinutesAppI::class.java)
    }

    private val lock = Any()

    private var accountId: String? = null

    /**
     * Incremented on every onAccountChanged, even for the same id, so after switching A to B and
     * back to A, a response started for the first A is still dropped.
     */
    private var generation = 0L

    private var refreshPending = false

    /**
     * Volatile because currentRegionCode reads it without taking the lock.
     */
    @Volatile
    private var regionCode: String? = null

    fun currentRegionCode(): String? = regionCode

    fun start() {
        val rpc = LiteRPC.getInstance()
        rpc.addConnectionStateListener(this)
        // Replays the current state so that a connection that is already READY triggers the
        // pending refresh without waiting for the next change.
        onConnectionStateChanged(rpc.connectionState())
    }

    fun onAccountChanged(accountId: String?) {
        synchronized(lock) {
            this.accountId = accountId
            regionCode = accountId?.let { store?.readRegionCode(it) }
            // A null account clears the region code and leaves no refresh pending.
            generation++
            refreshPending = accountId != null
        }
    }

    override fun onConnectionStateChanged(state: LiteRpcConnectionState) {
        if (state != LiteRpcConnectionState.READY) return

        val targetAccountId: String
        val targetGeneration: Long
        // The store is optional; without one only the in-memory region code is updated.
        val appStore = store
        synchronized(lock) {
            targetAccountId = accountId ?: return
            if (!refreshPending) return
            // Cleared before the request is sent; refreshPending is set only in onAccountChanged,
            // so a failed request is not retried until the account changes again.
            refreshPending = false
            targetGeneration = generation
        }

        rpcService.value.getUserInfo(
            MinutesUserInfoModel().apply { uid = targetAccountId },
            object : RpcRequestHandler<MinutesCommonResponseModel>() {
                override fun onLoadSuccess(data: MinutesCommonResponseModel?) {
                    // On a null or non-200 response the previous region code stays in place.
                    if (data == null || data.statusCode != 200) {
                        LiteRpcLog.w(TAG, "getUserInfo failed, status=${data?.statusCode}")
                        return
                    }
                    // A blank context or a JSONException both yield null and are handled by the
                    // check below.
                    val context = try {
                        data.context?.takeIf { it.isNotBlank() }
                            ?.let { JSON.parseObject(it, MinutesUserInfoContext::class.java) }
                    } catch (e: JSONException) {
                        null
                    }
                    if (context == null) {
                        LiteRpcLog.w(TAG, "getUserInfo returned invalid context")
                        return
                    }

                    // Drop the result if the account changed while the request was in flight.
                    synchronized(lock) {
                        if (this@AccountUserInfoRepository.accountId != targetAccountId ||
                            generation != targetGeneration
                        ) return
                        // Written to the store and to the field under the same lock that checked
                        // the account, so a concurrent switch cannot overwrite the new account's
                        // value.
                        appStore?.writeRegionCode(targetAccountId, context.regionCode)
                        regionCode = context.regionCode
                    }
                }

                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    LiteRpcLog.w(TAG, "getUserInfo failed, code=$code")
                }
            }
        )
    }

    private companion object {
        const val TAG = "AccountUserInfo"
    }
}

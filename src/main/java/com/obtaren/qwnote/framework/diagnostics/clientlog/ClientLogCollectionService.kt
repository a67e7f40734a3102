/*
 * Defines the contract for collecting client logs and builds its default implementation. getImpl
 * returns the instance registered in QNServiceRegistry. create wires
 * ClientLogCollectionServiceImpl from one RPC service, an upload transport and a
 * preferences-backed receipt store.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog

import android.content.Context
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ClientLogIService
import com.obtaren.qwnote.rpc.LiteRPC
import kotlin.jvm.JvmStatic

interface ClientLogCollectionService {
    fun start()
    fun collect(commandId: String, fromMillis: Long, toMillis: Long)
    fun close()

    companion object {
        @JvmStatic
        fun getImpl(): ClientLogCollectionService {
            return QNServiceRegistry.get(ClientLogCollectionService::class.java)
        }

        fun create(context: Context, accountService: AccountService): ClientLogCollectionService {
            // The same service instance is given to both the implementation and the transport, so
            // both talk to one RPC proxy.
            val service = LiteRPC.getInstance().getService(ClientLogIService::class.java)
            return ClientLogCollectionServiceImpl(
                accountService,
                service,
                ClientLogUploadTransport(context, service),
                PreferencesClientLogReceiptStore(
                    preferences = context.applicationContext
                        .getSharedPreferences("qn_client_log_receipts", Context.MODE_PRIVATE),
                    environment = QNRuntime.environment.name,
                )
            )
        }
    }
}

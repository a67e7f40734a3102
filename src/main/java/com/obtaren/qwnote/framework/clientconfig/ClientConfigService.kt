/*
 * Declares a client config contract: refresh fetches a config asynchronously, currentConfig
 * returns the one held now, and impl asks QNServiceRegistry on every access.
 */
package com.obtaren.qwnote.framework.clientconfig

import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.framework.clientconfig.idl.GetClientConfigRsp

interface ClientConfigService {
    fun refresh(callback: QNCallback<GetClientConfigRsp>)

    fun currentConfig(): GetClientConfigRsp?

    companion object {
        @JvmStatic
        val impl: ClientConfigService
            get() = QNServiceRegistry.get(ClientConfigService::class.java)
    }
}

/*
 * Persists one client config and loads it back, where load may return null.
 */
package com.obtaren.qwnote.framework.clientconfig

import com.obtaren.qwnote.framework.clientconfig.idl.GetClientConfigRsp

interface ClientConfigStore {
    fun load(): GetClientConfigRsp?

    fun save(config: GetClientConfigRsp)
}

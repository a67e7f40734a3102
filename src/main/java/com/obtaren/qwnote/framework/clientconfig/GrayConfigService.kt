/*
 * Declares keyed string and boolean lookups that each take a default value; impl fetches the
 * registered implementation from QNServiceRegistry on every access.
 */
package com.obtaren.qwnote.framework.clientconfig

import com.obtaren.qwnote.base.api.QNServiceRegistry

interface GrayConfigService {
    fun getString(key: String, defaultValue: String): String

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    companion object {
        @JvmStatic
        val impl: GrayConfigService
            get() = QNServiceRegistry.get(GrayConfigService::class.java)
    }
}

/*
 * Reads stored extra data, encrypts and decrypts strings, and builds security header values for
 * RPC calls, all through SecurityGuardManager components. The three data methods fetch the manager
 * from the application context on every call, log any SecException with its error code and rethrow
 * it, so callers must handle the failure. getRpcSecurityFactors instead turns a SecException into
 * an empty map. It also creates one unified security component on first use and caches it in
 * shared object state, guarded by that method's lock.
 */
package com.alibaba.qwen.minicore.security

import android.content.Context
import com.alibaba.qwen.minicore.QwenMiniCore
import com.alibaba.qwen.minicore.log.QwenLog
import com.alibaba.wireless.security.open.SecException
import com.alibaba.wireless.security.open.SecurityGuardManager
import com.alibaba.wireless.security.open.middletier.IUnifiedSecurityComponent

internal object SecurityHelper {
    private const val TAG = "SecurityHelper"

    /**
     * Set only inside the synchronized getRpcSecurityFactors. If init throws before the
     * assignment, the field stays null and the next call tries again.
     */
    private var securityComponent: IUnifiedSecurityComponent? = null

    @Throws(SecException::class)
    fun getSecurityData(context: Context, key: String): String {
        return try {
            val extraData = SecurityGuardManager.getInstance(context.applicationContext)
                .staticDataStoreComp.getExtraData(key, "")
            extraData
        } catch (e: SecException) {
            QwenLog.e(TAG, "getSecurityData SecException code:${e.errorCode}, msg:${e.message}", e)
            // Rethrown after logging, so the error code reaches the caller and no fallback value
            // is ever returned; encrypt and decrypt follow the same pattern.
            throw e
        }
    }

    @Throws(SecException::class)
    fun encrypt(context: Context, data: String): String {
        return try {
            val encryptedData = SecurityGuardManager.getInstance(context.applicationContext)
                .dynamicDataEncryptComp.dynamicEncryptDDp(data)
            encryptedData
        } catch (e: SecException) {
            QwenLog.e(TAG, "encrypt SecException code:${e.errorCode}, msg:${e.message}", e)
            throw e
        }
    }

    @Throws(SecException::class)
    fun decrypt(context: Context, data: String): String {
        return try {
            val decryptedData = SecurityGuardManager.getInstance(context.applicationContext)
                .dynamicDataEncryptComp.dynamicDecryptDDp(data)
            decryptedData
        } catch (e: SecException) {
            QwenLog.e(TAG, "decrypt SecException code:${e.errorCode}, msg:${e.message}", e)
            throw e
        }
    }

    @Synchronized
    fun getRpcSecurityFactors(context: Context, api: String): Map<String, String> {
        val config = QwenMiniCore.getInstance().config
        // With the guard disabled, no component is created and callers add no security headers.
        if (!config.enableSecurityGuard) {
            return emptyMap()
        }
        return try {
            // The first call gets the interface, runs init and stores the component; later calls
            // reuse the cached one.
            val component = securityComponent ?: run {
                val provided = SecurityGuardManager.getInstance(context.applicationContext)
                    .getInterface(IUnifiedSecurityComponent::class.java).apply {
                        init(hashMapOf("authCode" to ""))
                    }
                securityComponent = provided
                provided
            }
            // A null result is treated as empty, so the mapping below then yields an empty map.
            val securityFactors = component.getSecurityFactors(
                hashMapOf(
                    "api" to api,
                    "data" to "bx-hasaki",
                    "appkey" to config.mtlAppKey,
                    "env" to 0,
                    "extendParas" to HashMap<String, String>(),
                    "useWua" to true
                )
            ) ?: emptyMap()

            // Security factor key -> RPC header name; whitespace and asterisks are stripped from values
            mapOf(
                "x-umt" to "x5-umidToken",
                "x-mini-wua" to "x5-miniwua",
                "wua" to "x5-wua"
            ).mapNotNull { (sourceKey, targetKey) ->
                val value = securityFactors[sourceKey]
                    ?.replace("""[\s*]""".toRegex(), "")
                // For example, a factor "x-umt" of " ab*c " becomes "abc" and is emitted as
                // x5-umidToken. A value made only of spaces or asterisks becomes empty and is
                // dropped, as is a missing key.
                if (value.isNullOrEmpty()) {
                    null
                } else {
                    targetKey to value
                }
            }.toMap()
        } catch (e: SecException) {
            // A SecException from the lookup, init or factor read becomes a warning and an empty
            // map, so the RPC goes ahead without these headers; other exception types still
            // propagate.
            QwenLog.w(TAG, "getSecurityRpcHeaders failed, code=${e.errorCode}")
            emptyMap()
        }
    }
}

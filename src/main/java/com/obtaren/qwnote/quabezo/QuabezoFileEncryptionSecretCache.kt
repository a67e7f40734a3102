/*
 * Maps each identity to its decryption secret in a concurrent map; put ignores blank secrets, so
 * get then returns null or an earlier secret.
 */
package com.obtaren.qwnote.quabezo

import java.util.concurrent.ConcurrentHashMap

// 仅在当前进程内缓存文件解密材料。
internal object QuabezoFileEncryptionSecretCache {
    private val secretsByIdentity = ConcurrentHashMap<QuabezoFileEncryptionIdentity, String>()

    fun clear() {
        secretsByIdentity.clear()
    }

    fun get(identity: QuabezoFileEncryptionIdentity): String? {
        return secretsByIdentity[identity]
    }

    fun put(identity: QuabezoFileEncryptionIdentity, secret: String) {
        if (secret.isNotBlank()) {
            secretsByIdentity[identity] = secret
        }
    }
}

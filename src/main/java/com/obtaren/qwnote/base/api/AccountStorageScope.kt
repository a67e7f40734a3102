/*
 * Maps an account id to its own storage directory under rootDir/accounts, named by a SHA-256 hash
 * of the id rather than the id itself.
 */
package com.obtaren.qwnote.base.api

import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object AccountStorageScope {

    fun directory(rootDir: File, accountId: String): File {
        return File(File(rootDir, "accounts"), key(accountId))
    }

    fun key(accountId: String): String {
        // Every blank id (empty or whitespace only) shares the single "anonymous" directory.
        if (accountId.isBlank()) {
            return "anonymous"
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray(StandardCharsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the key is "account_"
        // plus 64 characters.
        return "account_" + digest.joinToString(separator = "") { byte ->
            val value = byte.toInt() and 0xff
            "0123456789abcdef"[value ushr 4].toString() +
                "0123456789abcdef"[value and 0x0f]
        }
    }
}

/*
 * Computes MD5 digests of a file's contents or of a string's UTF-8 bytes, turning each digest byte
 * with ByteToHex.INSTANCE and joining the results with no separator.
 */
package com.obtaren.qwnote.base.utils

import app.audio.route.ByteToHex
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object QNDigest {

    @JvmStatic
    fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        // Reads the file in 8 KiB chunks so it is never held in memory whole, and use closes the
        // stream even if a read throws.
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, and a zero count is also treated as the end.
                if (read <= 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("", transform = ByteToHex)
    }
    @JvmStatic
    fun md5Utf8(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("", transform = ByteToHex)
    }
}

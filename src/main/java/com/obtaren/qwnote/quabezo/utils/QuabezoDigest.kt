/*
 * Computes MD5 digests of files or UTF-8 strings by handing the work to QNDigest.
 */
package com.obtaren.qwnote.quabezo.utils

import com.obtaren.qwnote.base.utils.QNDigest
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** Quabezo 场景摘要（底层实现委托 [QNDigest]）。 */
object QuabezoDigest {

    fun md5(file: File): String = QNDigest.md5(file)

    /**
     * 文件不存在或读取失败时返回空串。
     */
    fun md5OrEmpty(file: File): String {
        // Only IOException and NoSuchAlgorithmException become an empty string; any other
        // exception still propagates.
        return try {
            md5(file)
        } catch (_: IOException) {
            ""
        } catch (_: NoSuchAlgorithmException) {
            ""
        }
    }

    fun md5Utf8(input: String): String = QNDigest.md5Utf8(input)
}

/*
 * Stores one user name that can be read, overwritten or cleared.
 */
package com.obtaren.qwnote.quabezo

/**
 * Quabezo 用户名持久化缓存。
 */
internal interface QuabezoUserNameCache {
    fun read(): String

    fun write(name: String)

    fun clear()
}

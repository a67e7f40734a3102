/*
 * Maps each copyable content kind to the string sent to the server.
 */
package com.obtaren.qwnote.paas.detail.data

internal enum class MinutesCopyContentType(val serverValue: String) {
    TRANSCRIPT("content"),
    SUMMARY("summary")
}

/*
 * Immutable record of a resource URL, its headers map and an integer state.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoCloudMinutesFileDownloadInfo(
    val resourceUrl: String,
    val headers: Map<String, String>,
    val state: Int
)

/*
 * Rewrites H5 links onto the deployment's configured base url, keeping path, query and fragment
 * but replacing scheme, host and port with origin.
 */
package com.obtaren.qwnote.base.api

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * Deployment-specific H5 configuration.
 */
data class QNDeploymentConfig(
    val h5BaseUrl: String? = null,
    val verifySslHostname: Boolean = true,
) {
    /**
     * Trailing slashes are stripped so origin joins cleanly with a raw path that starts with '/'.
     */
    val origin: String?
        get() = h5BaseUrl?.trimEnd('/')

    fun resolveH5Url(url: String): String {
        val origin = origin ?: return url
        val uri = parseUrl(url) ?: return url
        // Urls that fail to parse, lack a configured base, use another scheme or point at a
        // foreign host come back unchanged.
        if (uri.scheme !in setOf("http", "https") || !isOwnedHost(uri.host)) {
            return url
        }
        return origin +
            uri.rawPath.orEmpty() +
            uri.rawQuery?.let { "?$it" }.orEmpty() +
            uri.rawFragment?.let { "#$it" }.orEmpty()
    }

    companion object {
        private fun parseUrl(url: String): URI? {
            return try {
                URI(url)
            } catch (e: URISyntaxException) {
                null
            }
        }

        fun isOwnedHost(host: String?): Boolean {
            val value = host?.lowercase(Locale.US) ?: return false
            // Matches the domain or any subdomain; the dot prefix stops xnotes-one.example from
            // matching.
            return listOf("notes-one.example", "notes-two.example").any { suffix ->
                value == suffix || value.endsWith(".$suffix")
            }
        }
    }
}

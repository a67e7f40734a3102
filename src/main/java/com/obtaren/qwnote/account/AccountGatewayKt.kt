/*
 * Helpers shared with AccountGateway: the standard unavailable error, and a check that accepts
 * only parseable wss URIs with a non-blank host.
 */
@file:JvmName("AccountGatewayKt")

package com.obtaren.qwnote.account

import com.obtaren.qwnote.base.utils.QNError
import java.net.URI
import java.net.URISyntaxException

fun provisionalPasswordAuthUnavailable(): QNError {
    return QNError("-4330", "email/password auth is not implemented by this AccountGateway")
}

fun isValidMetaLinkEndpoint(endpoint: String?): Boolean {
    if (endpoint.isNullOrBlank()) return false
    return try {
        val uri = URI(endpoint)
        uri.scheme == "wss" && !uri.host.isNullOrBlank()
    } catch (_: URISyntaxException) {
        false
    }
}

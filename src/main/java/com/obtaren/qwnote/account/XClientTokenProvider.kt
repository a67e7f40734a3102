package com.obtaren.qwnote.account

/**
 * Provides the client token.
 */
interface XClientTokenProvider {
    /** Returns the current token. */
    fun currentToken(): String?

    /** Invalidates any cached token. Does nothing by default. */
    fun invalidate() {}
}

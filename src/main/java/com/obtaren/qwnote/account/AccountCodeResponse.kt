/*
 * The result of the code-sending calls, which carries only a traceId.
 */
package com.obtaren.qwnote.account

data class AccountCodeResponse(
    val traceId: String
)

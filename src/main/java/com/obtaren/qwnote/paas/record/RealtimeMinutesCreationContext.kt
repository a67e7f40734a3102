/*
 * Pairs a session identifier with the request that created it.
 */
package com.obtaren.qwnote.paas.record

data class RealtimeMinutesCreationContext(val sessionId: String, val request: RealtimeMinutesRequest)

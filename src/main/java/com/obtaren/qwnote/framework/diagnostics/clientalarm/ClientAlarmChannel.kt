/*
 * Channel choices the outbox hands to the transport with each alarm send.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

enum class ClientAlarmChannel {
    AUTO,
    LWP,
    HTTP,
}

/*
 * The translation modes that configs and transcripts carry; OFF is the config default.
 */
package com.obtaren.qwnote.paas.record

enum class RealtimeTranslationMode {
    OFF,
    REALTIME,
    BIDIRECTIONAL,
}

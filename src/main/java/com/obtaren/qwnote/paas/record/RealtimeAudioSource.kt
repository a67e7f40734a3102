/*
 * Says whether realtime audio comes from the microphone or from externally supplied PCM.
 */
package com.obtaren.qwnote.paas.record

internal enum class RealtimeAudioSource { MICROPHONE, EXTERNAL_PCM }

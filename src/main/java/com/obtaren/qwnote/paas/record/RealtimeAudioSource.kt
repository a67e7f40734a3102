/*
 * Says whether realtime audio comes from the microphone or from externally supplied PCM.
 */
package com.obtaren.qwnote.paas.record

enum class RealtimeAudioSource { MICROPHONE, EXTERNAL_PCM }

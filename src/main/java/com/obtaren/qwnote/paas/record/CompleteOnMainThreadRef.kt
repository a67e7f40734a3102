/*
 * Completes a backend session once, stopping its audio file when it owns the conference and
 * passing the result to its listener.
 */
package com.obtaren.qwnote.paas.record

internal class CompleteOnMainThreadRef(
    private val receiver: MoziRealtimeMinutesBackend.MoziBackendSession
) : () -> Unit {
    override fun invoke() {
        if (receiver.terminated) return
        val audioFile = if (receiver.ownsConf) receiver.stopAudioFile() else null
        // An owned conference without an audio file fails the session instead of completing it.
        if (receiver.ownsConf && audioFile == null) {
            receiver.failSession("realtime_audio_file_empty", "realtime audio file is empty")
            return
        }
        receiver.terminated = true
        // A blank taskUuid falls back to a positive taskId, so 42 gives "42" and 0 gives "".
        val taskUuid = receiver.taskUuid.ifBlank {
            receiver.taskId.takeIf { it > 0L }?.toString().orEmpty()
        }
        receiver.cleanup(closePaas = false)
        receiver.listener.onCompleted(
            result = RealtimeMinutesResult(
                minutesId = taskUuid,
                resultUrl = ""
            ),
            audioFile = audioFile
        )
    }
}

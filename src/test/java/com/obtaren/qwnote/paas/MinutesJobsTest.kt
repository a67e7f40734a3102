/*
 * Two persistence tests, each of which builds a service, uses it, then builds a fresh one over the
 * same files. Offline minutes for an uploaded recording must reach COMPLETED, and resubmitting the
 * same requestId after a restart must return that earlier task. Voice-print references saved for
 * an account must be reloaded and matched to the nearest speaker vector.
 */
package com.obtaren.qwnote.paas

import demo.waitFor
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.offline.FileOfflineMinutesTaskStore
import com.obtaren.qwnote.paas.offline.MockOfflineMinutesGateway
import com.obtaren.qwnote.paas.offline.OfflineMinutesRequest
import com.obtaren.qwnote.paas.offline.OfflineMinutesServiceImpl
import com.obtaren.qwnote.paas.offline.OfflineMinutesState
import com.obtaren.qwnote.paas.upload.MinutesUploadServiceImpl
import com.obtaren.qwnote.paas.upload.MockOssUploader
import com.obtaren.qwnote.paas.voiceprint.VoicePrintAccountProfile
import com.obtaren.qwnote.paas.voiceprint.VoicePrintEmbeddingGateway
import com.obtaren.qwnote.paas.voiceprint.VoicePrintServiceImpl
import com.obtaren.qwnote.paas.voiceprint.VoicePrintVector
import com.obtaren.qwnote.rpc.LiteSubscription
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MinutesJobsTest {
    @Test
    fun offlineMinutesOfAnUploadedRecordingCompleteAndAResubmitAfterRestartGetsTheSameTask() {
        val root = Files.createTempDirectory("minutes").toFile()
        val audio = File(root, "meeting.ogg").apply { writeBytes(ByteArray(256) { 7 }) }
        val request = OfflineMinutesRequest(audio.path, requestId = "r1", durationMs = 1000)
        // Each call builds a new instance over the same tasks directory and account, so the second
        // submit sees only what the first one persisted.
        fun service() = OfflineMinutesServiceImpl(FileOfflineMinutesTaskStore(File(root, "tasks"), "acct"),
            MockOfflineMinutesGateway(root), MinutesUploadServiceImpl(MockOssUploader()))
        val first = service()
        val taskId = first.submit(request).taskId
        // waitFor polls until the task is terminal; done.errorCode becomes the assertion message
        // if the state is not COMPLETED.
        waitFor { first.task(taskId)?.terminal == true }
        val done = first.task(taskId)!!
        assertEquals(done.errorCode, OfflineMinutesState.COMPLETED, done.state)
        // The first instance is closed before a second one is created over the same files.
        first.close()

        val again = service().submit(request)
        // Resubmitting request r1 must give back the same taskId, the COMPLETED state and the same
        // minutesId instead of starting a new task.
        assertEquals(listOf(taskId, "COMPLETED", done.minutesId), listOf(again.taskId, again.state.name, again.minutesId))
        assertTrue(done.minutesId.isNotEmpty())
    }

    @Test
    fun voicePrintReferencesSavedForAnAccountMatchTheClosestSpeakerAfterReload() {
        val file = File(Files.createTempDirectory("voiceprint").toFile(), "references.json")
        // Every method called on this proxy returns null; the test supplies its vectors directly.
        val gateway = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VoicePrintEmbeddingGateway::class.java)) { _, _, _ -> null }
            as VoicePrintEmbeddingGateway
        fun service() = VoicePrintServiceImpl(file, "acct", gateway, { VoicePrintAccountProfile("acct", "Me") }, true, { LiteSubscription {} }, { false })
        service().save(listOf(
            VoicePrintVector("ENROLL:me", "v1", 3, listOf(1.0, 0.0, 0.0)),
            VoicePrintVector("label:ann", "v1", 3, listOf(0.0, 1.0, 0.0)),
        ))
        // The probe (0.9, 0.1, 0) is closer to ENROLL:me (1, 0, 0) than to label:ann (0, 1, 0),
        // whether measured by cosine (0.994 vs 0.110) or by distance (0.14 vs 1.27), and only that
        // one key is expected back.
        val matches = service().compare(VoicePrintVector("speaker-1", "v1", 3, listOf(0.9, 0.1, 0.0)))
        assertEquals(listOf("ENROLL:me"), matches.map { it.key })
    }
}

/*
 * Drives GenerateMinutesObservableState through start, submitted, update and finish for one file
 * identity, then checks the submission status it reports. A failure after submitted leaves the
 * status SUBMITTED and marks generation as failed. A failure before submitted gives SUBMIT_FAILED,
 * and a new start clears that failure. The alarm manager is initialized before each test because
 * finishing with FAILED needs it.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileTranscriptionSubmitStatus.SUBMITTED
import com.obtaren.qwnote.quabezo.QuabezoFileTranscriptionSubmitStatus.SUBMIT_FAILED
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskState.FAILED
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskState.GENERATING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The transcription submit status that QNDeviceSDK.getFileTranscriptionSubmitStatus reports. */
@RunWith(RobolectricTestRunner::class)
class GenerateMinutesStateTest {
    private val file = QuabezoFileIdentity("7", 1_700_000_000)

    @Before
    fun alarms() {
        val app = RuntimeEnvironment.getApplication()
        QNAlarmManager.initialize(app, AccountService.initialize(app), "key", "secret") // a failed task raises an alarm
    }

    @Test
    fun aSubmittedTaskStaysSubmittedWhenItsGenerationFailsAndRunsOnlyOnce() {
        val state = GenerateMinutesObservableState()
        assertTrue(state.start(file))
        // start refuses a file whose task is already running, so generation runs only once.
        assertFalse(state.start(file))
        state.submitted(file)
        state.update(file, GENERATING)
        // FAILED arrives after submitted, so the submission status stays SUBMITTED and only
        // generation is marked failed.
        state.finish(file, FAILED, "500", "generation failed")
        assertEquals(SUBMITTED, state.submissionStatus(file))
        assertTrue(state.isGenerationFailed(file))
    }

    @Test
    fun aTaskThatFailsBeforeItsSubmissionIsSubmitFailedUntilTheNextStart() {
        val state = GenerateMinutesObservableState()
        state.start(file)
        state.finish(file, FAILED, "1101", "device not connected")
        assertEquals(SUBMIT_FAILED, state.submissionStatus(file))
        // Once the earlier task has finished, start is accepted again and clears the previous
        // generation failure.
        assertTrue(state.start(file))
        assertFalse(state.isGenerationFailed(file))
    }
}

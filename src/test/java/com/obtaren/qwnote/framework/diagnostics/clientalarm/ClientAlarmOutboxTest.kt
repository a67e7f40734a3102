/*
 * Tests ClientAlarmOutbox with an in-memory store keyed by client report id, a transport that
 * records each sent id and completes through the swappable answer lambda, an executor that runs
 * work inline, and a clock read from now. Because everything runs on the test thread, each
 * assertion can check sent and stored right after submit, retryPending or restore returns.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmRequestModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmResultModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientAlarmOutboxTest {
    private var now = 0L
    private val stored = linkedMapOf<String, PendingClientAlarm>()
    private val sent = mutableListOf<String>()
    /**
     * Decides how the fake transport completes every send; tests reassign it between calls to
     * switch from a failure to an accepted or duplicated reply.
     */
    private var answer: (QNCallback<ReportClientAlarmResultModel>) -> Unit = {}

    private val store = object : ClientAlarmStore {
        override fun save(alarm: PendingClientAlarm) { stored[alarm.request.clientReportId] = alarm }
        override fun remove(clientReportId: String) { stored.remove(clientReportId) }
        override fun load(): List<PendingClientAlarm> = stored.values.toList()
    }
    private val transport = object : ClientAlarmTransport {
        override fun send(request: ReportClientAlarmRequestModel, channel: ClientAlarmChannel, callback: QNCallback<ReportClientAlarmResultModel>) {
            sent += request.clientReportId
            answer(callback)
        }
    }
    /**
     * The third argument runs posted work on the calling thread and the fourth returns the mutable
     * now, so retry timing is controlled only by setting now.
     */
    private val outbox = ClientAlarmOutbox(store, transport, { it.run() }, { now })

    private fun alarm(id: String) = PendingClientAlarm().apply { request.clientReportId = id }

    @Test
    fun failedAlarmStaysStoredAndIsResentOnlyAfterBackoffThenRemovedOnAcceptance() {
        val deliveries = mutableListOf<ClientAlarmDelivery>()
        answer = { it.onException(QNError("-1", "offline")) }
        outbox.submit(alarm("a"), object : QNCallback<ClientAlarmDelivery> {
            override fun onSuccess(result: ClientAlarmDelivery) { deliveries += result }
            override fun onException(exception: QNError) = Unit
        })
        assertEquals(listOf("a"), sent)
        assertFalse(deliveries.single().delivered)
        assertTrue("a" in stored)

        answer = { it.onSuccess(ReportClientAlarmResultModel().apply { accepted = true }) }
        // With the failure at time 0, 29_999 ms must not resend and 30_000 ms must, which fixes
        // the first backoff at exactly 30 seconds.
        now = 29_999L
        outbox.retryPending()
        assertEquals(1, sent.size)
        now = 30_000L
        outbox.retryPending()
        assertEquals(listOf("a", "a"), sent)
        assertFalse("a" in stored)
        // The submit callback reported only the first, failed outcome; the later successful retry
        // does not call it again.
        assertEquals(1, deliveries.size)
    }

    @Test
    fun duplicatedCountsAsDeliveredAndRestoreSendsStoredAlarmsAtOnce() {
        // This alarm already has three attempts and a next attempt far past now, yet restore is
        // expected to send it at once; a duplicated reply counts as delivered, so it is removed
        // from the store.
        stored["old"] = alarm("old").apply { attempts = 3; nextAttemptAtMs = 1_000_000L }
        answer = { it.onSuccess(ReportClientAlarmResultModel().apply { duplicated = true }) }
        outbox.restore()
        assertEquals(listOf("old"), sent)
        assertTrue(stored.isEmpty())
    }
}

/*
 * Queues client alarm reports, keeps each in a store until the server confirms it, and sends them
 * one at a time with growing retry delays. submit and retryPending add work and call sendNextDue,
 * which picks the first alarm that is due and hands it to the transport. The transport callback
 * posts complete onto worker, which records the outcome, reschedules or removes the alarm, answers
 * the submitter's callback and posts the next send. None of the maps or flags are locked, so every
 * change to them runs on the worker executor.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmResultModel
import com.obtaren.qwnote.rpc.LiteRpcLog

import java.io.IOException
import java.util.concurrent.Executor

internal class ClientAlarmOutbox(
    private val store: ClientAlarmStore,
    private val transport: ClientAlarmTransport,
    private val worker: Executor,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Unconfirmed alarms keyed by clientReportId, where insertion order decides which due alarm
     * goes first.
     */
    private val pending = linkedMapOf<String, PendingClientAlarm>()
    private val callbacks = linkedMapOf<String, QNCallback<ClientAlarmDelivery>>()
    /**
     * Holds ids the server confirmed whose store removal failed, so a later pass retries the
     * cleanup through complete instead of sending again.
     */
    private val deliveredIds = linkedSetOf<String>()
    private var inFlightReportId: String? = null
    private var restorePending = false

    fun restore() {
        // The flag makes retryPending load the store, and force makes every alarm due at once.
        restorePending = true
        retryPending(force = true)
    }

    fun submit(
        alarm: PendingClientAlarm,
        callback: QNCallback<ClientAlarmDelivery>?,
    ) {
        val id = alarm.request.clientReportId
        pending[id] = alarm
        callback?.let { callbacks[id] = it }
        try {
            store.save(alarm)
        } catch (e: IOException) {
            LiteRpcLog.e(TAG, "outbox save failed id=${alarm.request.clientReportId}")
        }
        sendNextDue()
    }

    fun retryPending(force: Boolean = false) {
        if (restorePending) {
            try {
                // putIfAbsent keeps in-memory alarms over their stored copies, and the flag stays
                // set after a failed load so the next call tries again.
                store.load().forEach { pending.putIfAbsent(it.request.clientReportId, it) }
                restorePending = false
            } catch (e: IOException) {
                LiteRpcLog.e(TAG, "outbox restore failed; files retained")
            }
        }
        // Clears backoff, so a forced retry sends every pending alarm as soon as the slot frees.
        if (force) pending.values.forEach { it.nextAttemptAtMs = 0L }
        sendNextDue()
    }

    private fun sendNextDue() {
        // Only one send may be in flight, and complete clears this slot.
        if (inFlightReportId != null) return
        // First pending alarm in insertion order whose retry time has come.
        val alarm = pending.values
            .firstOrNull { it.nextAttemptAtMs <= clock() }
            ?: return
        val id = alarm.request.clientReportId
        // Already confirmed: completing without the network retries the store cleanup.
        if (id in deliveredIds) {
            complete(alarm, delivered = true, result = "accepted")
            return
        }
        inFlightReportId = id
        try {
            store.save(alarm)
        } catch (e: IOException) {
            LiteRpcLog.e(TAG, "outbox save failed id=${alarm.request.clientReportId}")
        }
        transport.send(
            alarm.request,
            alarm.channel,
            object : QNCallback<ReportClientAlarmResultModel> {
                override fun onSuccess(result: ReportClientAlarmResultModel) {
                    worker.execute {
                        complete(
                            alarm,
                            delivered = result.accepted || result.duplicated,
                            result = when {
                                result.accepted -> "accepted"
                                result.duplicated -> "duplicated"
                                result.throttled -> "throttled"
                                else -> "not_accepted"
                            },
                        )
                    }
                }

                override fun onException(error: QNError) {
                    worker.execute { complete(alarm, delivered = false, result = error.code) }
                }
            },
        )
    }

    private fun complete(
        alarm: PendingClientAlarm,
        delivered: Boolean,
        result: String,
    ) {
        val id = alarm.request.clientReportId
        inFlightReportId = null
        if (delivered) deliveredIds += id
        // Backoff doubles from 30 s: attempt 1 gives exponent 0 and 30 s, attempt 3 gives 120 s,
        // and attempt 6 gives 960 s, which is capped to 900 s. Attempts stop counting at 30.
        alarm.attempts = (alarm.attempts + 1).coerceAtMost(30)
        val exponent = (alarm.attempts - 1).coerceIn(0, 5)
        val delayMs = (30_000L * (1L shl exponent)).coerceAtMost(15 * 60_000L)
        // This is set for delivered alarms too, and it matters only when their cleanup fails and
        // they stay pending.
        alarm.nextAttemptAtMs = clock() + delayMs
        val persisted = if (delivered) {
            try {
                store.remove(id)
                pending.remove(id)
                deliveredIds -= id
                true
            } catch (e: IOException) {
                LiteRpcLog.w(TAG, "delivered record cleanup failed id=$id")
                false
            }
        } else {
            try {
                store.save(alarm)
                true
            } catch (e: IOException) {
                LiteRpcLog.e(TAG, "outbox save failed id=${alarm.request.clientReportId}")
                false
            }
        }
        LiteRpcLog.i(TAG, "report id=$id delivered=$delivered persisted=$persisted result=$result")
        // Removing the callback means each submitter hears back once. Later completions for the
        // same id report to no one.
        callbacks.remove(id)?.onSuccess(ClientAlarmDelivery(id, delivered, persisted, result))
        // The next send is posted rather than called directly, so chains of completions do not
        // recurse.
        worker.execute { sendNextDue() }
    }

    private companion object {
        const val TAG = "ClientAlarm"
    }
}

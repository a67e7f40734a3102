/*
 * Turns a calendar day or an explicit millisecond range into an archive upload, through one
 * process-wide object. All calls share one lazily built coordinator backed by a single-thread
 * executor, so uploads run one after another in the order submitted. The registered transport is
 * read at each call, so it may be set or replaced at any time.
 */
package com.obtaren.qwnote.base.holmes

import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

object QNHolmesUploader {
    /**
     * Volatile so that a transport set on one thread is seen by an upload started on another.
     */
    @Volatile
    internal var uploadTransport: QNHolmesUploadTransport? = null

    private val coordinator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        QNHolmesUploadCoordinator(
            archive = ArchiveRangeFunction,
            executor = Executors.newSingleThreadExecutor(),
            transportProvider = TransportProviderFunction
        )
    }

    @JvmStatic
    fun setUploadTransport(transport: QNHolmesUploadTransport?) {
        uploadTransport = transport
    }

    @JvmStatic
    fun upload(dateMillis: Long) {
        upload(dateMillis = dateMillis, callback = NoOpCallback)
    }

    @JvmStatic
    fun upload(dateMillis: Long, callback: QNHolmesUploadCallback) {
        // Uses the current default time zone, so the same instant can map to a different day
        // range.
        val range = QNHolmesArchive.calculateDayRange(
            dateMillis,
            TimeZone.getDefault()
        )
        uploadRange(
            fromMillis = range.first,
            toMillis = range.last,
            callback = callback
        )
    }

    @JvmStatic
    fun uploadRange(fromMillis: Long, toMillis: Long, callback: QNHolmesUploadCallback) {
        coordinator.upload(fromMillis, toMillis, callback)
    }

    fun uploadRange(
        fromMillis: Long,
        toMillis: Long,
        uploadTransport: QNHolmesUploadTransport,
        callback: QNHolmesUploadCallback
    ) {
        coordinator.upload(fromMillis, toMillis, callback, uploadTransport)
    }

    private object NoOpCallback : QNHolmesUploadCallback {
        override fun onFailure(error: QNHolmesUploadError) {}

        override fun onSuccess(result: QNHolmesUploadResult) {}
    }
}

/*
 * Times one operation and commits a single statistics record through QNStatistics when it ends.
 * The constructor copies the dimension and measure maps and fixes the start time. finish adds
 * errorCode, the elapsed timeCost and a success flag. successAsMeasure decides whether that flag
 * goes in as a "1"/"0" dimension or as a 1.0/0.0 measure. wrap ties finish to a QNCallback's
 * outcome.
 */
package com.obtaren.qwnote.base.utils

import android.os.SystemClock
import com.alibaba.qwen.minicore.statistics.QNStatistics
import java.util.concurrent.atomic.AtomicBoolean

class QNStatOperation(
    private val module: String,
    private val point: String,
    dimens: Map<String, String> = emptyMap(),
    measures: Map<String, Double> = emptyMap(),
    private val startedAtMs: Long = SystemClock.elapsedRealtime(),
    private val successAsMeasure: Boolean = false,
) {
    /**
     * Copies the caller's maps, so the caller's later changes don't reach the committed record.
     */
    private val dimens = dimens.toMap()
    private val measures = measures.toMap()
    private val finished = AtomicBoolean(false)

    fun finish(
        success: Boolean,
        errorCode: String = "",
        measures: Map<String, Double> = emptyMap(),
    ) {
        // Only the first call commits; later or concurrent calls, including those made through
        // wrap, return at once.
        if (!finished.compareAndSet(false, true)) {
            return
        }
        val finalDimens = dimens + mapOf(
            "errorCode" to errorCode,
        ).let { appended ->
            if (successAsMeasure) appended else appended + ("success" to if (success) "1" else "0")
        }
        // Measures passed to finish only replace values for keys given at construction, and their
        // other keys are not committed. For example, constructor {a=1} with finish {a=2, b=3}
        // commits a=2 plus timeCost. The elapsed time is clamped at zero.
        val finalMeasures = this.measures.mapValues { (key, value) -> measures[key] ?: value } + mapOf(
            "timeCost" to (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L).toDouble(),
        ).let { appended ->
            if (successAsMeasure) appended + ("success" to if (success) 1.0 else 0.0) else appended
        }
        QNStatistics.commit(module, point, finalDimens, finalMeasures)
    }

    fun <T> wrap(callback: QNCallback<T>): QNCallback<T> {
        // The returned callback finishes the operation before forwarding, passing the error's code
        // on failure.
        return object : QNCallback<T> {
            override fun onException(error: QNError) {
                finish(false, error.code)
                callback.onException(error)
            }

            override fun onSuccess(value: T) {
                finish(true)
                callback.onSuccess(value)
            }
        }
    }
}

/*
 * Handles Holmes debug callbacks in three steps. Each message is written to logcat when Holmes is
 * debuggable, then always traced as an error. A message at exactly errorLevel is also committed as
 * a rate failure to the statistics artifact.
 */
package com.alibaba.dingtalk.holmes

import android.util.Log

import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.statistics.Statistics

import app.holmes2.HolmesController
import app.report.TraceHelper

class HolmesDebugCallback : OnDebugCallback {
    // Debug level at which the message is reported as a failure
    @JvmField
    val errorLevel: Int = 40

    /**
     * Derived from errorLevel, so it is the string "40"; changing errorLevel changes the reported
     * code too.
     */
    @JvmField
    val errorCode: String = errorLevel.toString()

    @JvmField
    val errorMsg: String = "holmesError"

    override fun onCallback(debugLevel: Int, message: String?) {
        val msg = "debugLevel $debugLevel, message ${message ?: ""}"
        // Logcat output depends on the debuggable flag, but the trace below runs for every level.
        if (HolmesController.instance.debuggable) {
            Log.w("jni.holmes", msg)
        }
        TraceHelper.traceError("jni.holmes", msg, "holmes")
        // Only an exact match is reported, so levels 39 or 41 are traced but not counted as
        // failures.
        if (debugLevel == errorLevel) {
            val statist = Doraemon.getArtifact("STATISTICS") as Statistics
            statist.commitRateFail("holmes", "sdk_exception_message", message ?: "", errorCode, errorMsg)
        }
    }
}

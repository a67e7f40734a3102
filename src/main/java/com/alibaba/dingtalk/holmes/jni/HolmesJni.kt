/*
 * Loads the C++ runtime and two JNI libraries once, when the object is first used, and exposes
 * native entry points for tracing, logging, flushing, detection and template specialization. The
 * external functions are members of this object, so calling any of them first runs the
 * initializer, and loading is always attempted before the first native call. The outcome is cached
 * in a private flag and read through isLoadLibrarySuccess. Several natives return a Long, and most
 * others take Long parameters named handle, detectiveId or specializationId.
 */
package com.alibaba.dingtalk.holmes.jni

import android.text.TextUtils
import android.util.Log

import com.alibaba.dingtalk.holmes.HolmesDebugCallback
import com.alibaba.dingtalk.holmes.OnQueryLogFilesInfo
import com.alibaba.dingtalk.holmes.OnQueryModuleStats
import com.alibaba.dingtalk.holmes.OnSubmitCallback
import com.alibaba.dingtalk.holmesinterface.HolmesContext
import com.alibaba.dingtalk.holmesinterface.HolmesKeyValuePair
import com.alibaba.dingtalk.holmesinterface.OnFlush

import app.holmes2.HolmesController
import app.report.TraceHelper
import util.StringConcat
import nativelib.NativeLibLoader
import nativelib.StatisticsReporter

object HolmesJni {

    // Loads the native libraries; any failure is logged and reported instead of thrown.
    private val mLoadLibrarySuccess: Boolean = try {
        // Libraries load in a fixed sequence: c++_shared, then HolmesJni, then holmes. An
        // exception escaping any step skips the rest and leaves the flag false.
        val cxxLibName = "c++_shared"
        if (!TextUtils.isEmpty(cxxLibName)) {
            try {
                System.loadLibrary(cxxLibName)
                StatisticsReporter.commitLoadResult(cxxLibName, "success")
            } catch (e: UnsatisfiedLinkError) {
                // Only UnsatisfiedLinkError is handled here: the name goes to
                // NativeLibLoader.loadWithFallback, and no success result is committed for it.
                // Anything else thrown, including from the fallback, reaches the outer catch.
                NativeLibLoader.loadWithFallback(cxxLibName)
            }
        }
        val libName = "HolmesJni"
        if (!TextUtils.isEmpty(libName)) {
            try {
                System.loadLibrary(libName)
                StatisticsReporter.commitLoadResult(libName, "success")
            } catch (e: UnsatisfiedLinkError) {
                NativeLibLoader.loadWithFallback(libName)
            }
        }
        val holmesLib = "holmes"
        if (!TextUtils.isEmpty(holmesLib)) {
            try {
                System.loadLibrary(holmesLib)
                StatisticsReporter.commitLoadResult(holmesLib, "success")
            } catch (e: UnsatisfiedLinkError) {
                NativeLibLoader.loadWithFallback(holmesLib)
            }
        }
        // Reached only when every step returned normally, by direct load or by fallback.
        true
    } catch (t: Throwable) {
        // Catching Throwable keeps the initializer from failing, which would otherwise make every
        // later use of HolmesJni fail with an initialization error.
        val msg = "loadLibrary error:${t.message}"
        // The logcat entry is written only when the controller is debuggable, but the error trace
        // with the full stack text is sent on every failure.
        if (HolmesController.instance.debuggable) {
            android.util.Log.e("jni.holmes", msg, t)
        }
        TraceHelper.traceError("jni.holmes", StringConcat.concat(msg, Log.getStackTraceString(t)), "holmes")
        false
    }

    /**
     * Callers can check this before a native call, since a native method whose library did not
     * load throws UnsatisfiedLinkError when invoked.
     */
    val isLoadLibrarySuccess: Boolean
        get() = mLoadLibrarySuccess

    external fun setOnSubmit(onSubmit: OnSubmitCallback?)

    /**
     * The list and its size are separate arguments, so keyValuesSize has to match keyValues.
     */
    external fun holmesTrace(
        handle: Long,
        module: String,
        category: String,
        level: Int,
        traceId: String,
        name: String,
        event: Int,
        event_subtype: Int,
        keyValues: List<HolmesKeyValuePair?>?,
        keyValuesSize: Long
    )

    external fun holmesTemplateTrace(uri: String, keyValues: List<HolmesKeyValuePair?>?)

    external fun holmesReceiveClue(handle: Long, eventName: String, keyValues: List<HolmesKeyValuePair>?)

    external fun initHolmes(logDir: String, logPrefix: String, keyValues: HolmesKeyValuePair?, keyValuesSize: Long): Long

    external fun unInitHolmes(handle: Long)

    external fun holmesWrite(handle: Long, recordType: Int, level: Int, content: String, byteLength: Long)

    external fun holmesFlush(handle: Long, onFlush: OnFlush?)

    external fun holmesFlushDirectory(holmesDir: String)

    external fun holmesLog(handle: Long, module: String, category: String, level: Int, codeFile: String, lineNumber: Int, method: String, message: String)

    external fun holmesAddDetectingFilter(handle: Long, module: String, category: String, level: Int, detectiveId: Long)

    external fun holmesRemoveDetectingFilter(handle: Long, module: String, category: String, level: Int, detectiveId: Long)

    external fun holmesFinishSpecialDetecting(handle: Long, detectiveId: Long)

    external fun holmesStartSpecialDetecting(
        handle: Long, storageType: Int, serializeType: Int, intervalSecond: Int, holmesContext: HolmesContext
    ): Long

    external fun holmesUpdateDetectingProperties(handle: Long, detectiveId: Long, keyValues: List<HolmesKeyValuePair?>?)

    external fun holmesReceiptDetectingSubmit(handle: Long, detectiveId: Long, receiptId: Int, sucess: Boolean)

    external fun holmesSetDetectingCommonParam(handle: Long, detectiveId: Long, keyValues: List<HolmesKeyValuePair?>?, keyValuesSize: Long)

    /**
     * templateIds is a list, so one call covers several templates with the same trace fields. The
     * returned Long has the type of the specializationId taken by the three calls below.
     */
    external fun holmesAddTemplateSpecialization(
        templateIds: List<String>?, handle: Long, module: String, category: String, level: Int,
        traceId: String, name: String, event: Int, eventSubtype: Int, keyValues: List<HolmesKeyValuePair?>?, keyValuesSize: Long
    ): Long

    external fun holmesAppendTemplatesToSpecialization(templateIds: List<String>?, specializationId: Long)
    external fun holmesRemoveTemplatesFromSpecialization(templateIds: List<String>?, specializationId: Long)
    external fun holmesRemoveSpecialization(specializationId: Long)

    external fun setOnDebugCallback(mOnDebugCallback: HolmesDebugCallback?)

    /**
     * These return nothing, so results arrive only through the callback object.
     */
    external fun holmesQueryModuleStats(holmesFilePath: String, callback: OnQueryModuleStats)

    external fun holmesQueryLogFilesInfo(holmesRootDir: String, minSizeBytes: Long, todayOnly: Boolean, callback: OnQueryLogFilesInfo)
    external fun setHolmesLevel(handle: Long, level: Int)
    external fun setHolmesDebuggable(debuggable: Boolean)
    external fun setHolmesInstanceCommonParams(handle: Long, keyValues: List<HolmesKeyValuePair?>?, keyValuesSize: Long)
    external fun setHolmesServerTimeOffset(offset_ms: Long)
    external fun getHolmesVersion(): Long
}

/*
 * Connects the HolmesInterface API to the HolmesController singleton and the HolmesJni native
 * bindings. Nearly every method reads the controller's isEnabled flag and handle and calls native
 * code only when enabled. On the way it turns null strings into "" and null lists into a count of
 * 0; when disabled it returns nothing, null or -1. init must store the Application before
 * initHolmes can pass it on, and unInitHolmes resets the controller so later calls do nothing.
 * holmesTrace is the hub for all the trace helpers, and generateTraceId builds ids from a locked
 * counter and the current time.
 */
package com.alibaba.dingtalk.holmes

import android.app.Application
import android.text.TextUtils
import android.util.Log
import app.holmes.HolmesCommonParam
import app.holmes.HolmesEventType
import app.holmes.HolmesLevel
import app.holmes.HolmesRecordType
import app.holmes.HolmesSerializeType
import app.holmes.HolmesStorageType
import app.holmes.HolmesSubmitHandler
import app.holmes.HolmesSubmitListener
import app.holmes.HolmesTraceParams
import app.holmes.LaunchHolmesCache
import app.holmes.SubscriptionType
import app.holmes.TraceData
import app.holmes2.HolmesController
import app.config2.ConfigGuard
import app.report.TraceHelper
import com.alibaba.dingtalk.holmes.jni.HolmesJni
import com.alibaba.dingtalk.holmesinterface.HolmesContext
import com.alibaba.dingtalk.holmesinterface.HolmesInterface
import com.alibaba.dingtalk.holmesinterface.HolmesKeyValuePair
import com.alibaba.dingtalk.holmesinterface.OnFlush
import com.alibaba.doraemon.utils.Base62
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Holds only the trace-id counter and the Application; every other piece of state is read from or
 * written to HolmesController.instance.
 */
class HolmesImpl : HolmesInterface() {
    /**
     * Counter read and written only inside synchronized(this) in generateTraceId; it cycles
     * through 1..3844.
     */
    private var sequenceId: Int = 0
    /**
     * Set by init and read by initHolmes; while it is still null, initHolmes does nothing.
     */
    private var mApplication: Application? = null

    override fun init(application: Application) {
        mApplication = application
    }

    override fun initHolmes() {
        // Calling initHolmes before init skips the controller init entirely instead of failing.
        if (mApplication != null) {
            HolmesController.instance.init(mApplication!!)
        }
    }

    /**
     * Returns the controller's tags map as it is; the setHolmesInstanceCommonParams overloads for
     * HolmesCommonParam and Map replace it, and it is null after being cleared with no new values.
     */
    override fun getHolmesInstanceCommonParams(): Map<String?, String?>? {
        @Suppress("UNCHECKED_CAST")
        return HolmesController.instance.tags as Map<String?, String?>?
    }

    /**
     * Returns null while disabled; otherwise the directory is resolved on first use and kept in
     * holmesDir, so later calls reuse it unless it is empty.
     */
    override fun getWorkDirectory(): String? {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            if (TextUtils.isEmpty(holmesController.holmesDir)) {
                holmesController.holmesDir = holmesController.getHolmesDir()
            }
            return holmesController.holmesDir
        }
        return null
    }

    override fun holmesAppendSpecializeTemplate(templateIds: List<String>?, specializationId: Long) {
        if (HolmesController.instance.enabled) {
            HolmesJni.holmesAppendTemplatesToSpecialization(templateIds, specializationId)
        }
    }

    /**
     * Ends the detecting session that holmesStartSubscription or holmesStartSubscriptionRecorded
     * opened under this detectiveId.
     */
    override fun holmesFinishSubscription(detectiveId: Long) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            HolmesJni.holmesFinishSpecialDetecting(holmesController.handle, detectiveId)
        }
    }

    override fun holmesFlush(flush: OnFlush?) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            HolmesJni.holmesFlush(holmesController.handle, flush)
        }
    }

    override fun holmesRemoveSpecialize(specializationId: Long) {
        if (HolmesController.instance.enabled) {
            HolmesJni.holmesRemoveSpecialization(specializationId);
        }
    }

    override fun holmesRemoveSpecializeTemplate(
        templateIds: List<String>?,
        specializationId: Long
    ) {
        if (HolmesController.instance.enabled) {
            HolmesJni.holmesRemoveTemplatesFromSpecialization(templateIds, specializationId)
        }
    }

    /**
     * The list and its size are passed together to native code; a null list is sent with a count
     * of 0.
     */
    override fun holmesSetDetectingCommonParam(detectiveId: Long, keyValues: List<HolmesKeyValuePair?>?) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            HolmesJni.holmesSetDetectingCommonParam(
                holmesController.handle,
                detectiveId,
                keyValues,
                keyValues?.size?.toLong() ?: 0
            )
        }
    }

    /**
     * The flag is sent as a Long property under dropCommitKey: true becomes 1 and false becomes 0,
     * so this call can both set and clear it.
     */
    override fun holmesSetSubscriptionDropSubmit(detectiveId: Long, drop: Boolean) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            val keyValues: MutableList<HolmesKeyValuePair> = ArrayList()
            val value: Long = if (drop) 1 else 0
            keyValues.add(HolmesKeyValuePair(HolmesController.dropCommitKey, value))
            HolmesJni.holmesUpdateDetectingProperties(
                holmesController.handle,
                detectiveId,
                keyValues
            )
        }
    }

    /**
     * Sends forceCommitKey with trueValue as a one-entry property list; nothing here sends a false
     * value for this key.
     */
    override fun holmesSetSubscriptionForceSubmit(detectiveId: Long) {
        val holmesController = HolmesController.instance
        if (holmesController.enabled) {
            val keyValues: MutableList<HolmesKeyValuePair> = ArrayList()
            keyValues.add(HolmesKeyValuePair(HolmesController.forceCommitKey, HolmesController.trueValue))
            HolmesJni.holmesUpdateDetectingProperties(
                holmesController.handle,
                detectiveId,
                keyValues
            )
        }
    }

    override fun holmesSpecializeTemplate(
        templateIds: List<String>?,
        module: String?,
        category: String?,
        level: HolmesLevel?,
        traceId: String?,
        name: String?,
        event: HolmesEventType?,
        eventSubtype: Int,
        keyValues: List<HolmesKeyValuePair>?
    ): Long {
        val holmesController: HolmesController = HolmesController.instance
        // -1 means nothing was created because the controller is disabled; otherwise the native
        // result is returned. Null text becomes "", and a null level or event becomes 0.
        if (!holmesController.enabled) return -1
        return HolmesJni.holmesAddTemplateSpecialization(
            templateIds,
            holmesController.handle,
            module ?: "",
            category ?: "",
            level?.value ?: 0,
            traceId ?: "",
            name ?: "",
            event?.value ?: 0,
            eventSubtype,
            keyValues,
            keyValues?.size?.toLong() ?: 0
        )
    }

    /**
     * Only the realtime type uses memory storage, JSON serialization and a 20-second interval
     * through the controller. Every other type falls through to the recorded path with no submit
     * listener.
     */
    override fun holmesStartSubscription(subscriptionType: SubscriptionType, bizType: String?, extensions: Map<String, String>?): Long {
        val params: HolmesTraceParams = HolmesTraceParams(bizType, null)
        when (subscriptionType) {
            SubscriptionType.SubscriptionTypeRealtime -> return HolmesController.instance
                .startSpecialDetecting(
                    HolmesStorageType.HolmesStorageMemory,
                    HolmesSerializeType.HolmesSerializeJson,
                    realtimeIntervalSecond,
                    params
                )
            else -> return startRecordedDetecting(params, null)
        }
    }

    /**
     * Same recorded path as a non-realtime holmesStartSubscription, but with a caller-supplied
     * listener attached to the session context.
     */
    override fun holmesStartSubscriptionRecorded(bizType: String?, extensions: Map<String, String>?, onSubmitListener: HolmesSubmitListener?): Long {
        val params = HolmesTraceParams(bizType, null)
        return startRecordedDetecting(params, onSubmitListener)
    }

    /**
     * Wraps the params and the listener in a HolmesContext handed to native code, with
     * defaultIntervalSecond (-1) as the interval. It returns 0 whether or not the controller was
     * enabled.
     */
    private fun startRecordedDetecting(params: HolmesTraceParams, onSubmitListener: HolmesSubmitListener?): Long {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            val context = HolmesContext(params, onSubmitListener)
            // file storage (1), binary serialization (1)
            HolmesJni.holmesStartSpecialDetecting(holmesController.handle, HolmesStorageType.HolmesStorageFile.value, HolmesSerializeType.HolmesSerializeBinary.value, defaultIntervalSecond, context)
            ConfigGuard.guardConfig()
        }
        return 0
    }

    /**
     * Adds a module/category/level filter to a detecting session; holmesUnSubscribe removes a
     * filter and takes the same four arguments.
     */
    override fun holmesSubscribe(detectiveId: Long, module: String, category: String, level: HolmesLevel) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            HolmesJni.holmesAddDetectingFilter(holmesController.handle, module, category, level.value, detectiveId)
        }
    }

    /**
     * A null uri is sent as an empty string.
     */
    override fun holmesTemplateTrace(uri: String?, keyValues: List<HolmesKeyValuePair?>?) {
        if (HolmesController.instance.enabled) {
            HolmesJni.holmesTemplateTrace(uri ?: "", keyValues)
        }
    }

    /**
     * Central trace path used by every holmesTrace* helper. A null level becomes Info and a null
     * event becomes InfoEvent before either branch runs.
     */
    override fun holmesTrace(
        module: String?,
        category: String?,
        level: HolmesLevel?,
        traceId: String?,
        name: String?,
        event: HolmesEventType?,
        eventSubtype: Int,
        keyValues: List<HolmesKeyValuePair>?
    ) {
        val holmesController: HolmesController = HolmesController.instance
        val levelValue: HolmesLevel = level ?: HolmesLevel.HolmesLevelInfo
        val eventType: HolmesEventType = event ?: HolmesEventType.HolmesInfoEvent
        // While disabled, events are buffered only if isNotOnlyTrace is set and the native load
        // has not failed; otherwise they are dropped.
        if (!holmesController.enabled) {
            if (holmesController.notOnlyTrace && !holmesController.loadFailed) {
                val holmesCache: LaunchHolmesCache = LaunchHolmesCache.getInstance()
                // Locks the cache instance so concurrent callers cannot interleave checks and adds
                // on its entries list.
                synchronized(holmesCache) {
                    // Buffering stops once isLaunched is set or the list holds 1000 entries. For
                    // example, at 999 entries one more is added, and at 1000 any further events
                    // are discarded.
                    if (!holmesCache.launched && holmesCache.cache.size < 1000) {
                        holmesCache.cache.add(
                            TraceData(
                                module, category, levelValue, traceId, name,
                                eventType, eventSubtype, keyValues
                            )
                        )
                    }
                }
            }
        } else {
            // Enabled path: nulls become "" and the key/value count is the list size, or 0 for a
            // null list.
            HolmesJni.holmesTrace(
                holmesController.handle, module
                    ?: "", category ?: "", levelValue.value, traceId ?: "", name ?: "",
                eventType.value, eventSubtype, keyValues, keyValues?.size?.toLong() ?: 0
            )
        }
    }

    override fun holmesUnSubscribe(detectiveId: Long, module: String, category: String, level: HolmesLevel) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            HolmesJni.holmesRemoveDetectingFilter(holmesController.handle, module, category, level.value, detectiveId)
        }
    }

    /**
     * len counts the UTF-16 chars of content, not encoded bytes. A null content becomes "" with
     * length 0, and null type and level default to Event and Info.
     */
    override fun holmesWrite(recordType: HolmesRecordType?, level: HolmesLevel?, content: String?) {
        val holmesController = HolmesController.instance
        val typeValue = recordType ?: HolmesRecordType.HolmesRecordEvent
        val levelValue = level ?: HolmesLevel.HolmesLevelInfo
        val len = (content?.length ?: 0).toLong()
        if (holmesController.enabled) {
            HolmesJni.holmesWrite(holmesController.handle, typeValue.value, levelValue.value, content ?: "", len)
        }
    }

    /**
     * The flag is stored on the controller even while disabled. The native call needs both enabled
     * and handle > 0, and any Throwable it raises, including Errors, is swallowed so this call
     * never throws.
     */
    override fun setDebuggable(debuggable: Boolean) {
        val holmesController: HolmesController = HolmesController.instance
        holmesController.debuggable = debuggable
        if (holmesController.enabled && holmesController.handle > 0) {
            try {
                HolmesJni.setHolmesDebuggable(holmesController.debuggable)
            } catch (t: Throwable) {
                // ignore
            }
        }
    }

    override fun setHolmesInstanceCommonParams(holmesCommonParam: HolmesCommonParam?) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            // Clearing and refilling tags happen under the HolmesController class lock, so another
            // block locked on that class never sees the cleared state between the two steps.
            synchronized(HolmesController::class.java) {
                holmesController.tags = null
                holmesController.setCommonParam(holmesCommonParam)
            }
            // Builds a fixed set of 19 pairs from the param. Null fields become "", except org_id,
            // which becomes "0", and app_id, which becomes "dingtalk"; user_type is "vip" or
            // "normal" from isVip. A null param yields an empty list.
            val holmesKeyValuePairs: MutableList<HolmesKeyValuePair> = ArrayList()
            if (holmesCommonParam != null) {
                holmesKeyValuePairs.add(HolmesKeyValuePair("uid", holmesCommonParam.uid ?: ""))
                holmesKeyValuePairs.add(HolmesKeyValuePair("device_id", holmesCommonParam.deviceId ?: ""))
                holmesKeyValuePairs.add(HolmesKeyValuePair("os_type", holmesCommonParam.osType ?: ""))
                holmesKeyValuePairs.add(HolmesKeyValuePair("nick", holmesCommonParam.nick ?: ""))
                holmesKeyValuePairs.add(
                    HolmesKeyValuePair(
                        "user_type",
                        (if (holmesCommonParam.isVip) "vip" else "normal")
                    )
                )
                holmesKeyValuePairs.add(
                    HolmesKeyValuePair(
                        "app_version",
                        holmesCommonParam.appVersion ?: ""
                    )
                )
                holmesKeyValuePairs.add(HolmesKeyValuePair("timezone", holmesCommonParam.timeZone ?: ""))
                holmesKeyValuePairs.add(HolmesKeyValuePair("ua", holmesCommonParam.ua ?: ""))
                holmesKeyValuePairs.add(HolmesKeyValuePair("client_ip", holmesCommonParam.clientIp ?: ""))
                holmesKeyValuePairs.add(HolmesKeyValuePair("org_id", holmesCommonParam.orgId ?: "0"))
                holmesKeyValuePairs.add(HolmesKeyValuePair("app_id", holmesCommonParam.appId ?: "dingtalk"))
                holmesKeyValuePairs.add(HolmesKeyValuePair("channel_id", holmesCommonParam.channelId ?: ""))
                holmesKeyValuePairs.add(HolmesKeyValuePair("osv", holmesCommonParam.osVersion ?: ""))
                holmesKeyValuePairs.add(
                    HolmesKeyValuePair("deb", holmesCommonParam.deviceBrand ?: "")
                )
                holmesKeyValuePairs.add(
                    HolmesKeyValuePair("den", holmesCommonParam.deviceModel ?: "")
                )
                holmesKeyValuePairs.add(
                    HolmesKeyValuePair("acs", holmesCommonParam.accessType ?: "")
                )
                holmesKeyValuePairs.add(HolmesKeyValuePair("cput", holmesCommonParam.cpuModel ?: ""))
                holmesKeyValuePairs.add(HolmesKeyValuePair("car", holmesCommonParam.carrier ?: ""))
                holmesKeyValuePairs.add(
                    HolmesKeyValuePair(
                        "sr",
                        holmesCommonParam.screenPixel ?: ""
                    )
                )
            }
            // The count sent is the list size: 19 for a non-null param, 0 for a null one.
            HolmesJni.setHolmesInstanceCommonParams(
                holmesController.handle, holmesKeyValuePairs,
                holmesKeyValuePairs.size.toLong()
            )
            if (HolmesController.instance.debuggable) {
                Log.w("jni.holmes", "set common params success")
            }
            // Runs after every enabled call through TraceHelper.traceError, whatever the
            // debuggable setting.
            TraceHelper.traceError("jni.holmes", "set common params success", "holmes")
        }
    }

    /**
     * The level is stored on the controller even while disabled, and is pushed to native code only
     * when enabled; null means Info.
     */
    override fun setHolmesLevel(holmesLevel: HolmesLevel?) {
        val holmesController = HolmesController.instance
        val levelValue = holmesLevel ?: HolmesLevel.HolmesLevelInfo
        holmesController.level = levelValue
        if (holmesController.enabled) {
            HolmesJni.setHolmesLevel(holmesController.handle, levelValue.value)
        }
    }

    override fun setSubmitHandler(globalHandler: HolmesSubmitHandler) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            // Registers the controller's own submitListener with native code.
            HolmesJni.setOnSubmit(holmesController.submitListener)
        }
    }

    /**
     * Native uninit runs first with the live handle, then the handle is set to -1. After that,
     * isEnabled false makes every guarded method a no-op, and setDebuggable's handle > 0 check
     * also fails.
     */
    override fun unInitHolmes() {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            HolmesJni.unInitHolmes(holmesController.handle)
            holmesController.enabled = false
            holmesController.handle = -1
            holmesController.context = null
        }
    }

    /**
     * Not gated by isEnabled; the offset reaches the controller in every state.
     */
    override fun setHolmesServerTimeOffset(offset_ms: Long) {
        val holmesController = HolmesController.instance
        holmesController.timeOffset = offset_ms
        if (holmesController.enabled) {
            HolmesJni.setHolmesServerTimeOffset(offset_ms)
        }
    }

    override fun generateTraceId(traceName: String?): String {
        // Under the lock the counter runs 1..3844 (62 * 62): when it reaches 3844, the next call
        // resets it to 0 and then increments it, returning 1.
        val sequence: Int = synchronized(this) {
            if (sequenceId >= 62 * 62) {
                // 序号超出最大值之后 重新编号
                sequenceId = 0
            }

            ++sequenceId
        }
        // The encoded millisecond time and the encoded sequence are joined with no separator, so
        // two ids made in the same millisecond differ only by the sequence part.
        val id: String = Base62.encode(System.currentTimeMillis()).toString() + Base62.encode(sequence.toLong())
        // An empty or null name returns the bare id; otherwise it becomes "name-id", for example
        // "load-<time><seq>".
        if (TextUtils.isEmpty(traceName)) {
            return id
        } else {
            return "$traceName-$id"
        }
    }

    /**
     * A null level becomes Info. The file, line and method go to the controller's log as given.
     */
    override fun holmesLog(module: String?, category: String?, level: HolmesLevel?, codeFile: String?, lineNumber: Int, method: String?, message: String?) {
        val levelValue = level ?: HolmesLevel.HolmesLevelInfo
        HolmesController.instance.log(module, category, levelValue, codeFile, lineNumber, method, message)
    }

    override fun holmesLogError(module: String?, category: String?, message: String?) {
        // Shortcut logs with a fixed level and null file, line and method; the three below differ
        // only in level.
        HolmesController.instance.log(module, category, HolmesLevel.HolmesLevelError, null, null, null, message)
    }

    override fun holmesLogFatal(module: String?, category: String?, message: String?) {
        HolmesController.instance.log(module, category, HolmesLevel.HolmesLevelFatal, null, null, null, message)
    }

    override fun holmesLogInfo(module: String?, category: String?, message: String?) {
        HolmesController.instance.log(module, category, HolmesLevel.HolmesLevelInfo, null, null, null, message)
    }

    override fun holmesLogWarn(module: String?, category: String?, message: String?) {
        HolmesController.instance.log(module, category, HolmesLevel.HolmesLevelWarning, null, null, null, message)
    }

    /**
     * Overload that passes null extensions to the three-argument version.
     */
    override fun holmesStartSubscription(subscriptionType: SubscriptionType, bizType: String?): Long {
        return holmesStartSubscription(subscriptionType, bizType, null)
    }

    override fun holmesTraceBegin(
        module: String?,
        category: String?,
        traceId: String?,
        name: String?,
        keyValues: List<HolmesKeyValuePair>?
    ) {
        // Begin and end both send HolmesDurationEvent with a null level, which holmesTrace turns
        // into Info. Only the subtype tells them apart: eventSubtypeBegin (1) here and
        // eventSubtypeEnd (2) in holmesTraceEnd.
        holmesTrace(module, category, null, traceId, name, HolmesEventType.HolmesDurationEvent, eventSubtypeBegin, keyValues)
    }

    override fun holmesTraceEnd(
        module: String?,
        category: String?,
        traceId: String?,
        name: String?,
        keyValues: List<HolmesKeyValuePair>?
    ) {
        holmesTrace(module, category, null, traceId, name, HolmesEventType.HolmesDurationEvent, eventSubtypeEnd, keyValues)
    }

    override fun holmesTraceError(
        module: String?,
        category: String?,
        traceId: String?,
        name: String?,
        event: HolmesEventType?,
        keyValues: List<HolmesKeyValuePair?>?
    ) {
        // Sends Error level with InfoEvent and subtype 0, whatever event is passed in.
        holmesTrace(
            module,
            category,
            HolmesLevel.HolmesLevelError,
            traceId,
            name,
            HolmesEventType.HolmesInfoEvent,
            eventSubtypeDefault,
            keyValues?.filterNotNull()
        )
    }

    override fun holmesTraceEvent(
        module: String?,
        category: String?,
        traceId: String?,
        name: String?,
        keyValues: List<HolmesKeyValuePair>?
    ) {
        // Same Info level, InfoEvent and subtype 0 as holmesTraceInfo below.
        holmesTrace(
            module,
            category,
            HolmesLevel.HolmesLevelInfo,
            traceId,
            name,
            HolmesEventType.HolmesInfoEvent,
            eventSubtypeDefault,
            keyValues
        )
    }

    override fun holmesTraceInfo(
        module: String?,
        category: String?,
        traceId: String?,
        name: String?,
        event: HolmesEventType?,
        keyValues: List<HolmesKeyValuePair?>?
    ) {
        holmesTrace(
            module,
            category,
            HolmesLevel.HolmesLevelInfo,
            traceId,
            name,
            HolmesEventType.HolmesInfoEvent,
            eventSubtypeDefault,
            keyValues?.filterNotNull()
        )
    }

    override fun holmesTraceMetaData(
        module: String?,
        category: String?,
        traceId: String?,
        name: String?,
        keyValues: List<HolmesKeyValuePair?>?
    ) {
        // Differs from holmesTraceEvent only in sending HolmesMetadataEvent.
        holmesTrace(
            module,
            category,
            HolmesLevel.HolmesLevelInfo,
            traceId,
            name,
            HolmesEventType.HolmesMetadataEvent,
            eventSubtypeDefault,
            keyValues?.filterNotNull()
        )
    }

    override fun holmesTraceWarn(
        module: String?,
        category: String?,
        traceId: String?,
        name: String?,
        event: HolmesEventType?,
        keyValues: List<HolmesKeyValuePair?>?
    ) {
        // Warning level with InfoEvent and subtype 0, whatever event is passed in.
        holmesTrace(
            module,
            category,
            HolmesLevel.HolmesLevelWarning,
            traceId,
            name,
            HolmesEventType.HolmesInfoEvent,
            eventSubtypeDefault,
            keyValues?.filterNotNull()
        )
    }

    override fun setHolmesEnable(enable: Boolean) {
        // true runs initHolmes; false does nothing and does not uninit.
        if (enable) initHolmes()
    }

    /**
     * Sends the list unchanged and leaves the controller's tags as they were, so
     * getHolmesInstanceCommonParams still returns the previous map.
     */
    override fun setHolmesInstanceCommonParams(keyValues: List<HolmesKeyValuePair?>?) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            HolmesJni.setHolmesInstanceCommonParams(
                holmesController.handle, keyValues,
                keyValues?.size?.toLong() ?: 0
            )
            if (HolmesController.instance.debuggable) {
                Log.w("jni.holmes", "set common params success")
            }
            TraceHelper.traceError("jni.holmes", "set common params success", "holmes")
        }
    }

    override fun setHolmesInstanceCommonParams(keyValues: Map<String?, String?>?) {
        val holmesController: HolmesController = HolmesController.instance
        if (holmesController.enabled) {
            synchronized(HolmesController::class.java) {
                holmesController.tags = null
                if (keyValues != null) {
                    // Copied into a LinkedHashMap so later changes to the caller's map do not
                    // reach tags, and the insertion order is kept.
                    holmesController.tags = LinkedHashMap(keyValues)
                }
            }
            val pairs: MutableList<HolmesKeyValuePair> = ArrayList()
            if (keyValues != null) {
                for ((key, value) in keyValues) {
                    // Java callers can still pass null values despite the declared type; they are
                    // sent as "".
                    pairs.add(HolmesKeyValuePair(key ?: "", value ?: ""))
                }
            }
            HolmesJni.setHolmesInstanceCommonParams(
                holmesController.handle, pairs,
                pairs.size.toLong()
            )
            if (HolmesController.instance.debuggable) {
                Log.w("jni.holmes", "set common params success")
            }
            TraceHelper.traceError("jni.holmes", "set common params success", "holmes")
        }
    }

    companion object {
        /**
         * Captured once when the companion object is initialized, which happens when the class is
         * first used, not necessarily when the process starts.
         */
        private val processStartTime: Long = System.currentTimeMillis()

        @JvmStatic
        fun getProcessStartTime(): Long {
            return processStartTime
        }
    }

    /**
     * Interval passed to native code for recorded sessions.
     */
    private val defaultIntervalSecond = -1
    /**
     * Interval used for realtime sessions, in seconds.
     */
    private val realtimeIntervalSecond = 20;
    /**
     * Subtype sent by holmesTraceBegin.
     */
    private val eventSubtypeBegin: Int = 1
    /**
     * Subtype sent by holmesTraceEnd.
     */
    private val eventSubtypeEnd: Int = 2;
    /**
     * Subtype 0 sent by the error, warn, info, event and metadata helpers.
     */
    private var eventSubtypeDefault = 0;
}

/*
 * Defines the tracing and logging API as an open base class whose methods all do nothing or return
 * empty defaults. A real implementation is a subclass that overrides them. Callers reach it
 * through the static interfaceImpl, which asks a shared InterfaceFactory for the registered
 * object. If no HolmesInterface is registered, callers fall back to a plain instance that quietly
 * ignores every call.
 */
package com.alibaba.dingtalk.holmesinterface

import android.app.Application
import app.holmes.HolmesCommonParam
import app.holmes.HolmesEventType
import app.holmes.HolmesLevel
import app.holmes.HolmesRecordType
import app.holmes.HolmesSubmitHandler
import app.holmes.HolmesSubmitListener
import app.holmes.SubscriptionType
import impl.ImplBase
import impl.InterfaceFactory
import kotlin.jvm.JvmStatic

open class HolmesInterface : ImplBase(){
    companion object {
        // this action for real time trace upload
        @JvmField
        val REAL_TIME_UPLOAD_ACTION = "com.alibaba.dingtalk.action.RealTimeUpload"
        /**
         * Never yields null: if the factory returns nothing, or something that is not a
         * HolmesInterface, a fresh no-op base instance is returned. That fallback is created anew
         * on each access and is not cached.
         */
        @JvmStatic
        val interfaceImpl: HolmesInterface
            get() {
                // lazily creates the shared factory
                val factory = synchronized(InterfaceFactory::class.java) {
                    // The check and the creation share one lock, so concurrent first callers all
                    // end up with the same factory.
                    if (InterfaceFactory.instance == null) {
                        InterfaceFactory.instance = InterfaceFactory()
                    }
                    InterfaceFactory.instance!!
                }
                // The safe cast turns a wrong type into null, so the elvis fallback covers both an
                // empty registration and a mismatched one.
                return factory.getInterface() as HolmesInterface? ?: HolmesInterface()
            }
    }

    override fun init(application: Application) {}

    /**
     * Lifecycle hooks that subclasses fill in; the base versions leave no state to set up or tear
     * down.
     */
    open fun initHolmes() {}

    open fun unInitHolmes() {}

    open fun holmesFlush(flush: OnFlush?) {}

    open fun setSubmitHandler(globalHandler: HolmesSubmitHandler) {}

    open fun setDebuggable(debuggable: Boolean) {}

    open fun setHolmesEnable(enable: Boolean) {}

    open fun setHolmesLevel(holmesLevel: HolmesLevel?) {}

    open fun setHolmesServerTimeOffset(offset_ms: Long) {}

    open fun setHolmesInstanceCommonParams(holmesCommonParam: HolmesCommonParam?) {}

    /**
     * Keys and values may be null here. The List-based overload below is the deprecated form of
     * the same operation.
     */
    open fun setHolmesInstanceCommonParams(keyValues: Map<String?, String?>?) {}

    @Deprecated("this function is deprecated!", replaceWith = ReplaceWith("setHolmesInstanceCommonParams(keyValues: Map<String, Any>?)"))
    open fun setHolmesInstanceCommonParams(keyValues: List<HolmesKeyValuePair?>?) {}

    /**
     * Returns null in the base class, so callers must handle a missing map when no implementation
     * is registered.
     */
    open fun getHolmesInstanceCommonParams(): Map<String?, String?>? {
        return null
    }

    open fun getWorkDirectory(): String? {
        return null
    }

    open fun holmesLogFatal(module: String?, category: String?, message: String?) {}

    open fun holmesLogError(module: String?, category: String?, message: String?) {}

    open fun holmesLogWarn(module: String?, category: String?, message: String?) {}

    open fun holmesLogInfo(module: String?, category: String?, message: String?) {}

    open fun holmesLogDebug(module: String?, category: String?, message: String?) {}

    open fun holmesLog(module: String?, category: String?, level: HolmesLevel?, codeFile: String?, lineNumber: Int, method: String?, message: String?) {}

    open fun holmesWrite(recordType: HolmesRecordType?, level: HolmesLevel?, content: String?) {}

    open fun holmesUnSubscribe(detectiveId: Long, module: String, category: String, level: HolmesLevel) {}

    open fun holmesSubscribe(detectiveId: Long, module: String, category: String, level: HolmesLevel) {}

    /**
     * Subscription calls return a detective id that the subscribe, finish and force/drop-submit
     * calls take later. The base class returns 0L, so with no implementation every later call
     * receives 0.
     */
    open fun holmesStartSubscription(subscriptionType: SubscriptionType, bizType: String?): Long {
        return 0L
    }

    open fun holmesStartSubscription(subscriptionType: SubscriptionType, bizType: String?, extensions: Map<String, String>?): Long {
        return 0L
    }

    /**
     * Same 0L default as the other start methods, with a listener passed alongside the
     * subscription.
     */
    open fun holmesStartSubscriptionRecorded(bizType: String?, extensions: Map<String, String>?, onSubmitListener: HolmesSubmitListener?): Long {
        return 0L
    }

    open fun holmesFinishSubscription(detectiveId: Long) {}

    open fun holmesSetSubscriptionForceSubmit(detectiveId: Long) {}

    open fun holmesSetSubscriptionDropSubmit(detectiveId: Long, drop: Boolean) {}

    open fun holmesSetDetectingCommonParam(detectiveId: Long, keyValues: List<HolmesKeyValuePair?>?) {}

    open fun holmesTraceBegin(module: String?, category: String?, traceId: String?, name: String?, keyValues: List<HolmesKeyValuePair>?) {}

    open fun holmesTrace(module: String?, category: String?, level: HolmesLevel?, traceId: String?,
        name: String?, event: HolmesEventType?, eventSubtype: Int, keyValues: List<HolmesKeyValuePair>?) {}

    open fun holmesTraceMetaData(module: String?, category: String?, traceId: String?, name: String?, keyValues: List<HolmesKeyValuePair?>?) {}

    open fun holmesTraceEvent(module: String?, category: String?, traceId: String?, name: String?, keyValues: List<HolmesKeyValuePair>?) {}

    open fun holmesTraceError(module: String?, category: String?, traceId: String?, name: String?, event: HolmesEventType?, keyValues: List<HolmesKeyValuePair?>?) {}

    open fun holmesTraceWarn(module: String?, category: String?, traceId: String?, name: String?, event: HolmesEventType?, keyValues: List<HolmesKeyValuePair?>?) {}

    open fun holmesTraceInfo(module: String?, category: String?, traceId: String?, name: String?, event: HolmesEventType?, keyValues: List<HolmesKeyValuePair?>?) {}

    open fun holmesTraceEnd(module: String?, category: String?, traceId: String?, name: String?, keyValues: List<HolmesKeyValuePair>?) {}

    open fun holmesTemplateTrace(templateId: String?, keyValues: List<HolmesKeyValuePair?>?) {}

    /**
     * The base class returns an empty string rather than null, so callers always get a non-null
     * trace id even with no implementation registered.
     */
    open fun generateTraceId(traceName: String?): String {
        return ""
    }

    open fun holmesAppendSpecializeTemplate(templateIds: List<String>?, specializationId: Long) {}

    open fun holmesRemoveSpecializeTemplate(templateIds: List<String>?, specializationId: Long) {}

    open fun holmesRemoveSpecialize(specializationId: Long) {}

    /**
     * Returns a specialization id that the append and remove specialization calls take later; 0L
     * here.
     */
    open fun holmesSpecializeTemplate(templateIds: List<String>?, module: String?, category: String?,
        level: HolmesLevel?, traceId: String?, name: String?, event: HolmesEventType?,
        eventSubtype: Int,keyValues: List<HolmesKeyValuePair>?): Long {
        return 0L
    }
}

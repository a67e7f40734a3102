/*
 * Wraps a SeparateStatusEvent so that each subclass declares its nameSpace and can test pushes
 * against it. A blank uuid is reported as null.
 */
package com.obtaren.qwnote.paas.home.sync

/**
 * 妙记服务端推送事件基类。
 *
 * 封装分离状态推送中的 nameSpace、eventName、uuid 等通用字段
 */
abstract class MinutesPushEvent(val model: SeparateStatusEvent) {

    /**
     * 当前事件对应的 nameSpace。
     */
    abstract val nameSpace: String

    /**
     * 当前事件名称。
     */
    val eventName: String?
        get() = model.eventName

    /**
     * 当前事件对应的妙记任务 UUID 。
     */
    val taskUuid: String?
        get() = model.uuid?.takeIf { it.isNotBlank() }

    /**
     * 当前推送是否命中当前子类对应的 nameSpace。
     */
    fun isCurrentNameSpace(): Boolean {
        // This is plain equality, so a null nameSpace on the model never matches.
        return model.nameSpace ==nameSpace
    }
}

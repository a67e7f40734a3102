/*
 * Declares the personal hot word upload contract, whose result arrives only through the callback,
 * and exposes the registered implementation through a static accessor.
 */
package com.obtaren.qwnote.paas.hotword

import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.base.utils.QNCallback

/**
 * 自定义热词服务接口。
 *
 * 用于向服务端新增一条个人热词。
 *
 * 获取实例：
 *
 * ```
 * val service = HotWordService.impl
 * ```
 *
 * 说明：
 *
 * - 由调用方传入的 [QNCallback] 接收结果，方法本身不返回值。
 */
interface HotWordService {

    /**
     * 新增一条个人热词。
     *
     * @param hotWord 热词文本。
     * @param callback 请求回调，[QNCallback.onSuccess] 表示请求成功。
     */
    fun addPersonalHotWord(hotWord: String, callback: QNCallback<Unit>)

    /**
     * The impl getter has no backing field, so every access looks the implementation up in
     * QNServiceRegistry again.
     */
    companion object {

        /**
         * 获取热词服务实例。
         */
        @JvmStatic
        val impl: HotWordService
            get() = QNServiceRegistry.get(HotWordService::class.java)
    }
}

package com.obtaren.qwnote.sdk.openapi

/**
 * 异步 SDK 调用的简单结果回调。
 */
interface QNCallback<T> {
    /** 调用成功并携带返回值。 */
    fun onSuccess(value: T)

    /**
     * 调用失败，`code` 是错误码，`message` 是错误详情。
     */
    fun onException(code: String, message: String)
}

/*
 * Two-outcome result callback: onSuccess delivers a T, and onException delivers a QNError.
 */
package com.obtaren.qwnote.base.utils

interface QNCallback<T> {
    /**
     * 结果处理成功
     */
    fun onSuccess(result: T)

    /**
     * 结果处理异常
     */
    fun onException(exception: QNError)
}

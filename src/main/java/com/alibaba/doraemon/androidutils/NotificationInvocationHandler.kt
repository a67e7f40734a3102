/*
 * Forwards every intercepted notification-service call to the real service object, after letting
 * ToastHookManager adjust the arguments.
 */
package com.alibaba.doraemon.androidutils

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * @see ToastHookManager
 */
internal open class NotificationInvocationHandler(
    private val manager: ToastHookManager,
    private val iNotificationManager: Any
) : InvocationHandler {
    /**
     * A null argument array is passed on as an empty array. Any failure of the real call is
     * printed and the result becomes null.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
        // HOOK修改包名，使系统认为或是自己发送的
        manager.replacePackageName(method, args)
        // HOOK掉handler，做tryCatch
        manager.replaceWithTryCatchHandler(args)
        return try {
            method.invoke(iNotificationManager, *(args ?: emptyArray()))
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

}

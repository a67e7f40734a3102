/*
 * Keeps toast-related state for the app: whether notifications are enabled, checked once at init,
 * and hooks applied to arguments of calls to the notification service.
 * NotificationInvocationHandler calls replacePackageName and replaceWithTryCatchHandler on every
 * intercepted call, so both must tolerate any method and any argument array. init must run first,
 * because until then mIsNotificationsEnabled stays at its default of true and replacePackageName
 * does nothing.
 */
package com.alibaba.doraemon.androidutils

import android.os.Build
import android.os.Handler
import android.os.Message
import androidx.core.app.NotificationManagerCompat
import appcontext.ContextHolder
import com.alibaba.doraemon.Doraemon
import java.lang.reflect.Method
import kotlin.jvm.JvmStatic

class ToastHookManager private constructor() {
    private var mIsInited = false
    /**
     * Starts true, so package rewriting stays off until init reads the real setting.
     */
    private var mIsNotificationsEnabled = true

    private fun hookGlobalToast() {
        // From API 29 up, the body returns before doing anything.
        if (Build.VERSION.SDK_INT >= 29) {
            return
        }
        // reads the context under the holder's lock
        synchronized(ContextHolder.instance) {
            ContextHolder.instance.context
        }
    }

    /**
     * Acts only when notifications were found disabled, and only for the two enqueue method names,
     * where it overwrites the first argument. Any throwable, such as a null or empty argument
     * array, is printed and swallowed, so the intercepted call still goes ahead.
     */
    internal fun replacePackageName(method: Method, args: Array<Any?>?) {
        try {
            if (mIsNotificationsEnabled) {
                return
            }
            if (METHOD_NAME_ENQUEUE_TOAST == method.name || METHOD_NAME_ENQUEUE_TOAST_EX == method.name) {
                args!![0] = PKG_ANDROID
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs only below API 26. It treats the second argument as the toast's TN object, and it swaps
     * that object's private mHandler for a wrapper through reflection. If the field is missing or
     * the types differ, the error is printed and the original handler is kept.
     */
    internal fun replaceWithTryCatchHandler(args: Array<Any?>?) {
        if (Build.VERSION.SDK_INT >= 26) {
            return
        }
        try {
            val tn = args!![1]
            val handler = tn!!.javaClass.getDeclaredField("mHandler")
            handler.isAccessible = true
            val realHandler = handler[tn] as Handler?
            handler[tn] = tryCatchHandler(realHandler)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs at most once per process. The flag is set before the try block, so a failure is not
     * retried on a later call.
     */
    @Synchronized
    fun init() {
        if (mIsInited) {
            return
        }
        mIsInited = true
        try {
            mIsNotificationsEnabled = NotificationManagerCompat.from(Doraemon.getContext()).areNotificationsEnabled()
            hookGlobalToast()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards to the wrapped handler. Exceptions raised while dispatching are printed instead of
     * propagating to the looper. A null wrapped handler makes both methods no-ops.
     */
    class tryCatchHandler(private var mHandler: Handler?) : Handler() {
        override fun handleMessage(msg: Message) {
            mHandler?.handleMessage(msg)
        }

        override fun dispatchMessage(msg: Message) {
            try {
                mHandler?.dispatchMessage(msg)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Created on first access of instance, through JVM class initialization, with no explicit
     * locking.
     */
    private object Holder {
        val instance = ToastHookManager()
    }

    companion object {

        @JvmStatic
         val instance: ToastHookManager
            get() = Holder.instance

        private const val CLASS_NAME_NOTIFICATION_MANAGER = "android.app.INotificationManager"
        private const val FIELD_NAME_TOAST_SERVICE = "sService"
        private const val METHOD_NAME_ENQUEUE_TOAST = "enqueueToast"
        private const val METHOD_NAME_ENQUEUE_TOAST_EX = "enqueueToastEx"
        private const val METHOD_NAME_TOAST_GET_SERVICE = "getService"
        private const val PKG_ANDROID = "android"
    }
}

/*
 * Keeps the process-wide list of NavHook objects that NavigatorImpl offers each navigation to
 * before it resolves any activity. Register and unregister calls made off the main thread are
 * posted to the main looper. The list is therefore only changed on the main thread, and changes
 * requested from other threads take effect later, in posting order.
 */
package com.alibaba.doraemon.impl.navigator;

import android.os.Looper;

import com.obtaren.qwnote.iot.util.MainLooperHandler;
import com.alibaba.doraemon.navigator.NavHook;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link NavHook}  管理类
 * count:2
 */

public class NavHookManager {

    /**
     * Shared with NavigatorImpl, which walks it in registration order; the initial capacity only
     * sizes the backing array.
     */
    static final List<NavHook> sNavHooks = new ArrayList<NavHook>(2);

    /**
     * 注册 NavHook
     *
     * @param hook 需要注册 的  [[com.alibaba.doraemon.navigator.NavHook]]
     */
    public static void registerHook(final NavHook hook) {
        if (hook == null) {
            return;
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            registerHookImpl(hook);
        } else {
            MainLooperHandler.instance().post(new Runnable() {
                @Override
                public void run() {
                    registerHookImpl(hook);
                }
            });
        }
    }

    private static void registerHookImpl(NavHook hook) {
        // Duplicates are judged by equals, so a hook registered twice holds one slot and a single
        // unregister removes it.
        if (!sNavHooks.contains(hook)) {
            sNavHooks.add(hook);
        }
    }

    /**
     * 解注册 NavHook
     *
     * @param hook 需要解注册的 NavHook
     */
    public static void unregisterHook(final NavHook hook) {
        if (hook == null) {
            return;
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            unregisterHookImpl(hook);
        } else {
            MainLooperHandler.instance().post(new Runnable() {
                @Override
                public void run() {
                    unregisterHookImpl(hook);
                }
            });
        }
    }

    private static void unregisterHookImpl(NavHook hook) {
        sNavHooks.remove(hook);
    }

}

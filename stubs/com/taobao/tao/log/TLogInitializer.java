// Stand-in for the TLog logging SDK's initializer: its controller keeps per-module levels, which only
// a remote configuration sets, so none is set here.
package com.taobao.tao.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TLogInitializer {
    private static final Map<String, LogLevel> MODULE_LEVELS = new ConcurrentHashMap<>();
    private static final ITLogController CONTROLLER = MODULE_LEVELS::get;

    public static ITLogController getTLogControler() {
        return CONTROLLER;
    }
}

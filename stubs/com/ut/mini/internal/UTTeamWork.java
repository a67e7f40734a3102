// Stand-in for the user-track SDK's real-time debug: keeps the debug parameters it is given.
package com.ut.mini.internal;

import java.util.HashMap;
import java.util.Map;

public class UTTeamWork {
    private static final UTTeamWork INSTANCE = new UTTeamWork();
    private final Map<String, String> realTimeDebug = new HashMap<>();

    public static UTTeamWork getInstance() {
        return INSTANCE;
    }

    public synchronized void turnOnRealTimeDebug(Map<String, String> params) {
        realTimeDebug.clear();
        realTimeDebug.putAll(params);
    }
}

/*
 * Exposes a logging switch; ENABLED is assigned true in the static initializer, so isEnabled
 * always returns true.
 */
package log;

import java.util.HashMap;

public final class LogConfig {
    public static final boolean ENABLED;

    static {
        HashMap hashMap = new HashMap();
        hashMap.put("V", 5);
        hashMap.put("D", 4);
        hashMap.put("I", 3);
        hashMap.put("W", 2);
        hashMap.put("E", 1);
        hashMap.put("L", 0);
        ENABLED = true;
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}

/*
 * Process-wide flow control state shared by the limiters. enabled decides whether they record
 * limited URLs, and both collections are concurrent, so any thread may use them.
 */
package app.flowcontrol;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: 限流配置
 */
public final class FlowControlConfig {

    public static boolean enabled;

    public static final ConcurrentHashMap<String,String> urlValues =
            new ConcurrentHashMap<String,String>();

    public static final Set<String> limitedUrls = Collections
            .newSetFromMap(new ConcurrentHashMap<String, Boolean>());
}

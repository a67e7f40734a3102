/*
 * Keeps a shared map of short keys to integer values, which is seeded with au=40 when the class
 * loads. It renders the map once into a cached, comma-separated summary string.
 */
package app.core;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.executor.TaskExecutor;

public final class SettingsRegistry {
    public static String summary = null;
    public static String label = null;

    public static TaskExecutor executor;
    public final static ConcurrentHashMap<String, Integer> values = new ConcurrentHashMap<String, Integer>();

    static {
        new CopyOnWriteArrayList<String>();
        synchronized (SettingsRegistry.class) {
            if (!TextUtils.isEmpty("au")) {
                values.put("au", 40);
                summary = null;
            }
        }
    }

    /**
     * This is synchronized so that concurrent first calls build the summary only once. After a
     * non-empty summary is cached, later changes to the map do not show up until summary is
     * cleared.
     */
    public static synchronized String summarize() {
        if (!TextUtils.isEmpty(summary)) {
            return summary;
        }

        // Adds sy before rendering, so the first summary always contains it.
        if (!values.containsKey("sy")) {
            values.put("sy", 6);
        }

        StringBuilder builder = new StringBuilder();

        boolean isFirst = true;
        // Writes each entry as key:value, joined by commas. With au=40 and sy=6 this gives
        // au:40,sy:6 or sy:6,au:40, because the map's iteration order is not specified.
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(",");
            }
            builder.append(entry.getKey()).append(":").append(entry.getValue());
        }
        summary = builder.toString();
        return summary;
    }
}

/*
 * Keeps a process-wide list of trimmables. When Android reports memory pressure to the application
 * context, it translates the trim level into a MemoryTrimType and calls trim on each registered
 * object.
 */
package com.alibaba.doraemon.image.memory;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemorySavingMemTrimRegistry implements MemoryTrimmableRegistry {
    private static MemorySavingMemTrimRegistry sInstance;
    /**
     * Copy-on-write, so objects can register or unregister while a trim pass iterates.
     */
    private List<MemoryTrimmable> mTrimmableList = new CopyOnWriteArrayList<>();

    private MemorySavingMemTrimRegistry(Context context) {
        context.getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration configuration) {
            }

            @Override
            public void onLowMemory() {
            }

            @Override
            public void onTrimMemory(int level) {
                MemoryTrimType memoryTrimType = null;
                // Only levels 40 and 15 map to the heap-limit type, and only 80 and 60 to the
                // background type; any other level triggers no trimming.
                if (level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_RUNNING_CRITICAL) {
                    memoryTrimType = MemoryTrimType.OnCloseToDalvikHeapLimit;
                } else if (level == TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_MODERATE) {
                    memoryTrimType = MemoryTrimType.OnSystemLowMemoryWhileAppInBackground;
                }
                if (memoryTrimType != null) {
                    for (MemoryTrimmable trim : MemorySavingMemTrimRegistry.this.mTrimmableList) {
                        trim.trim(memoryTrimType);
                    }
                }
            }
        });
    }

    public static synchronized MemorySavingMemTrimRegistry getInstance(Context context) {
        synchronized (MemorySavingMemTrimRegistry.class) {
            // Created by the first call that has a non-null context; calls before that with null
            // return null, and later contexts are ignored.
            if (!(sInstance != null || context == null)) {
                sInstance = new MemorySavingMemTrimRegistry(context);
            }
            return sInstance;
        }
    }

    @Override
    public void registerMemoryTrimmable(MemoryTrimmable memoryTrimmable) {
        // Null is ignored; adding the same object twice makes it trimmed twice per pass.
        if (memoryTrimmable != null) {
            this.mTrimmableList.add(memoryTrimmable);
        }
    }

    @Override
    public void unregisterMemoryTrimmable(MemoryTrimmable memoryTrimmable) {
        if (memoryTrimmable != null) {
            this.mTrimmableList.remove(memoryTrimmable);
        }
    }
}

/*
 * Kinds of memory pressure that MemorySavingMemTrimRegistry passes to its trimmables.
 */
package com.alibaba.doraemon.image.memory;

public enum MemoryTrimType {
    OnCloseToDalvikHeapLimit, OnSystemLowMemoryWhileAppInBackground
}

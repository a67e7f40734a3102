/*
 * Lets an object free memory when told which kind of memory pressure arose.
 */
package com.alibaba.doraemon.image.memory;

public interface MemoryTrimmable {
    void trim(MemoryTrimType trimType);
}

/*
 * Two priority levels, NORMAL and IMMEDIATE, with ordinals fixed by declaration order.
 */
package com.alibaba.doraemon;

public enum Priority {
    NORMAL,
    IMMEDIATE
}

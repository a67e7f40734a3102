/*
 * Hands out a new, empty DDStringBuilder on each call; none is reused.
 */
package com.alibaba.doraemon.performance;

public class DDStringBuilderProxy {
    public static DDStringBuilder getDDStringBuilder() {
        return new DDStringBuilder();
    }
}

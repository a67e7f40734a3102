/*
 * Exposes INITIAL_VALUE, a static final int assigned 0 in the static initializer when the class
 * loads.
 */
package com.alipay.mobile.common.fgbg;

import java.util.HashSet;

public final class FgBgConstants {
    public static final int INITIAL_VALUE;

    static {
        INITIAL_VALUE = 0;
        new FgBgConstants();
    }

    public FgBgConstants() {
        new HashSet<>();
        new HashSet<>();
    }
}

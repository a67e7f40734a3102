/*
 * Static helper; getTopActivity always returns null, so callers must cope with having no Activity.
 */
package com.obtaren.qwnote.iot.util;

import android.app.Activity;

public final class CommonUtils {

    public static Activity getTopActivity() {
        return null;
    }

}

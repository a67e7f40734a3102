/*
 * Inspects an intent with its context and request code, returning a boolean.
 */
package com.alibaba.doraemon.navigator;

import android.content.Context;
import android.content.Intent;

public interface NavHook {
    boolean hook(Context context, Intent intent, int requestCode);
}
